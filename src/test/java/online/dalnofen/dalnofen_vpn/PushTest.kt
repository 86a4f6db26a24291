/*
 * Tests the push messaging service and the push-token and log channel methods on top of
 * NoticeTestBase. It covers skipping blank bodies, suppressing alerts already shown or dismissed,
 * and cooling down status alerts. It also checks that a new token is trimmed, saved and sent to
 * Dart, that getPushTokenInfo falls back to the saved token when offline, and that native logs
 * come back as the app's own last lines. PushRoutingTest checks which notice key each combination
 * of push data is posted under.
 */
package online.dalnofen.dalnofen_vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : NoticeTestBase() {
    @Test fun pushShowsOneAlertAndNoneWithBlankBody() {
        push("title" to "Hello", "body" to "World")
        // A whitespace-only body posts nothing.
        push("title" to "Other", "body" to " ")
        assertEquals(listOf("Hello"), posted().map { it.extras.getString("android.title") })
    }

    @Test fun pushSkipsShownDismissedAndCoolingDownAlerts() {
        // "gone" is configured as dismissed before any push arrives.
        configure(Dart(launch().get()), "dismissedKeys" to listOf("gone"))
        push("notice_key" to "k1", "title" to "T", "body" to "B")
        push("notice_key" to "gone", "title" to "G", "body" to "B")
        push("category" to "status", "notice_key" to "h1", "title" to "Down", "body" to "B")
        // k1 and the status alert h1 are posted, but the dismissed "gone" is not.
        assertEquals(setOf("k1", "h1"), posted("dalnofen_alert_id"))
        notifications.cancelAll()
        // k1 is not posted again after being shown once.
        push("notice_key" to "k1", "title" to "T", "body" to "B")
        // A status alert with a new key, h2, is also held back, so status alerts cool down by
        // category rather than by key.
        push("category" to "status", "notice_key" to "h2", "title" to "Down", "body" to "B")
        assertEquals(emptySet<String>(), posted("dalnofen_alert_id"))
    }

    @Test fun newTokenIsSavedAndSentToDart() {
        val dart = Dart(launch().get())
        // The new-token intent carries the token with surrounding spaces.
        Robolectric.buildService(
            DalnofenFcmService::class.java,
            Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", " t1 "),
        ).create().startCommand(0, 1)
        // The token is trimmed to "t1" before it is saved.
        assertEquals("t1", bgPrefs.getString("fcm_token", null))
        assertTrue(bgPrefs.getLong("fcm_token_updated_at", 0) > 0)
        // Dart receives exactly one onPushTokenUpdated call carrying the trimmed token.
        assertEquals("t1", (dart.callsToDart("onPushTokenUpdated").single().arguments as Map<*, *>)["token"])
        assertEquals("t1", (dart.call("getPushTokenInfo").value as Map<*, *>)["token"])
    }

    @Test fun pushTokenInfoAnswersAndSavesTheToken() {
        val info = Dart(launch().get()).call("getPushTokenInfo").value as Map<*, *>
        // Waits up to one second for the messaging client's token.
        val token = Tasks.await(FirebaseMessaging.getInstance().token, 1, TimeUnit.SECONDS)
        assertEquals(token, bgPrefs.getString("fcm_token", null))
        assertTrue(bgPrefs.getLong("fcm_token_updated_at", 0) > 0)
        // The info map carries the provider, token, platform, package name and "production".
        assertEquals(
            mapOf("provider" to "fcm", "token" to token, "platform" to "android", "bundleId" to app.packageName, "environment" to "production"),
            info,
        )
        // Offline, with the push client's own token lost, the saved token is the answer.
        app.getSharedPreferences("firebase_messaging_stand_in", 0).edit().clear().commit()
        // With no active network info, the device reports no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(token, (Dart(launch().get()).call("getPushTokenInfo").value as Map<*, *>)["token"])
    }

    @Test fun nativeLogsAreTheAppsOwnLastLines() {
        val dart = Dart(launch().get())
        Log.i("PushTest", "log-marker")
        // Asks for at most 2 lines.
        val lines = dart.call("getNativeLogs", mapOf("maxLines" to 2)).value as List<*>
        // The marker logged just before the call appears within those lines.
        assertTrue(lines.toString(), lines.size in 1..2 && lines.any { "log-marker" in it.toString() })
        // Blank lines and "---------" separator lines are dropped.
        assertTrue(lines.none { it.toString().isBlank() || it.toString().startsWith("---------") })
    }
}

@RunWith(ParameterizedRobolectricTestRunner::class)
class PushRoutingTest(private val data: String, private val target: String) : NoticeTestBase() {
    /**
     * Each case is &-separated key=value push data plus the expected notice key. A payload wins
     * over a URL action, and "URL" matches "url" regardless of case. support, status, renew and
     * connect map to fixed keys, a URL action without cta_url falls back to notice_key, and
     * cta_url alone routes to "notifications".
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun cases() = listOf(
            arrayOf("payload=p1&cta_action=url&cta_url=https://u", "p1"),
            arrayOf("cta_action=URL&cta_url=https://u", "https://u"),
            arrayOf("cta_action=support", "support-tickets"),
            arrayOf("cta_action=status", "service-health"),
            arrayOf("cta_action=renew", "system-expiry"),
            arrayOf("cta_action=connect", "account-status:restored"),
            arrayOf("cta_action=url&notice_key=k9", "k9"),
            arrayOf("cta_url=https://u", "notifications"),
        )
    }

    @Test fun pushRoutesToItsTarget() {
        push("title" to "T", "body" to "B", *data.split("&").map { it.substringBefore("=") to it.substringAfter("=") }.toTypedArray())
        assertEquals(setOf(target), posted("dalnofen_notice_key"))
    }
}
