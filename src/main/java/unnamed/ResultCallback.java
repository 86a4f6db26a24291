package unnamed;

import online.dalnofen.dalnofen_vpn.QrScannerActivity;

/**
 * The scanner's callback in two roles: the camera permission's answer, and the analyzer that
 * receives every camera frame.
 */
public final class ResultCallback {
    private final QrScannerActivity activity;

    public ResultCallback(QrScannerActivity activity) {
        this.activity = activity;
    }

    public final void onActivityResult(boolean granted) {
        QrScannerActivity.onPermissionResult(this.activity, granted);
    }

    public final void analyze(FrameProxy frame) {
        QrScannerActivity.onFrame(this.activity, frame);
    }
}
