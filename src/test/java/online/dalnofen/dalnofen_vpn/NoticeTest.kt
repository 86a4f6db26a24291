/*
 * Tests the background notice path. NoticeTestBase grants notification permission and runs a local
 * HTTP server that answers each path from answers (default "{}") and records its request headers
 * in seen. Its helpers configure background sync through the Dart channel, run the notice job as
 * the scheduler would, and deliver pushes to the messaging service. NoticeTest covers job
 * scheduling, which fetched notices get posted, the account fields and dismissed keys that get
 * persisted, reconcile and cancel, the permission flow and tap payloads. OfflineExpiryTest runs
 * the job without the internet capability that jobShowsEachNoticeThatMayShowOnce sets, and checks
 * when the expiry reminder appears.
 */
package online.dalnofen.dalnofen_vpn

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.MethodCall
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** The app with notifications allowed and a notice server on this machine. */
open class NoticeTestBase {
    val app get() = RuntimeEnvironment.getApplication()
    val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The "dalnofen_bg_sync" preferences, where the app keeps the sync settings, account fields,
     * dismissed keys and push token that these tests read.
     */
    val bgPrefs get() = app.getSharedPreferences("dalnofen_bg_sync", 0)
    /**
     * Builds MainActivity with an optional starting intent and takes it through setup.
     */
    fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    fun posted(): List<Notification> = shadowOf(notifications).allNotifications
    /**
     * Collects one string extra across all posted notifications as a set. Duplicates collapse, and
     * notifications without the extra add null.
     */
    fun posted(extra: String) = posted().map { it.extras.getString(extra) }.toSet()
    /**
     * Holds a JSON body per request path. The maps are concurrent because the server's own threads
     * read and write them.
     */
    val answers = ConcurrentHashMap<String, String>()
    val seen = ConcurrentHashMap<String, Headers>()
    lateinit var server: HttpServer
    /**
     * The server's base URL, with a trailing slash. It is valid only after up has assigned server.
     */
    val base get() = "http://127.0.0.1:${server.address.port}/"

