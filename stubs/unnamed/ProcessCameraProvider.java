// Stand-in for CameraX's ProcessCameraProvider, built into the app under another name.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ProcessCameraProvider {
    /** The process's one provider. */
    public static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** Guards the start of the runtime. */
    public final Object lock = new Object();
    /** The runtime's start, shared by all callers once begun. */
    public CameraFuture initializeFuture;
    /** The started runtime, which holds the camera. */
    public CameraRuntime cameraRuntime;
    Context context;
    int operatingMode;

    /** Sets the camera operating mode; 0 leaves it unspecified (one camera at a time). */
    public static void setCameraOperatingMode(ProcessCameraProvider provider, int mode) {
        provider.operatingMode = mode;
    }

    /** The one camera here faces back, as the selector asks; the preview has no sensor image to show. */
    public BoundCamera bindToLifecycle(Activity owner, CameraSelector selector, Preview preview, ImageAnalysis analysis) {
        final boolean hasFlash = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        return this.cameraRuntime.bind(owner, hasFlash, analysis);
    }
}
