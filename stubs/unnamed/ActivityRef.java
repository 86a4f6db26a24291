// Stand-in for the context that ProcessCameraProvider's start carries along, built into the app
// under another name.
package unnamed;

import android.app.Activity;

public final class ActivityRef {
    final Activity activity;

    public ActivityRef(int kind, Activity activity) {
        this.activity = activity;
    }
}
