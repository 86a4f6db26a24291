// Stand-in for CameraX's CameraSelector, built into the app under another name.
package unnamed;

public final class CameraSelector {
    /** The back camera. */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
