package unnamed;

import online.dalnofen.dalnofen_vpn.QrScannerActivity;

/**
 * Posted task of the scanner. Kind 2 runs once the camera provider is ready, kind 3 delivers a
 * decoded text.
 */
public final class CallbackAdapter implements Runnable {
    private final int kind;
    private final QrScannerActivity activity;
    private final ChainedFuture future;
    private final String text;

    public CallbackAdapter(ChainedFuture future, int kind, QrScannerActivity activity) {
        this.kind = kind;
        this.future = future;
        this.activity = activity;
        this.text = null;
    }

    public CallbackAdapter(QrScannerActivity activity, int kind, String text) {
        this.kind = kind;
        this.future = null;
        this.activity = activity;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 2:
                QrScannerActivity.onCameraProviderReady(this.future, this.activity);
                return;
            default:
                QrScannerActivity.deliverScanResult(this.activity, this.text);
                return;
        }
    }
}
