package unnamed;

import kotlin.jvm.functions.Function0;
import online.dalnofen.dalnofen_vpn.QrScannerActivity;

/**
 * Builds the scanner's QR reader when the lazy value is first read.
 */
public final class DeferredFactory implements Function0<Object> {
    public final int kind;

    public DeferredFactory(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return QrScannerActivity.createQrReader();
    }
}
