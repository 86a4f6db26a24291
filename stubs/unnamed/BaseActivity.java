// Stand-in for androidx.activity's ComponentActivity (registerForActivityResult), built into the
// app under another name; the launchers ask for permissions through the platform.
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
    private final List<ActivityResultLauncher> launchers = new ArrayList<>();

    public final ActivityResultLauncher registerForActivityResult(PermissionContract contract, ResultCallback callback) {
        // A launcher's index is its request code.
        final ActivityResultLauncher launcher = new ActivityResultLauncher(this, this.launchers.size(), contract, callback);
        this.launchers.add(launcher);
        return launcher;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode >= 0 && requestCode < this.launchers.size()) {
            this.launchers.get(requestCode).deliver(grantResults);
        }
    }
}
