package online.dalnofen.dalnofen_vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards broadcasts with the APK_INSTALL_STATUS action to ApkUpdateHelper. A null intent or any
 * other action is ignored.
 */
public final class UpdateInstallResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Context ctx = context;
        final String receiverAction = "online.dalnofen.dalnofen_vpn.action.APK_INSTALL_STATUS";
        if (intent != null && Intrinsics.areEqual(intent.getAction(), receiverAction)) {
            final ApkUpdateHelper helper = ApkUpdateHelper.INSTANCE;
            final Context appContext = ctx.getApplicationContext();
            helper.handleInstallStatusBroadcast(appContext, intent);
        }
    }
}
