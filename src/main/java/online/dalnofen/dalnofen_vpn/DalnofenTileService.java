/*
 * Drives a Quick Settings tile from the VPN state that DalnofenVpnService.Companion reports.
 * syncTileState maps "connected" to an active "Connected" tile. It maps "connecting" and
 * "disconnecting" to an active tile whose subtitle is the capitalised state name, and any other
 * value to an inactive "Disconnected" tile. A click stops the VPN when it is connected or
 * connecting. Otherwise it starts the saved profile, or opens MainActivity when VPN permission or
 * a saved config is missing. Both onClick and onStartListening finish by re-syncing the tile.
 */
package online.dalnofen.dalnofen_vpn;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class DalnofenTileService extends TileService {
    private final void syncTileState() {
        Tile qsTile = getQsTile();
        // The tile is null when it is not bound, so there is nothing to update.
        if (qsTile == null) {
            return;
        }
        String currentState = DalnofenVpnService.Companion.getCurrentState();
        // Transitional states leave this block and show the state name as subtitle
        transition: {
            // Switching on hashCode only narrows the candidates; each case re-checks with equals,
            // and a colliding string falls through to the inactive branch.
            switch (currentState.hashCode()) {
                case -775651656:
                    if (currentState.equals("connecting")) {
                        break transition;
                    }
                    break;
                case -579210487:
                    if (currentState.equals("connected")) {
                        qsTile.setState(Tile.STATE_ACTIVE);
                        // setSubtitle exists only from API 29; older devices show the state alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            qsTile.setSubtitle("Connected");
                        }
                        qsTile.updateTile();
                        return;
                    }
                    break;
                case 126626246:
                    if (currentState.equals("disconnecting")) {
                        break transition;
                    }
                    break;
            }
            // Every state outside the three named ones, including an empty string, lands here as
            // inactive.
            qsTile.setState(Tile.STATE_INACTIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                qsTile.setSubtitle("Disconnected");
            }
            qsTile.updateTile();
            return;
        }
        qsTile.setState(Tile.STATE_ACTIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (currentState.length() > 0) {
                // Capitalises the first letter, e.g. "disconnecting" becomes "Disconnecting"; the
                // length check keeps substring from failing on an empty state.
                currentState = currentState.substring(0, 1).toUpperCase(Locale.ROOT) + currentState.substring(1);
            }
            qsTile.setSubtitle(currentState);
        }
        qsTile.updateTile();
    }

    @Override // android.service.quicksettings.TileService
    @SuppressLint("StartActivityAndCollapseDeprecated")
    public void onClick() {
        super.onClick();
        String currentState = DalnofenVpnService.Companion.getCurrentState();
        // Connected and connecting both count as on, so a second tap during connecting cancels it.
        if (!Intrinsics.areEqual(currentState, "connected") && !Intrinsics.areEqual(currentState, "connecting")) {
            // VpnService.prepare returns null only when VPN permission is already granted;
            // starting directly also needs a saved config, otherwise the app is opened so the user
            // can supply what is missing.
            if (VpnService.prepare(this) == null && DalnofenVpnService.Companion.hasSavedConfig(this)) {
                DalnofenVpnService.Companion.startSaved(getApplicationContext());
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // API 34 requires the PendingIntent form.
                    startActivityAndCollapse(PendingIntent.getActivity(this, 101, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    startActivityAndCollapse(intent);
                }
            }
        } else {
            DalnofenVpnService.Companion.stop(getApplicationContext());
        }
        // Re-syncs right away with whatever state the service reports after the start or stop
        // call.
        syncTileState();
    }

    @Override // android.service.quicksettings.TileService
    public void onStartListening() {
        super.onStartListening();
        // Runs each time the tile becomes visible, so the tile catches up with state changes made
        // elsewhere.
        syncTileState();
    }
}
