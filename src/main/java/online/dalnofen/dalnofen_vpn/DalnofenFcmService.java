/*
 * Receives Firebase Cloud Messaging pushes and turns each into an in-app alert, and stores
 * refreshed push tokens. For a message, it reads each field from the data map first and then from
 * the notification part, trims it, and picks a tap target and a dedupe key. It then hands off to
 * DalnofenNoticeJobService.Companion, which either skips the message or shows it. A new token is
 * written to the "dalnofen_bg_sync" preferences together with a timestamp, and
 * MainActivity.Companion is told about it. Both callbacks swallow every Throwable, so a bad
 * message or a storage failure ends handling silently.
 */
package online.dalnofen.dalnofen_vpn;

import android.content.Context;

import androidx.annotation.Keep;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

@Keep
public final class DalnofenFcmService extends FirebaseMessagingService {

    /**
     * Preference key for the trimmed token in the "dalnofen_bg_sync" file; the next key holds when
     * it was written, in epoch milliseconds.
     */
    public static final String PREF_FCM_TOKEN = "fcm_token";
    public static final String PREF_FCM_TOKEN_UPDATED_AT = "fcm_token_updated_at";
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String channelKey;
        try {
            Map<String, String> data = remoteMessage.getData();
            // The title comes from data "title", then the notification title, then the empty
            // string, so it is never null before trimming.
            String rawTitle = data.get("title");
            if (rawTitle == null) {
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                rawTitle = notification != null ? notification.getTitle() : null;
                if (rawTitle == null) {
                    rawTitle = "";
                }
            }
            String title = StringsKt.trim(rawTitle).toString();
            String rawBody = data.get("body");
            // The body checks data "body", then data "message", then the notification body, in
            // that order.
            if (rawBody == null && (rawBody = data.get("message")) == null) {
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                rawBody = notification != null ? notification.getBody() : null;
                if (rawBody == null) {
                    rawBody = "";
                }
            }
            String body = StringsKt.trim(rawBody).toString();
            // A message whose trimmed title or body is empty is dropped without any alert.
            if (title.length() != 0 && body.length() != 0) {
                String rawCategory = data.get("category");
                if (rawCategory == null) {
                    rawCategory = "promo";
                }
                // Category defaults to "promo" and is lowercased with Locale.ROOT, so the key
                // built below does not depend on the device locale.
                String category = StringsKt.trim(rawCategory).toString().toLowerCase(Locale.ROOT);
                String rawNoticeKey = data.get("notice_key");
                if (rawNoticeKey == null) {
                    rawNoticeKey = "";
                }
                String noticeKey = StringsKt.trim(rawNoticeKey).toString();
                String rawCtaUrl = data.get("cta_url");
                if (rawCtaUrl == null) {
                    rawCtaUrl = "";
                }
                String target = StringsKt.trim(rawCtaUrl).toString();
                String rawCtaAction = data.get("cta_action");
                if (rawCtaAction == null) {
                    rawCtaAction = "";
                }
                String ctaAction = StringsKt.trim(rawCtaAction).toString().toLowerCase(Locale.ROOT);
                String rawPayload = data.get("payload");
                String payload = StringsKt.trim(rawPayload != null ? rawPayload : "").toString();
                // Target priority: a non-empty payload wins; next, cta_url when cta_action is
                // "url" and the URL is non-empty; next, a fixed route per action; last, the notice
                // key or "notifications". For example, cta_action "renew" with no payload gives
                // "system-expiry".
                if (payload.length() > 0) {
                    target = payload;
                } else if (!ctaAction.equals("url") || target.length() <= 0) {
                    if (ctaAction.equals("support")) {
                        target = "support-tickets";
                    } else if (ctaAction.equals("status")) {
                        target = "service-health";
                    } else if (ctaAction.equals("renew")) {
                        target = "system-expiry";
                    } else if (ctaAction.equals("home") || ctaAction.equals("connect")) {
                        target = "account-status:restored";
                    } else {
                        target = noticeKey.length() > 0 ? noticeKey : "notifications";
                    }
                }
                if (noticeKey.length() > 0) {
                    channelKey = noticeKey;
                } else {
                    // Without a notice_key, the key is built from the category and a hash of title
                    // plus newline plus body, so identical pushes get the same key, e.g.
                    // "fcm:promo:" followed by the hex hash.
                    channelKey = "fcm:" + category + ':' + Integer.toHexString((title + "\n" + body).hashCode());
                }
                Context applicationContext = getApplicationContext();
                DalnofenNoticeJobService.Companion companion = DalnofenNoticeJobService.Companion;
                // When the companion check returns true, nothing is shown; the same key, notice
                // key and category are what it compares against.
                if (companion.shouldSkipPushAndMarkIfNew(applicationContext, channelKey, noticeKey, category, title, body)) {
                    return;
                }
                companion.showAlertNotification(applicationContext, channelKey, title, body, target);
            }
        } catch (Throwable unused) {
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String token) {
        // Blank or whitespace-only tokens are ignored and never overwrite a stored one.
        String trimmedToken = StringsKt.trim(token).toString();
        if (trimmedToken.length() == 0) {
            return;
        }
        try {
            Context applicationContext = getApplicationContext();
            // Token and timestamp go in one editor, so apply() writes them together,
            // asynchronously.
            applicationContext.getSharedPreferences("dalnofen_bg_sync", Context.MODE_PRIVATE).edit().putString(PREF_FCM_TOKEN, trimmedToken).putLong(PREF_FCM_TOKEN_UPDATED_AT, System.currentTimeMillis()).apply();
            // MainActivity is notified only after the preferences edit has been queued.
            MainActivity.Companion.notifyPushTokenUpdated(applicationContext, trimmedToken);
        } catch (Throwable unused) {
        }
    }
}
