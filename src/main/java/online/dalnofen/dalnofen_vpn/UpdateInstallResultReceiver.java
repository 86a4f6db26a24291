/*
 * Forwards install-status broadcasts to ApkUpdateHelper. A non-null intent whose action equals
 * ApkUpdateHelper.ACTION_INSTALL_STATUS is passed on with the application context, and every other
 * intent is ignored.
 */
package online.dalnofen.dalnofen_vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInstallResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null && Intrinsics.areEqual(intent.getAction(), ApkUpdateHelper.ACTION_INSTALL_STATUS)) {
            ApkUpdateHelper.INSTANCE.handleInstallStatusBroadcast(context.getApplicationContext(), intent);
        }
    }
}