    @Before fun up() {
        // Permission is granted before any test launches an activity or posts.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                seen[ex.requestURI.path] = ex.requestHeaders
                // Paths without a prepared answer get "{}".
                val body = (answers[ex.requestURI.path] ?: "{}").toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @After fun down() = server.stop(0)

    /**
     * Always passes base, token "tok" and hwid "hw", with any extra pairs after them. mapOf keeps
     * the last value for a repeated key.
     */
    fun configure(dart: Dart, vararg args: Pair<String, Any?>) =
        dart.call("configureBackgroundSync", mapOf("baseUrl" to base, "token" to "tok", "hwid" to "hw", *args))

    /** Runs the job as JobScheduler would and waits for jobFinished. */
    fun runJob() {
        // Builds JobParameters through its 13-argument constructor found by reflection. Job id
        // 9410, the third argument, matches the id the app schedules.
        val params = JobParameters::class.java.declaredConstructors.first { it.parameterCount == 13 }
            .newInstance(null, null, 9410, null, null, null, 0, false, false, false, null, null, null)
        val service = Robolectric.buildService(DalnofenNoticeJobService::class.java).create().get()
        service.onStartJob(params as JobParameters)
        // Waits until the service reports jobFinished, so the assertions after runJob see the
        // notifications the job posted.
        idleUntil { shadowOf(service).isJobFinished }
    }

    /** Delivers a push as the host would: the message intent to DalnofenFcmService. */
    fun push(vararg data: Pair<String, String>) {
        // Each pair becomes a string extra of the message.
        val extras = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        // Uses the intent action Firebase Messaging delivers messages with, and startCommand hands
        // the intent to the service.
        Robolectric.buildService(DalnofenFcmService::class.java, Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras))
            .create().startCommand(0, 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class NoticeTest : NoticeTestBase() {
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)!!

    /**
     * Builds one notice per display type, keyed "dt-<type>". It adds "gone", whose is_dismissed is
     * the argument, and "ended", whose ends_at is in the past, plus a health advisory, a ticket
     * reply and account fields. The trailing comma after each generated notice is valid because
     * "gone" always follows.
     */
    private fun notices(goneDismissed: Boolean) = """{"data":[""" +
        listOf("notification", "both", "popup_notification", "all", "banner", "popup").joinToString("") {
            """{"notice_key":"dt-$it","display_type":"$it","title":"T $it","content":"B"},"""
        } +
        """{"notice_key":"gone","display_type":"all","is_dismissed":$goneDismissed,"title":"G","content":"B"},
        {"notice_key":"ended","display_type":"all","ends_at":"2001-01-01T00:00:00Z","title":"E","content":"B"}],
        "service_health_advisory":{"title":"H","message":"B"},
        "latest_ticket_reply":{"notice_key":"ticket-1","title":"R","message":"B"},
        "account_expired_at":"2031-01-02","account_is_forever":false,"account_has_paid_plan":true,
        "account_service_issue_code":"X"}"""

    @Test fun backgroundSyncSchedulesAndClears() {
        val dart = Dart(launch().get())
        configure(dart, "notifiedKeys" to listOf("k1"))
        // Configuring schedules a pending job under id 9410.
        val job = shadowOf(scheduler).getPendingJob(9410)!!
        // The job repeats every 15 minutes (900000 ms) and targets DalnofenNoticeJobService.
        assertEquals(listOf(15 * 60 * 1000L, DalnofenNoticeJobService::class.java.name), listOf(job.intervalMillis, job.service.className))
        // Notified keys given at configure time are answered back unchanged.
        assertEquals(listOf("k1"), dart.call("getNativeNotifiedKeys").value)
        // A blank baseUrl cancels the job and removes base_url and token.
        dart.call("configureBackgroundSync", mapOf("baseUrl" to " "))
        assertNull(shadowOf(scheduler).getPendingJob(9410))
        assertFalse(bgPrefs.contains("base_url") || bgPrefs.contains("token"))
    }

    @Test fun jobShowsEachNoticeThatMayShowOnce() {
        // The active network is given the internet capability, so the job fetches from the server.
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        configure(Dart(launch().get()))
        answers["/api/client/notices"] = notices(goneDismissed = true)
        // compareSemver reads dotted versions as 0, so a plain "2" is what compares newer.
        answers["/api/client/app-version"] = """{"platforms":{"android":{"latest_version":"2"}}}"""
        runJob()

        val update = """{"action":"open_update","version":"2"}"""
        // Notices of type notification, both, popup_notification and all are posted, while banner
        // and popup are not. "gone" (dismissed) and "ended" (past ends_at) are not posted. The
        // advisory and the ticket reply use the fixed keys service-health and support-tickets, and
        // the update notice's key is a JSON object naming the action and version.
        assertEquals(
            setOf("dt-notification", "dt-both", "dt-popup_notification", "dt-all", "service-health", "support-tickets", update),
            posted("dalnofen_notice_key"),
        )
        val headers = seen.getValue("/api/client/notices")
        // The fetch sends the bearer token, the hwid and the language "en".
        assertEquals(listOf("Bearer tok", "hw", "en"), listOf("Authorization", "X-HWID", "Accept-Language").map { headers.getFirst(it) })
        // Account fields are saved to bgPrefs, and "gone" is recorded in dismissed_keys.
        assertEquals(
            listOf<Any?>("2031-01-02", false, true, "X", true),
            listOf(bgPrefs.getString("expired_at", null), bgPrefs.getBoolean("is_forever", true), bgPrefs.getBoolean("has_paid_plan", false),
                bgPrefs.getString("service_issue_code", null), "gone" in bgPrefs.getStringSet("dismissed_keys", null)!!),
        )

        // Swiped away; the next poll (update poll due again) brings nothing back, nor the dismissed notice.
        notifications.cancelAll()
        // Zeroing last_update_poll_ms makes the update poll due again on this run.
        bgPrefs.edit().putLong("last_update_poll_ms", 0).apply()
        // "gone" is no longer marked dismissed, yet it stays hidden because its key is already
        // stored as dismissed.
        answers["/api/client/notices"] = notices(goneDismissed = false)
        runJob()
        // Nothing is posted again: notices already shown once stay gone after being swiped away.
        assertEquals(emptyList<Notification>(), posted())
    }

    @Test fun reconcileAndCancelKeepWhatIsMeant() {
        val dart = Dart(launch().get())
        fun show(vararg ids: String) = ids.forEach {
            assertEquals(true, dart.call("showNotification", mapOf("id" to it, "title" to "T $it", "body" to "B", "payload" to "p$it")).value)
        }
        fun cancel(vararg args: Pair<String, Any>) = dart.call("cancelNotification", mapOf(*args))
        // The update alert's id uses the "dalnofen-update-available-" prefix.
        val update = "dalnofen-update-available-2"
        show("a", "b", update)
        // Reconciling to ["a"] removes b but keeps the update alert, which is outside the list.
        dart.call("reconcileActiveNotifications", mapOf("activeIds" to listOf("a")))
        assertEquals(setOf("a", update), posted("dalnofen_alert_id"))
        show("b", "c")
        // The alias "pc" equals c's payload, so cancelling a with that alias removes c as well.
        cancel("id" to "a", "aliases" to listOf("pc"))
        assertEquals(setOf("b", update), posted("dalnofen_alert_id"))
        // clearAll removes every alert except the update alert.
        cancel("clearAll" to true)
        assertEquals(setOf(update), posted("dalnofen_alert_id"))
        // An alias ending in "*" matches by prefix and removes the update alert.
        cancel("aliases" to listOf("dalnofen-update-available-*"))
        assertEquals(emptyList<Notification>(), posted())
    }

    @Test fun requestNotificationPermission() {
        val activity = launch().get()
        val dart = Dart(activity)
        // With the permission already granted, the call answers true at once.
        assertEquals(true, dart.call("requestNotificationPermission").value)

        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        val reply = Reply()
        // The handler is called directly with a Reply, so the answer can arrive later from the
        // permission result.
        dart.messenger.methodHandlers.getValue("online.dalnofen.vpn/engine")
            .onMethodCall(MethodCall("requestNotificationPermission", null), reply)
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The result under request code 9102 completes the pending reply with false.
        activity.onRequestPermissionsResult(9102, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, reply.value)

        // Only sdk 35 runs here: the branch below API 33 is reached by the version it reads.
        shadowOf(notifications).setNotificationsEnabled(false)
        // SDK_INT is forced to 32 while notifications are disabled, and the answer is false. The
        // finally block restores 35 for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            assertEquals(false, dart.call("requestNotificationPermission").value)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test fun tappedPayloadReachesDartOrWaitsForIt() {
        // Cold start: the launch intent carries the payload extra.
        val cold = Dart(launch(Intent(app, MainActivity::class.java).putExtra("dalnofen_notice_payload", "p1")).get())
        // The first call gives "p1" and the second gives null, so the payload is handed out once.
        assertEquals(listOf("p1", null), List(2) { cold.call("getInitialNotificationPayload").value })

        val controller = launch()
        val dart = Dart(controller.get())
        dart.call("showNotification", mapOf("id" to "x", "title" to "T", "body" to "B", "payload" to "p2"))
        // Redelivers the notification's content intent as a new intent, as a tap on the running
        // app would.
        controller.newIntent(shadowOf(posted().single().contentIntent).savedIntent)
        assertEquals(listOf(mapOf("payload" to "p2")), dart.callsToDart("onNotificationTapped").map { it.arguments })
        // A tap on the running app goes to onNotificationTapped and leaves no initial payload
        // behind.
        assertNull(dart.call("getInitialNotificationPayload").value)
    }
}

@RunWith(ParameterizedRobolectricTestRunner::class)
class OfflineExpiryTest(
    private val case: String,
    private val days: Long,
    private val paid: Boolean,
    private val forever: Boolean,
    private val shown: Boolean,
) : NoticeTestBase() {
    /**
     * Each case gives a name, days until expiry, paid plan, forever plan, and whether the reminder
     * shows.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun cases() = listOf(
            arrayOf("saved paid plan, 3 days", 3L, true, false, true),
            arrayOf("cached paid plan, 3 days", 3L, true, false, true),
            arrayOf("saved free plan", 3L, false, false, false),
            arrayOf("saved paid plan, 10 days", 10L, true, false, false),
            arrayOf("saved forever plan", 3L, true, true, false),
        )
    }

    @Test fun offlineJobFallsBackToExpiryReminder() {
        val dart = Dart(launch().get())
        val expiry = LocalDate.now().plusDays(days).toString()
        // In "cached" cases the account JSON lives in Flutter's shared preferences under a
        // "flutter."-prefixed key, and configure passes no account fields.
        if (case.startsWith("cached")) {
            app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString(
                "flutter.dalnofen_cached_account_json",
                """{"expiredAt":"$expiry","isForever":$forever,"hasPaidPlan":$paid}""",
            ).apply()
            configure(dart)
        } else {
            configure(dart, "expiredAt" to expiry, "isForever" to forever, "hasPaidPlan" to paid)
        }
        runJob()
        // Only a paid, non-forever plan 3 days from expiry gives "system-expiry". At 10 days, on a
        // free plan, or on a forever plan, nothing is posted.
        assertEquals(if (shown) setOf("system-expiry") else emptySet(), posted("dalnofen_notice_key"))
    }
}
