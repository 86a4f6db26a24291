// Stand-in for androidx.activity's RequestPermission contract, built into the app under another
// name.
package unnamed;

import android.content.pm.PackageManager;

public final class PermissionContract {
    public PermissionContract(int kind) {
    }

    String[] createRequest(Object permission) {
        return new String[] {(String) permission};
    }

    boolean parseResult(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
