package unnamed;

import kotlin.Unit;
import online.dalnofen.dalnofen_vpn.QrScannerActivity;

/**
 * Click action of the scanner's buttons, chosen by kind as buildUi wires them.
 */
public final class ClickHandler implements ClickAction {
    private final QrScannerActivity activity;
    private final int kind;

    public ClickHandler(QrScannerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override // unnamed.ClickAction
    public final Unit invoke() {
        switch (this.kind) {
            case 0:
                return QrScannerActivity.onCancelClicked(this.activity);
            case 1:
                return QrScannerActivity.onTorchClicked(this.activity);
            case 2:
                return QrScannerActivity.openAppSettings(this.activity);
            default:
                return QrScannerActivity.onManualEntryClicked(this.activity);
        }
    }
}
