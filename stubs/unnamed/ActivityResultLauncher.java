// Stand-in for androidx.activity's ActivityResultLauncher, built into the app under another name.
package unnamed;

import android.app.Activity;

public final class ActivityResultLauncher {
    private final Activity activity;
    private final int requestCode;
    private final PermissionContract contract;
    private final ResultCallback callback;

    ActivityResultLauncher(Activity activity, int requestCode, PermissionContract contract, ResultCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.contract = contract;
        this.callback = callback;
    }

    /**
     * The options (ActivityOptionsCompat) play no part in a permission request.
     */
    public void launch(Object input, Object options) {
        this.activity.requestPermissions(this.contract.createRequest(input), this.requestCode);
    }

    void deliver(int[] grantResults) {
        this.callback.onActivityResult(this.contract.parseResult(grantResults));
    }
}
