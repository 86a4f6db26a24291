/*
 * Hosts the Flutter UI and connects Dart to native Android features through one request/response
 * method channel and two event streams. configureFlutterEngine registers the method handler. Each
 * call is answered either inline or by running blocking work (APK checks, logcat, HTTP, pings,
 * Clash URL tests, app listing, FCM token) on bgExecutor and posting the reply back with
 * runOnUiThread. Calls that need a system dialog or another activity (VPN consent, QR scanning,
 * notification permission) park their MethodChannel.Result in a pending field, which
 * onActivityResult or onRequestPermissionsResult completes later. The activity also listens to
 * DalnofenVpnService and forwards status and log lines to whichever event sinks Dart has
 * subscribed. A weak static reference to the live instance lets push-token updates reach Dart.
 */
package online.dalnofen.dalnofen_vpn

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Acts as both the Flutter host and a DalnofenVpnService status listener. The listener callbacks
 * write into event sinks that exist only while Dart is listening, so events are dropped rather
 * than queued when nobody listens.
 */
class MainActivity : FlutterActivity(), DalnofenVpnService.Companion.StatusListener {

    /**
     * Keeps everything needed to start the tunnel once the system VPN consent screen returns,
     * including the Dart result, which must be completed exactly once with success or an error.
     */
    data class PendingStartRequest(
        val config: String,
        val excluded: List<String>,
        val serverName: String,
        val result: MethodChannel.Result,
    )

    companion object {
        /**
         * These names must match the ones used on the Dart side. The method channel carries every
         * request/response call, while the status and log channels only stream events from native
         * code to Dart.
         */
        private const val METHOD_CHANNEL = "online.dalnofen.vpn/engine"
        private const val STATUS_CHANNEL = "online.dalnofen.vpn/status"
        private const val LOG_CHANNEL = "online.dalnofen.vpn/logs"
        /**
         * Request codes tell results apart in onActivityResult and onRequestPermissionsResult, so
         * they must stay distinct from each other.
         */
        private const val VPN_PERMISSION_REQUEST = 9101
        private const val NOTIFICATION_PERMISSION_REQUEST = 9102
        private const val QR_SCAN_REQUEST = 9103
        /**
         * The appearance mode is looked up first in this native prefs file and then in the Flutter
         * shared-preferences file under FLUTTER_KEY_THEME. That key carries the flutter. prefix
         * that the Flutter shared_preferences plugin adds to its keys.
         */
        private const val UI_PREFS_NAME = "dalnofen_ui_prefs"
        private const val FLUTTER_PREFS_NAME = "FlutterSharedPreferences"
        private const val KEY_APPEARANCE_MODE = "appearance_mode"
        private const val FLUTTER_KEY_THEME = "flutter.dalnofen_theme"
        /**
         * Background, status-bar and navigation-bar color used for dark appearance;
         * COLOR_ALABASTER_BG is used for light appearance. Both are opaque ARGB literals converted
         * to Int.
         */
        private const val COLOR_OBSIDIAN_BG = 0xFF0D0D0E.toInt()
        private const val COLOR_ALABASTER_BG = 0xFFF4F5F7.toInt()
        /**
         * Intent extra that carries a tapped notification's payload. Every reader removes it from
         * the intent after reading, so the same tap is not delivered twice.
         */
        private const val EXTRA_NOTIFICATION_PAYLOAD = "dalnofen_notice_payload"

        /**
         * Set in onCreate and cleared in onDestroy only while it still points at that same
         * instance, so an older activity being destroyed never unregisters a newer one. The weak
         * reference does not keep a destroyed activity alive, and Volatile makes the write visible
         * to whatever thread calls notifyPushTokenUpdated.
         */
        @Volatile
        private var activeInstance: WeakReference<MainActivity>? = null

        /**
         * Forwards a refreshed FCM token to Dart as a map with the same shape that
         * readFcmTokenInfoSafely returns. If no activity is alive or the method channel has not
         * been created yet, the token is simply dropped here and is not queued.
         */
        fun notifyPushTokenUpdated(context: Context, token: String) {
            val mainActivity = activeInstance?.get() ?: return
            // Platform channel calls must be made on the main thread, so delivery is posted there
            // whatever thread the caller is on.
            mainActivity.runOnUiThread {
                val channel = mainActivity.methodChannel ?: return@runOnUiThread
                channel.invokeMethod(
                    "onPushTokenUpdated",
                    mapOf(
                        "provider" to "fcm",
                        "token" to token,
                        "platform" to "android",
                        "bundleId" to context.packageName,
                        "environment" to "production",
                    ),
                )
            }
        }
    }

    /**
     * Set in each stream's onListen and nulled in onCancel. While a sink is null, matching events
     * from DalnofenVpnService are discarded.
     */
    private var statusSink: EventChannel.EventSink? = null
    private var logSink: EventChannel.EventSink? = null
    /**
     * Only one VPN start can wait for consent at a time. A newer start replaces it and fails the
     * older result with REPLACED.
     */
    private var pendingStart: PendingStartRequest? = null
    private var methodChannel: MethodChannel? = null
    /**
     * Deep link held for the next getInitialDeepLink call, which clears it. A later link
     * overwrites one that has not been read.
     */
    private var pendingDeepLink: String? = null
    /**
     * Result of the QR scan in progress. At most one is outstanding; when a new scan starts, the
     * older one is completed with null.
     */
    private var pendingQrScanResult: MethodChannel.Result? = null
    /**
     * Payload held until Dart takes it, either through getInitialNotificationPayload or through
     * flushPendingNotificationPayload; both paths clear it.
     */
    private var pendingNotificationPayload: String? = null
    /**
     * Result waiting for the POST_NOTIFICATIONS dialog. A second request answers the first with
     * false before taking its place.
     */
    private var pendingNotificationPermissionResult: MethodChannel.Result? = null
    /**
     * A cached pool gives each blocking request its own thread, with no cap on how many run at
     * once. shutdownNow in onDestroy interrupts tasks still running and makes later execute calls
     * throw.
     */
    private val bgExecutor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Wires every channel when the engine attaches. collectDeviceInfo runs first so the hwid is
     * generated and persisted before Dart can ask for it. addListener here is paired with
     * removeListener in onDestroy.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        collectDeviceInfo()
        DalnofenVpnService.addListener(this)

        // StandardMethodCodec carries maps, lists, strings, numbers and byte arrays, which the
        // bodyBytes field returned by protectedHttpRequest relies on.
        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            METHOD_CHANNEL,
            StandardMethodCodec.INSTANCE,
        )

        // Every branch must complete result exactly once, either directly or from a background
        // task through runOnUiThread, because Flutter expects replies on the main thread.
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "isAvailable" -> result.success(true)

                // Inspects the APK archive off the main thread.
                "inspectApk" -> {
                    // A missing filePath becomes an empty string, and checking it is left to
                    // ApkUpdateHelper.
                    val filePath = call.argument<String>("filePath")?.trim().orEmpty()
                    // Version data is read on the main thread before dispatch, so the background
                    // task works only with captured values and the application context.
                    val currentVersion = resolveAppVersion()
                    val currentBuild = resolveBuildNumberLong()
                    val appContext = applicationContext
                    bgExecutor.execute {
                        val inspection = ApkUpdateHelper.inspectApkArchive(
                            appContext,
                            filePath,
                            currentVersion,
                            currentBuild,
                        )
                        runOnUiThread { result.success(inspection) }
                    }
                }

                "installUpdate" -> {
                    val filePath = call.argument<String>("filePath")?.trim().orEmpty()
                    val expectedVersion = call.argument<String>("expectedVersion")?.trim().orEmpty()
                    val currentVersion = resolveAppVersion()
                    val currentBuild = resolveBuildNumberLong()
                    // Unlike inspectApk, this branch hands the activity itself to ApkUpdateHelper,
                    // so the background task holds the activity until it finishes.
                    val activity = this
                    bgExecutor.execute {
                        val response = ApkUpdateHelper.installApkUpdate(
                            activity,
                            filePath,
                            expectedVersion,
                            currentVersion,
                            currentBuild,
                        )
                        runOnUiThread { result.success(response) }
                    }
                }

                "getDeviceInfo" -> result.success(collectDeviceInfo())

                "getNativeLogs" -> {
                    // Defaults to 200 and is clamped to 1..300, which bounds the logcat -t
                    // argument; for example, 1000 becomes 300 and 0 becomes 1.
                    val maxLines = (call.argument<Int>("maxLines") ?: 200)
                        .coerceIn(1, 300)
                    bgExecutor.execute {
                        val lines = collectOwnLogcatLines(maxLines)
                        runOnUiThread { result.success(lines) }
                    }
                }

                "setAppearanceMode" -> {
                    // Any mode other than system, dark or light, including a missing one, becomes
                    // dark. For example, " Light " becomes light, but "auto" becomes dark.
                    val nextMode = call.argument<String>("mode")
                        ?.trim()
                        ?.lowercase(Locale.ROOT)
                        ?.let { value ->
                            when (value) {
                                "system", "dark", "light" -> value
                                else -> "dark"
                            }
                        } ?: "dark"
                    // apply updates the in-memory prefs at once and writes to disk later, so
                    // readSavedAppearanceMode sees the new value on the next configuration change.
                    getSharedPreferences(UI_PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putString(KEY_APPEARANCE_MODE, nextMode)
                        .apply()
                    runOnUiThread { applyWindowAppearance(nextMode) }
                    result.success(null)
                }

                "scanQrCode" -> {
                    try {
                        // Only one scan can be pending. An earlier caller receives null, the same
                        // answer a cancelled scan gives.
                        pendingQrScanResult?.let { oldResult ->
                            pendingQrScanResult = null
                            runCatching { oldResult.success(null) }
                        }
                        pendingQrScanResult = result
                        val intent = Intent(this, QrScannerActivity::class.java)
                        // The outcome arrives in onActivityResult under QR_SCAN_REQUEST.
                        startActivityForResult(intent, QR_SCAN_REQUEST)
                    } catch (t: Throwable) {
                        // Clearing the field before replying keeps onActivityResult from answering
                        // this result a second time.
                        pendingQrScanResult = null
                        result.error(
                            "SCANNER_UNAVAILABLE",
                            t.localizedMessage ?: "Unable to launch built-in QR scanner.",
                            null,
                        )
                    }
                }

                "getUpdateCacheDirectory" -> {
                    // Created on demand. A failed mkdirs is not reported, so the path is returned
                    // even if the directory does not exist.
                    val cacheDir = File(cacheDir, "updates").apply {
                        if (!exists()) {
                            mkdirs()
                        }
                    }
                    result.success(cacheDir.absolutePath)
                }

                "getRuleSetsDirectory" -> {
                    // Resolves filesDir/singbox/working/rules and creates the whole chain when it
                    // is missing.
                    val rulesDir = File(File(File(filesDir, "singbox"), "working"), "rules").apply {
                        if (!exists()) {
                            mkdirs()
                        }
                    }
                    result.success(rulesDir.absolutePath)
                }

                "getCapabilities" -> {
                    // Computed once so that isHarmonyOs and harmonyOsVersion agree; null yields
                    // false and an empty string.
                    val harmonyOsVersion = detectHarmonyOsVersion()
                    // Most entries are constants for this Android build. Only arch, version, build
                    // number, TV detection, the OS probe, Play Store presence and the libbox
                    // version are read at runtime. The first supported ABI is the preferred one,
                    // and arm64-v8a is reported only if the list is empty.
                    result.success(
                        mapOf(
                            "platform" to "android",
                            "arch" to (Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"),
                            "appVersion" to resolveAppVersion(),
                            "buildNumber" to resolveBuildNumber(),
                            "supportsTun" to true,
                            "supportsSystemProxy" to false,
                            "supportsSplitTunnel" to true,
                            "supportsTray" to false,
                            "supportsLaunchAtStartup" to false,
                            "launchAtStartup" to false,
                            "supportsAutoInstall" to false,
                            "supportsApkInstall" to true,
                            "isPlayDistribution" to false,
                            "isStoreDistribution" to false,
                            "isTv" to isTvDevice(),
                            "isHarmonyOs" to (harmonyOsVersion != null),
                            "harmonyOsVersion" to (harmonyOsVersion ?: ""),
                            "requiresInAppPurchase" to false,
                            "hasPlayStore" to hasPlayStore(),
                            "isAppSandboxed" to false,
                            "isElevated" to true,
                            "coreEngine" to "libbox ${Libbox.version()}",
                        )
                    )
                }

                "getCurrentStatus" -> result.success(DalnofenVpnService.snapshotStatus())

                "getInstalledApps" -> {
                    // PackageManager enumeration runs off the main thread.
                    bgExecutor.execute {
                        // Returns every visible app except this one, sorted by AppNameComparator.
                        val apps = loadInstalledApps()
                        runOnUiThread { result.success(apps) }
                    }
                }

                "requestElevation" -> result.success(false)

                "setLaunchAtStartup" -> result.success(false)

                "getLaunchAtStartup" -> result.success(false)

                "getBatteryOptimizationStatus" -> {
                    result.success(readBatteryOptimizationStatus())
                }

                "requestIgnoreBatteryOptimizations" -> {
                    // true only means that some settings screen was opened, not that the exemption
                    // was granted.
                    result.success(launchBatteryOptimizationExclusion())
                }

                "getPushTokenInfo" -> {
                    bgExecutor.execute {
                        // Tasks.await inside can block for up to four seconds, which is why this
                        // runs on the background pool.
                        val tokenInfo = readFcmTokenInfoSafely()
                        runOnUiThread { result.success(tokenInfo) }
                    }
                }

                "requestNotificationPermission" -> {
                    // Any waiting notification payload is sent first, so a tap that launched the
                    // app still reaches Dart when the permission dialog opens next.
                    flushPendingNotificationPayload(intent)
                    // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions
                    // report the user's notification switch instead, or true when the manager is
                    // unavailable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                        if (granted) {
                            result.success(true)
                        } else {
                            // An earlier request that is still waiting is answered with false
                            // before this one replaces it.
                            pendingNotificationPermissionResult?.success(false)
                            pendingNotificationPermissionResult = result
                            requestPermissions(
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                NOTIFICATION_PERMISSION_REQUEST,
                            )
                        }
                    } else {
                        val manager = getSystemService(NotificationManager::class.java)
                        result.success(manager?.areNotificationsEnabled() ?: true)
                    }
                }

                "getInitialNotificationPayload" -> {
                    // Read-once: a second call returns null until a new payload is stored.
                    val payload = pendingNotificationPayload
                    pendingNotificationPayload = null
                    result.success(payload)
                }

                "showNotification" -> {
                    // Missing fields become empty strings, and showAlertNotification decides what
                    // an empty id or title means.
                    val id = call.argument<String>("id")?.trim().orEmpty()
                    val title = call.argument<String>("title")?.trim().orEmpty()
                    val body = call.argument<String>("body")?.trim().orEmpty()
                    val payload = call.argument<String>("payload")?.trim().orEmpty()
                    result.success(showLocalNotification(id, title, body, payload))
                }

                "configureBackgroundSync" -> {
                    // Null strings default to empty (language to "en") and null key lists to empty
                    // lists. The four entitlement values stay nullable and are passed through
                    // unchanged.
                    val baseUrl = call.argument<String>("baseUrl") ?: ""
                    val token = call.argument<String>("token") ?: ""
                    val hwid = call.argument<String>("hwid") ?: ""
                    val language = call.argument<String>("language") ?: "en"
                    val notifiedAlerts = call.argument<List<String>>("notifiedKeys") ?: emptyList()
                    val dismissedAlerts = call.argument<List<String>>("dismissedKeys") ?: emptyList()
                    val entitlementExpiredAt = call.argument<String>("expiredAt")
                    val entitlementIsForever = call.argument<Boolean>("isForever")
                    val entitlementHasPaid = call.argument<Boolean>("hasPaidPlan")
                    val entitlementServiceIssue = call.argument<String>("serviceIssueCode")
                    DalnofenNoticeJobService.saveAndSchedule(
                        applicationContext,
                        baseUrl,
                        token,
                        hwid,
                        language,
                        notifiedAlerts,
                        dismissedAlerts,
                        entitlementExpiredAt,
                        entitlementIsForever,
                        entitlementHasPaid,
                        entitlementServiceIssue,
                    )
                    result.success(null)
                }

                "getNativeNotifiedKeys" -> {
                    result.success(DalnofenNoticeJobService.getNotifiedKeys(applicationContext))
                }

                "reconcileActiveNotifications" -> {
                    // Entries are converted with toString, trimmed, and blanks and nulls dropped;
                    // for example, [" a", null, 3] becomes ["a", "3"].
                    val activeIds = (call.argument<List<Any?>>("activeIds") ?: emptyList())
                        .map { it?.toString()?.trim().orEmpty() }
                        .filter { it.isNotEmpty() }
                    // The result of reconcileActiveAlerts goes back to Dart unchanged.
                    val cleared =
                        DalnofenNoticeJobService.reconcileActiveAlerts(
                            applicationContext,
                            activeIds,
                            false,
                        )
                    result.success(cleared)
                }

                "cancelNotification" -> {
                    val id = call.argument<String>("id")?.trim().orEmpty()
                    val aliasList = (call.argument<List<Any?>>("aliases") ?: emptyList())
                        .map { it?.toString()?.trim().orEmpty() }
                        .filter { it.isNotEmpty() }
                    val cancelAll = call.argument<Boolean>("clearAll") ?: false
                    // The primary id comes first, followed by the aliases. Duplicates are not
                    // removed here.
                    val idsToCancel = mutableListOf<String>().apply {
                        if (id.isNotEmpty()) add(id)
                        addAll(aliasList)
                    }
                    val cleared = DalnofenNoticeJobService.cancelAlertNotifications(
                        applicationContext,
                        idsToCancel,
                        cancelAll,
                    )
                    result.success(cleared)
                }

                "openExternalUrl" -> {
                    // Any parseable URI is opened with ACTION_VIEW. false means the input was
                    // blank or starting the activity threw, for example because no app handles the
                    // URI.
                    val url = call.argument<String>("url").orEmpty()
                    if (url.isBlank()) {
                        result.success(false)
                    } else {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            result.success(true)
                        } catch (_: Throwable) {
                            result.success(false)
                        }
                    }
                }

                "getInitialDeepLink" -> {
                    val pending = pendingDeepLink
                    pendingDeepLink = null
                    result.success(pending)
                }

                "shareText" -> {
                    // An empty text is refused with false; the subject is optional.
                    val text = call.argument<String>("text")?.trim().orEmpty()
                    val subject = call.argument<String>("subject")?.trim().orEmpty()
                    if (text.isEmpty()) {
                        result.success(false)
                    } else {
                        try {
                            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                                if (subject.isNotEmpty()) {
                                    putExtra(Intent.EXTRA_SUBJECT, subject)
                                }
                            }
                            // The chooser title is the subject when one is given, otherwise a
                            // fixed label.
                            startActivity(
                                Intent.createChooser(
                                    sendIntent,
                                    subject.ifEmpty { "Share referral link" },
                                )
                            )
                            result.success(true)
                        } catch (_: Throwable) {
                            result.success(false)
                        }
                    }
                }

                "protectedHttpRequest" -> {
                    // The method defaults to GET and is uppercased. The timeout defaults to 12 s
                    // and is clamped to 1..30 s, so 500 becomes 1000 and 60000 becomes 30000.
                    val method = call.argument<String>("method")?.trim()?.uppercase() ?: "GET"
                    val url = call.argument<String>("url")?.trim().orEmpty()
                    val headers = (call.argument<Map<String, String>>("headers") ?: emptyMap())
                    val body = call.argument<String>("body")
                    val timeoutMs = (call.argument<Int>("timeoutMs") ?: 12_000).coerceIn(1_000, 30_000)
                    // An empty URL is answered with null, the same value returned when a request
                    // fails.
                    if (url.isEmpty()) {
                        result.success(null)
                    } else {
                        bgExecutor.execute {
                            val response = executeProtectedHttpRequest(
                                method = method,
                                url = url,
                                headers = headers,
                                body = body,
                                timeoutMs = timeoutMs,
                            )
                            runOnUiThread { result.success(response) }
                        }
                    }
                }

                "measureTcpPings" -> {
                    // The timeout is clamped to 400..6000 ms and concurrency to 1..12, with
                    // defaults of 1800 ms and 10.
                    val targets = call.argument<List<Map<String, Any?>>>("targets") ?: emptyList()
                    val timeoutMs = (call.argument<Int>("timeoutMs") ?: 1800).coerceIn(400, 6000)
                    val concurrency = (call.argument<Int>("concurrency") ?: 10).coerceIn(1, 12)
                    bgExecutor.execute {
                        val pings = measureTcpPingsNative(targets, timeoutMs, concurrency)
                        runOnUiThread { result.success(pings) }
                    }
                }

                "start" -> {
                    // A blank config is the only argument error reported here. JSON that does not
                    // parse still starts the service, and the server name falls back to the
                    // default.
                    val config = call.argument<String>("config").orEmpty()
                    if (config.isBlank()) {
                        result.error("INVALID_ARGS", "Missing Sing-box JSON config.", null)
                        return@setMethodCallHandler
                    }
                    val excluded = call.argument<List<String>>("excludedPackages") ?: emptyList()
                    val serverName = extractActiveServerName(config)
                    // prepare returns null once consent has been given, and the service then
                    // starts at once. Otherwise the consent screen is shown and the request waits
                    // in pendingStart.
                    val prepareIntent = VpnService.prepare(this)
                    if (prepareIntent != null) {
                        // The superseded caller gets REPLACED. runCatching keeps a failing reply
                        // from aborting the new request.
                        pendingStart?.let { oldPending ->
                            pendingStart = null
                            runCatching {
                                oldPending.result.error(
                                    "REPLACED",
                                    "Superseded by a newer VPN start request.",
                                    null,
                                )
                            }
                        }
                        pendingStart = PendingStartRequest(
                            config = config,
                            excluded = excluded,
                            serverName = serverName,
                            result = result,
                        )
                        // The consent result comes back through onActivityResult under
                        // VPN_PERMISSION_REQUEST.
                        @Suppress("DEPRECATION")
                        startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST)
                    } else {
                        DalnofenVpnService.start(applicationContext, config, excluded, serverName)
                        result.success(null)
                    }
                }

                "stop" -> {
                    DalnofenVpnService.stop(applicationContext)
                    result.success(null)
                }

                "reloadConfig" -> {
                    // A blank config is ignored, but the call still answers success.
                    val config = call.argument<String>("config").orEmpty()
                    if (config.isNotBlank()) {
                        DalnofenVpnService.reloadConfig(config)
                    }
                    result.success(null)
                }

                "selectOutbound" -> {
                    // The group tag defaults to AUTO-SELECT. A blank outbound tag is ignored, and
                    // the call still answers success.
                    val groupTag = call.argument<String>("groupTag") ?: "AUTO-SELECT"
                    val outboundTag = call.argument<String>("outboundTag").orEmpty()
                    if (outboundTag.isNotBlank()) {
                        DalnofenVpnService.selectOutbound(groupTag, outboundTag)
                    }
                    result.success(null)
                }

                "setTrayState" -> {
                    val showSpeed = call.argument<Boolean>("showTrafficSpeed") ?: false
                    DalnofenVpnService.setShowTrafficSpeed(this, showSpeed)
                    result.success(null)
                }

                "urlTestGroup" -> {
                    // timeoutMs is not clamped here; runClashGroupUrlTest passes it to the Clash
                    // API and adds 2 s to its own read timeout.
                    val groupTag = call.argument<String>("groupTag") ?: "AUTO-SELECT"
                    val timeoutMs = call.argument<Int>("timeoutMs") ?: 5000
                    bgExecutor.execute {
                        val delays = runClashGroupUrlTest(groupTag, timeoutMs)
                        runOnUiThread { result.success(delays) }
                    }
                }

                "setAppForeground" -> {
                    // A missing argument counts as being in the foreground.
                    val inForeground = call.argument<Boolean>("inForeground") ?: true
                    DalnofenVpnService.setAppForeground(inForeground)
                    result.success(null)
                }

                "getDeviceRegionHints" -> result.success(collectDeviceRegionHints())

                "openStoreUpdate" -> {
                    val storeUrl = call.argument<String>("storeUrl")?.trim().orEmpty()
                    result.success(launchPlayStoreOrFallback(storeUrl))
                }

                else -> result.notImplemented()
            }
        }

        // ApkUpdateHelper keeps the current activity and a status callback. Both are set here and
        // cleared in onDestroy, and install status changes are pushed to Dart on the main thread.
        ApkUpdateHelper.updateActivity(this)
        ApkUpdateHelper.setStatusListener { status ->
            runOnUiThread { methodChannel?.invokeMethod("onUpdateInstallStatus", status) }
        }
        // The launch intent is checked for a deep link and a notification payload only after the
        // channel exists, so captureDeepLinkIntent can also push onDeepLink right away.
        captureDeepLinkIntent(intent)
        captureInitialNotificationIntent(intent)

        // Only one status subscriber is tracked; a new onListen replaces the previous sink.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, STATUS_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                statusSink = events
                // Replay the current status so a new subscriber does not have
                // to wait for the next status change.
                events?.success(DalnofenVpnService.snapshotStatus())
            }

            override fun onCancel(arguments: Any?) {
                statusSink = null
            }
        })

        // Log lines are forwarded only while subscribed; lines emitted earlier are not replayed.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, LOG_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                logSink = events
            }

            override fun onCancel(arguments: Any?) {
                logSink = null
            }
        })
    }

    /**
     * Status maps go straight to the sink when Dart is listening and are dropped otherwise.
     */
    override fun onStatusChanged(status: Map<String, Any?>) {
        statusSink?.success(status)
    }

    override fun onLogLine(line: String) {
        logSink?.success(line)
    }

    /**
     * Handles two request codes. QR scan results complete pendingQrScanResult, and the VPN consent
     * result completes pendingStart. Any other code returns after the superclass has handled it.
     */
    @Deprecated("Deprecated in Android framework; still required for VpnService intent")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == QR_SCAN_REQUEST) {
            val pending = pendingQrScanResult
            // Cleared before replying so that the result is never answered twice.
            pendingQrScanResult = null
            if (pending != null) {
                when (resultCode) {
                    RESULT_OK -> {
                        // A blank scan is reported as null, the same as a cancel.
                        val scanned = data?.getStringExtra("SCAN_RESULT")?.trim()
                        pending.success(scanned?.takeIf { it.isNotEmpty() })
                    }

                    // The code and message come from the scanner's extras, with defaults when they
                    // are absent.
                    QrScannerActivity.RESULT_SCAN_ERROR -> {
                        val code = data?.getStringExtra("SCAN_ERROR_CODE")
                            ?: "CAMERA_ERROR"
                        val message = data?.getStringExtra("SCAN_ERROR_MESSAGE")
                            ?: "Camera scanner is unavailable. Enter the pairing code manually."
                        pending.error(code, message, null)
                    }

                    else -> pending.success(null)
                }
            }
            return
        }
        if (requestCode != VPN_PERMISSION_REQUEST) {
            return
        }
        // With no pending request there is nothing to answer. Because pendingStart is an instance
        // field, this also happens when the activity was recreated while the consent screen was
        // open.
        val pending = pendingStart ?: return
        pendingStart = null
        // RESULT_OK means the user granted consent. The service then starts with the config,
        // exclusions and server name captured when the request was made.
        if (resultCode == RESULT_OK) {
            DalnofenVpnService.start(applicationContext, pending.config, pending.excluded, pending.serverName)
            pending.result.success(null)
        } else {
            pending.result.error("PERMISSION_DENIED", "Android VPN permission was declined by user.", null)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // An empty grantResults array, which the platform delivers when the request is
            // interrupted, counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            pendingNotificationPermissionResult?.success(granted)
            pendingNotificationPermissionResult = null
        }
    }

    /**
     * Handles intents sent to the running activity. setIntent makes later getIntent calls see the
     * new intent. handleNotificationIntent runs first and removes the payload extra, so
     * captureInitialNotificationIntent finds nothing left to store afterwards.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)
        setIntent(intent)
        captureDeepLinkIntent(intent)
        captureInitialNotificationIntent(intent)
    }

    /**
     * Captures a `dalnofen://` deep link, keeps it for the
     * `getInitialDeepLink` call and forwards it to Dart when the method
     * channel is already set up.
     */
    private fun captureDeepLinkIntent(intent: Intent?) {
        // Intents without a data URI leave pendingDeepLink unchanged.
        val data = intent?.data ?: return
        // Only the dalnofen scheme is taken. Other data URIs leave pendingDeepLink unchanged.
        if (!data.scheme.equals("dalnofen", ignoreCase = true)) return
        val link = intent.dataString?.trim()?.takeIf { it.isNotEmpty() } ?: return
        pendingDeepLink = link
        // Because the call is posted, a link captured from configureFlutterEngine can reach Dart
        // both through onDeepLink and through getInitialDeepLink.
        runOnUiThread {
            methodChannel?.invokeMethod("onDeepLink", mapOf("url" to link))
        }
    }

    /**
     * Stores the payload for getInitialNotificationPayload and removes the extra, so reading the
     * same intent again does not deliver it twice.
     */
    private fun captureInitialNotificationIntent(intent: Intent?) {
        val payload = intent?.getStringExtra(EXTRA_NOTIFICATION_PAYLOAD)?.trim().orEmpty()
        if (payload.isEmpty()) return
        pendingNotificationPayload = payload
        intent?.removeExtra(EXTRA_NOTIFICATION_PAYLOAD)
    }

    /**
     * The saved appearance is applied during creation, before Flutter draws, so the window
     * background already matches the chosen mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activeInstance = WeakReference(this)
        applyWindowAppearance(readSavedAppearanceMode())
    }

    /**
     * Reapplied on configuration changes so that system mode follows the device's night setting.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyWindowAppearance(readSavedAppearanceMode())
    }

    /**
     * Each resume hands ApkUpdateHelper the current activity and marks it as in the foreground.
     */
    override fun onResume() {
        super.onResume()
        ApkUpdateHelper.updateActivity(this)
        ApkUpdateHelper.setActivityResumed(true)
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so it is already false while the activity
        // pauses.
        ApkUpdateHelper.setActivityResumed(false)
        super.onPause()
    }

    /**
     * Tears down what configureFlutterEngine and onCreate set up. Tasks still on bgExecutor are
     * interrupted, and any that finish anyway still post their replies through runOnUiThread.
     */
    override fun onDestroy() {
        if (activeInstance?.get() === this) {
            activeInstance = null
        }
        ApkUpdateHelper.setActivityResumed(false)
        ApkUpdateHelper.setStatusListener(null)
        ApkUpdateHelper.updateActivity(null)
        DalnofenVpnService.removeListener(this)
        bgExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * The native prefs take precedence over the Flutter theme key. A value outside system, dark
     * and light in both stores falls back to dark; for example, native unset and Flutter "Light"
     * yields light.
     */
    private fun readSavedAppearanceMode(): String {
        val savedMode = getSharedPreferences(UI_PREFS_NAME, MODE_PRIVATE)
            .getString(KEY_APPEARANCE_MODE, null)
            ?.trim()
            ?.lowercase(Locale.ROOT)
        if (savedMode == "system" || savedMode == "dark" || savedMode == "light") {
            return savedMode
        }

        val flutterPrefs = getSharedPreferences(FLUTTER_PREFS_NAME, MODE_PRIVATE)
        val flutterSavedMode = flutterPrefs.getString(FLUTTER_KEY_THEME, null)
            ?.trim()
            ?.lowercase(Locale.ROOT)
        if (flutterSavedMode == "system" || flutterSavedMode == "dark" || flutterSavedMode == "light") {
            return flutterSavedMode
        }

        return "dark"
    }

    private fun isDarkAppearance(mode: String): Boolean {
        return when (mode) {
            "light" -> false
            "dark" -> true
            else -> {
                // For system mode, the night bit of the current configuration decides.
                val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                uiMode == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    private fun applyWindowAppearance(mode: String) {
        // Applies the same normalization as setAppearanceMode, so callers may pass raw stored
        // text.
        val normalizedMode = mode.trim().lowercase(Locale.ROOT).let { value ->
            when (value) {
                "system", "dark", "light" -> value
                else -> "dark"
            }
        }
        val darkAppearance = isDarkAppearance(normalizedMode)
        val surfaceColor = if (darkAppearance) COLOR_OBSIDIAN_BG else COLOR_ALABASTER_BG

        // The background drawable, status bar and navigation bar all get the same surface color.
        window?.let { activeWindow ->
            activeWindow.setBackgroundDrawable(ColorDrawable(surfaceColor))
            activeWindow.statusBarColor = surfaceColor
            activeWindow.navigationBarColor = surfaceColor

            val decorView = activeWindow.decorView
            val controller = WindowInsetsControllerCompat(activeWindow, decorView)

            // Alabaster surfaces need dark glyphs; Obsidian surfaces need light glyphs.
            val lightBars = !darkAppearance
            controller.isAppearanceLightStatusBars = lightBars
            controller.isAppearanceLightNavigationBars = lightBars
        }
    }

    /**
     * Delivers a tap at once when the channel exists and otherwise stores it for
     * getInitialNotificationPayload. The extra is removed in both cases, so the intent cannot
     * deliver the tap again.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        val payload = intent?.getStringExtra(EXTRA_NOTIFICATION_PAYLOAD)?.trim().orEmpty()
        if (payload.isEmpty()) return
        intent?.removeExtra(EXTRA_NOTIFICATION_PAYLOAD)

        val channel = methodChannel
        if (channel != null) {
            channel.invokeMethod("onNotificationTapped", mapOf("payload" to payload))
        } else {
            pendingNotificationPayload = payload
        }
    }

    /**
     * Delivers a stored (or intent-carried) notification payload to Dart once
     * the window's decor view is ready.
     */
    private fun flushPendingNotificationPayload(intent: Intent?) {
        // A stored payload takes priority over the intent's extra. Both sources are cleared even
        // when the payload is empty, so neither yields it again.
        val payload = (pendingNotificationPayload ?: intent?.getStringExtra(EXTRA_NOTIFICATION_PAYLOAD))
            ?.trim()
            .orEmpty()
        pendingNotificationPayload = null
        intent?.removeExtra(EXTRA_NOTIFICATION_PAYLOAD)
        if (payload.isEmpty()) return
        // decorView.post runs the call from the view's message queue. If window or decorView is
        // null, the payload is dropped, because it has already been cleared.
        window?.decorView?.post {
            methodChannel?.invokeMethod("onNotificationTapped", mapOf("payload" to payload))
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST,
            )
        }
    }

    /**
     * Walks the outbounds in order and returns the default tag of the first selector that has a
     * non-blank one. For example, [direct, selector(default="nl-1")] gives "nl-1". Missing
     * outbounds, no such selector or invalid JSON all give the fallback name.
     */
    private fun extractActiveServerName(config: String): String {
        return try {
            val root = JSONObject(config)
            val outbounds = root.optJSONArray("outbounds") ?: return "Dalnofen VPN"
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(i) ?: continue
                if (outbound.optString("type") != "selector") continue
                val defaultTag = outbound.optString("default")
                if (defaultTag.isNotBlank()) return defaultTag
            }
            "Dalnofen VPN"
        } catch (_: Throwable) {
            "Dalnofen VPN"
        }
    }

    /**
     * Runs two reflective probes. A BuildEx getOsBrand value equal to "harmony" in any case marks
     * detection, and a non-empty hw_sc.build.platform.version system property is returned as the
     * version. The property wins when present; with only the brand match, the generic name is
     * returned; with neither, null. Reflection failures are swallowed, so devices without these
     * classes report null.
     */
    private fun detectHarmonyOsVersion(): String? {
        var detected = false
        try {
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            val osBrand = buildExClass.getMethod("getOsBrand").invoke(null)?.toString()?.trim()
            detected = osBrand.equals("harmony", ignoreCase = true)
        } catch (_: Throwable) {
        }

        try {
            val systemPropClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropClass.getMethod("get", String::class.java, String::class.java)
            val version = getMethod.invoke(null, "hw_sc.build.platform.version", "")?.toString()?.trim().orEmpty()
            if (version.isNotEmpty()) {
                return version
            }
        } catch (_: Throwable) {
        }

        return if (detected) "HarmonyOS" else null
    }

    /**
     * Any exception, such as missing Firebase configuration, counts as not ready.
     */
    private fun isFirebaseMessagingReady(): Boolean {
        return try {
            // FCM needs Google Play services.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) !=
                ConnectionResult.SUCCESS
            ) {
                return false
            }

            // Ready when a Firebase app is already registered or the default
            // one can be initialized.
            val hasRegisteredMessagingInstance =
                FirebaseApp.getApps(applicationContext).isNotEmpty()
            // initializeApp returns null when no default Firebase options can be loaded, and that
            // reads as not ready.
            hasRegisteredMessagingInstance || FirebaseApp.initializeApp(applicationContext) != null
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Waits up to four seconds for the current token. When one arrives, it is persisted with a
     * timestamp in dalnofen_bg_sync; otherwise the last persisted token is used. The result is
     * null when messaging is not ready, no token exists or anything throws.
     */
    private fun readFcmTokenInfoSafely(): Map<String, String>? {
        if (!isFirebaseMessagingReady()) {
            return null
        }
        return try {
            val prefs = getSharedPreferences("dalnofen_bg_sync", MODE_PRIVATE)
            // Wait briefly for a fresh token; fall back to the last stored one.
            val freshToken = runCatching {
                Tasks.await(FirebaseMessaging.getInstance().token, 4, TimeUnit.SECONDS)
                    ?.trim()
                    .orEmpty()
            }.getOrElse { "" }

            val token = if (freshToken.isNotEmpty()) {
                prefs.edit()
                    .putString("fcm_token", freshToken)
                    .putLong("fcm_token_updated_at", System.currentTimeMillis())
                    .apply()
                freshToken
            } else {
                prefs.getString("fcm_token", "").orEmpty().trim()
            }

            // The same map shape that notifyPushTokenUpdated pushes, so Dart handles both paths
            // alike.
            token.takeIf { it.isNotEmpty() }?.let {
                mapOf(
                    "provider" to "fcm",
                    "token" to it,
                    "platform" to "android",
                    "bundleId" to packageName,
                    "environment" to "production",
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Device identity: the hwid is a SHA-256 of ANDROID_ID (or of a random
     * seed when it is missing), persisted in app-private prefs.
     */
    private fun collectDeviceInfo(): Map<String, String> {
        val prefs = getSharedPreferences("dalnofen_native_identity", MODE_PRIVATE)
        val persistedHwid = prefs.getString("hwid", "")?.trim().orEmpty()

        // A persisted hwid is reused, so the value stays stable even if ANDROID_ID changes; it is
        // derived only when none is stored.
        val resolvedHwid = if (persistedHwid.isNotEmpty()) {
            persistedHwid
        } else {
            val androidId = runCatching {
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()
            // Without an ANDROID_ID, the seed includes a random UUID, so the hwid is unique but
            // cannot be reproduced after app data is cleared.
            val seed = if (androidId.isNullOrBlank()) {
                "${Build.MANUFACTURER}-${Build.MODEL}-${Build.DEVICE}-${java.util.UUID.randomUUID()}"
            } else {
                androidId
            }
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(seed.toByteArray())
                .joinToString(separator = "") { "%02x".format(it) }
            // The 64-character hex digest is cut to its first 24 characters and prefixed, giving a
            // 28-character id of the form and-<24 hex>.
            val generated = "and-${digest.take(24)}"
            prefs.edit().putString("hwid", generated).apply()
            generated
        }

        // Uses the user-visible device name when set, otherwise Build.MODEL.
        val deviceName = runCatching {
            Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull()?.trim()
            .orEmpty()
            .ifEmpty { Build.MODEL }
        // distinct avoids repetition when the manufacturer and model strings are equal; for
        // example, "Acme" and "X1" give "Acme X1", while "X1" and "X1" give "X1".
        val deviceModel = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
        // Falls back to the SDK level as text when the release string is null.
        val osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()

        return mapOf(
            "hwid" to resolvedHwid,
            "deviceName" to deviceName,
            "deviceModel" to deviceModel,
            "platform" to "android",
            "osVersion" to osVersion,
        )
    }

    /**
     * Each source is read separately and becomes an empty string on failure, so a device without
     * telephony still returns the time zone and locale values. Country codes are uppercased and
     * the language is lowercased.
     */
    private fun collectDeviceRegionHints(): Map<String, String> {
        val telephonyManager = runCatching {
            getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        }.getOrNull()

        val networkCountryIso = runCatching {
            telephonyManager?.networkCountryIso?.trim()?.uppercase(Locale.US).orEmpty()
        }.getOrDefault("")

        val simCountryIso = runCatching {
            telephonyManager?.simCountryIso?.trim()?.uppercase(Locale.US).orEmpty()
        }.getOrDefault("")

        val timeZoneId = runCatching {
            TimeZone.getDefault().id?.trim().orEmpty()
        }.getOrDefault("")

        val locale = runCatching { Locale.getDefault() }.getOrElse { Locale.US }
        val localeCountry = locale.country.orEmpty().trim().uppercase(Locale.US)
        val localeLanguage = locale.language.orEmpty().trim().lowercase(Locale.US)

        return mapOf(
            "networkCountryIso" to networkCountryIso,
            "simCountryIso" to simCountryIso,
            "timeZoneId" to timeZoneId,
            "localeCountry" to localeCountry,
            "localeLanguage" to localeLanguage,
        )
    }

    /**
     * Lists the apps this package can see under the platform's package-visibility rules, excluding
     * itself.
     */
    private fun loadInstalledApps(): List<Map<String, Any>> {
        val packageManager = packageManager
        val apps: List<ApplicationInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstalledApplications(0)
        }
        // Only preinstalled apps that were never updated count as system apps; an updated system
        // app is reported as a user app.
        return apps
            .filter { it.packageName != packageName }
            .map { app ->
                val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                    (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                // A blank label falls back to the package name, so every entry has a displayable
                // name.
                val label = packageManager.getApplicationLabel(app).toString()
                    .ifBlank { app.packageName }
                mapOf(
                    "packageName" to app.packageName,
                    "appName" to label,
                    "isSystemApp" to isSystem,
                )
            }
            .sortedWith(AppNameComparator())
    }

    /**
     * A TV UI mode or the leanback feature is each enough to count as a TV.
     */
    private fun isTvDevice(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * Play Store counts as present only when its package is installed and enabled. A missing
     * package throws NameNotFoundException, which gives false.
     */
    private fun hasPlayStore(): Boolean {
        return try {
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo("com.android.vending", PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo("com.android.vending", 0)
            }
            appInfo.applicationInfo?.enabled == true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Uses a hard-coded version string when versionName is missing, blank or cannot be read.
     */
    private fun resolveAppVersion(): String {
        return try {
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            appInfo.versionName?.trim()?.ifEmpty { null } ?: "1.6.11"
        } catch (_: Throwable) {
            "1.6.11"
        }
    }

    private fun resolveBuildNumber(): String {
        return resolveBuildNumberLong().toString()
    }

    /**
     * Uses longVersionCode from API 28 and versionCode before that. A non-positive code or any
     * failure returns a hard-coded build number.
     */
    private fun resolveBuildNumberLong(): Long {
        return try {
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                appInfo.versionCode.toLong()
            }
            if (code > 0L) code else 10_041L
        } catch (_: Throwable) {
            10_041L
        }
    }

    /**
     * Reads the tail of this app's logcat output via `logcat -d`, dropping
     * empty lines and buffer headers.
     */
    private fun collectOwnLogcatLines(maxLines: Int): List<String> {
        // -d dumps the current buffer and exits, and -t limits the output to its last maxLines
        // lines. Dropping headers and blank lines can therefore leave fewer than maxLines.
        val lines = mutableListOf<String>()
        var process: Process? = null
        try {
            process = ProcessBuilder(
                "logcat",
                "-d",
                "-v",
                "time",
                "-t",
                maxLines.toString(),
            ).redirectErrorStream(true).start()
            process.inputStream.bufferedReader().useLines { sequence ->
                sequence.forEach { raw ->
                    val line = raw.trimEnd()
                    if (line.isNotEmpty() && !line.startsWith("--------- beginning of")) {
                        lines.add(line)
                    }
                }
            }
            // waitFor with a timeout exists only from API 26. The output has already been read to
            // the end here, so the process has normally finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                process.waitFor(2, TimeUnit.SECONDS)
            } else {
                process.waitFor()
            }
        } catch (_: Throwable) {
            // logcat export is best-effort; return whatever was read.
        } finally {
            runCatching { process?.destroy() }
        }
        // A final trim guarantees the caller's limit even if logcat returned more lines.
        return if (lines.size > maxLines) lines.take(maxLines) else lines
    }

    /**
     * Runs an HTTP request on the underlying (non-VPN) network. Returns null
     * when no such network is available or the request fails.
     */
    private fun executeProtectedHttpRequest(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        timeoutMs: Int,
    ): Map<String, Any>? {
        // When no underlying network is found, the request is not attempted at all and null is
        // returned.
        val underlyingNetwork = DalnofenVpnService.resolveUnderlyingNetwork(applicationContext)
            ?: return null
        var connection: HttpURLConnection? = null
        return try {
            // Network.openConnection sends the request over that specific network rather than the
            // default route.
            connection = underlyingNetwork.openConnection(URL(url)) as? HttpURLConnection
                ?: return null
            connection.requestMethod = method
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            // Redirects are followed automatically only for GET; other methods return the 3xx
            // response to Dart.
            connection.instanceFollowRedirects = method == "GET"
            headers.forEach { (key, value) ->
                if (key.isNotBlank()) {
                    connection.setRequestProperty(key, value)
                }
            }
            // A body is sent only for these four methods; one given with GET, for example, is
            // ignored.
            if (body != null && method in listOf("POST", "PUT", "PATCH", "DELETE")) {
                connection.doOutput = true
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(Charsets.UTF_8))
                }
            }
            val statusCode = connection.responseCode
            // Status 400 and above is read from errorStream, which may be null, in which case
            // bodyBytes is empty. HTTP errors therefore still return a map with their status code.
            val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
            val bodyBytes = stream?.use { input -> input.readBytes() } ?: ByteArray(0)
            val responseHeaders = linkedMapOf<String, String>()
            // headerFields includes a null key for the status line, which is skipped. Names are
            // lowercased and repeated values joined, so two Set-Cookie values become one "a, b"
            // string.
            connection.headerFields.forEach { (key, values) ->
                if (!key.isNullOrBlank() && !values.isNullOrEmpty()) {
                    responseHeaders[key.lowercase(Locale.ROOT)] = values.joinToString(", ")
                }
            }
            mapOf(
                "statusCode" to statusCode,
                "bodyBytes" to bodyBytes,
                "headers" to responseHeaders,
            )
        } catch (_: Throwable) {
            // Connection errors, timeouts and malformed URLs all end up here as null.
            null
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    private fun showLocalNotification(
        id: String,
        title: String,
        body: String,
        payload: String,
    ): Boolean {
        val appContext = applicationContext
        return DalnofenNoticeJobService.showAlertNotification(
            appContext,
            id,
            title,
            body,
            payload,
        )
    }

    /**
     * Unknown values lean towards needing no action: a missing PowerManager or an exception counts
     * as already ignoring optimizations. needsExclusion is true when not ignoring or when
     * background-restricted; for example, ignoring=true with restricted=true still gives true.
     */
    private fun readBatteryOptimizationStatus(): Map<String, Any> {
        val powerManager = getSystemService(PowerManager::class.java)
        val activityManager = getSystemService(ActivityManager::class.java)
        val ignoring = runCatching {
            powerManager?.isIgnoringBatteryOptimizations(packageName) ?: true
        }.getOrDefault(true)
        val powerSave = runCatching { powerManager?.isPowerSaveMode ?: false }.getOrDefault(false)
        val backgroundRestricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { activityManager?.isBackgroundRestricted ?: false }.getOrDefault(false)
        } else {
            false
        }
        return mapOf(
            "supported" to true,
            "ignoringBatteryOptimizations" to ignoring,
            "powerSaveMode" to powerSave,
            "backgroundRestricted" to backgroundRestricted,
            "needsExclusion" to (!ignoring || backgroundRestricted),
        )
    }

    /**
     * Builds an ordered list of settings screens and opens the first one that resolves. The direct
     * exemption dialog is added only when the app is neither exempt nor background-restricted.
     * Vendor power-manager screens follow for matching manufacturers, then the app details page
     * and the general optimization list as generic fallbacks.
     */
    private fun launchBatteryOptimizationExclusion(): Boolean {
        val status = readBatteryOptimizationStatus()
        val backgroundRestricted = status["backgroundRestricted"] == true
        val ignoringOptimizations = status["ignoringBatteryOptimizations"] == true
        val candidates = mutableListOf<Intent>()

        if (!ignoringOptimizations && !backgroundRestricted) {
            candidates += Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase(Locale.US)
        val brand = Build.BRAND.orEmpty().lowercase(Locale.US)
        // Matches on substrings of either the manufacturer or the brand, lowercased.
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") ||
            brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")
        ) {
            candidates += Intent().setComponent(
                ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                ),
            ).apply {
                putExtra("package_name", packageName)
                putExtra("package_label", applicationInfo.loadLabel(packageManager).toString())
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // This group of screens is also tried whenever detectHarmonyOsVersion reports anything.
        if (manufacturer.contains("huawei") || manufacturer.contains("honor") ||
            brand.contains("huawei") || brand.contains("honor") || detectHarmonyOsVersion() != null
        ) {
            candidates += Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                ),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            candidates += Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
                ),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            candidates += Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity",
                ),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            candidates += Intent().setComponent(
                ComponentName(
                    "com.hihonor.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                ),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        candidates += Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        candidates += Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // resolveActivity returns null for components that are not installed, so missing vendor
        // screens are skipped. A throw from startActivity also moves on to the next candidate.
        for (intent in candidates) {
            try {
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                    return true
                }
            } catch (_: Throwable) {
            }
        }
        return false
    }

    private fun launchPlayStoreOrFallback(storeUrl: String): Boolean {
        val trimmed = storeUrl.trim()
        val parsed = runCatching { if (trimmed.isNotEmpty()) Uri.parse(trimmed) else null }.getOrNull()
        val scheme = parsed?.scheme?.lowercase(Locale.US).orEmpty()
        val host = parsed?.host?.lowercase(Locale.US).orEmpty()
        val isPlayStoreWebUrl = (scheme == "https" || scheme == "http") &&
            (host == "play.google.com" || host.endsWith(".play.google.com"))
        val isWebUrl = scheme == "https" || scheme == "http"
        if (!hasPlayStore()) {
            if (storeUrl.isBlank() || storeUrl.contains("play.google.com", ignoreCase = true)) {
                return false
            }
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (_: Throwable) {
                false
            }
        }

        val marketUri = when {
            storeUrl.startsWith("market://", ignoreCase = true) -> Uri.parse(storeUrl)
            else -> Uri.parse("market://details?id=$packageName")
        }
        return try {
            startActivity(
                Intent(Intent.ACTION_VIEW, marketUri)
                    .setPackage("com.android.vending")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Asks the local Clash API at 127.0.0.1:9090 to URL-test a proxy group and
     * returns the resulting name -> delay (ms) map.
     */
    private fun runClashGroupUrlTest(groupTag: String, timeoutMs: Int): Map<String, Int> {
        val results = linkedMapOf<String, Int>()
        return try {
            // The group tag is form-encoded and then + is turned into %20 so it is valid in a path
            // segment; for example, "AUTO SELECT" becomes AUTO%20SELECT.
            val encodedGroup =
                java.net.URLEncoder.encode(groupTag, "UTF-8").replace("+", "%20")
            val testUrl = java.net.URLEncoder.encode("https://www.gstatic.com/generate_204", "UTF-8")
            val endpoint = "http://127.0.0.1:9090/group/$encodedGroup/delay?url=$testUrl&timeout=$timeoutMs"
            var connection: HttpURLConnection? = null
            try {
                connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 2_000
                // The read timeout is the test timeout plus 2 s, since the API answers only after
                // its own test has finished.
                connection.readTimeout = timeoutMs + 2_000
                val code = connection.responseCode
                // A non-2xx body is drained and discarded, and the result then stays empty.
                val payload = if (code in 200..299) {
                    connection.inputStream.use { input ->
                        input.bufferedReader().readText()
                    }
                } else {
                    connection.errorStream?.use { it.readBytes() }
                    null
                }
                val json = payload?.let { JSONObject(it) }
                // Only positive delays are kept, so entries that are missing, non-numeric or 0 are
                // left out; for example, {"a":120,"b":0} gives {a=120}.
                json?.keys()?.forEach { name ->
                    val delay = json.optInt(name, -1)
                    if (delay > 0) results[name] = delay
                }
            } finally {
                connection?.disconnect()
            }
            results
        } catch (_: Throwable) {
            // Any failure returns whatever was collected so far, usually an empty map.
            results
        }
    }

    /**
     * Measures TCP connect latency to each target with a bounded worker pool.
     * All workers share one absolute deadline; failed probes are reported as
     * null and targets not reached before the deadline are left out.
     */
    private fun measureTcpPingsNative(
        targets: List<Map<String, Any?>>,
        timeoutMs: Int,
        concurrency: Int,
    ): Map<Int, Int?> {
        if (targets.isEmpty()) return emptyMap()
        // Whether a tunnel is up decides which resolver may be used and whether an unprotected
        // socket may be tried.
        val status = DalnofenVpnService.isConnectedOrConnecting()
        val underlyingNetwork =
            DalnofenVpnService.resolveUnderlyingNetwork(applicationContext)
        // All workers poll one shared queue, so each target is probed at most once, by whichever
        // worker takes it.
        val queue = java.util.concurrent.ConcurrentLinkedQueue(targets)
        // For example, 3 targets with concurrency 10 start only 3 workers.
        val workerCount = minOf(concurrency, targets.size).coerceAtLeast(1)
        val done = CountDownLatch(workerCount)
        val executor = Executors.newFixedThreadPool(workerCount)
        val results = ConcurrentHashMap<Int, Int>()
        // The 5.5 s budget covers the whole call, whatever timeoutMs is.
        val budgetNs = 5_500_000_000L
        val deadlineNs = System.nanoTime() + budgetNs
        // Per-host DNS results shared by all workers.
        val dnsCache = ConcurrentHashMap<String, java.net.InetAddress>()

        fun isIpLiteral(host: String): Boolean {
            if (host.isEmpty()) return false
            if (host.indexOf(':') < 0) {
                val parts = host.split('.')
                if (parts.size != 4) return false
                if (parts.any {
                        val n = it.toIntOrNull()
                        n == null || n !in 0..255
                    }
                ) return false
            }
            return true
        }

        repeat(workerCount) {
            executor.execute {
                try {
                    while (System.nanoTime() < deadlineNs) {
                        // An empty queue ends the worker. The deadline check can end it while
                        // targets remain, and those targets get no entry.
                        val target = queue.poll() ?: return@execute
                        // Entries without a numeric id or port, with neither ip nor host, or with
                        // a port outside 1..65535 are skipped without any result entry.
                        val index = (target["id"] as? Number)?.toInt() ?: continue
                        val ip = (target["ip"] as? String)?.trim().orEmpty()
                        val host = (target["host"] as? String)?.trim().orEmpty()
                        val port = (target["port"] as? Number)?.toInt() ?: continue
                        if (ip.isEmpty() && host.isEmpty()) continue
                        if (port !in 1..65535) continue
                        val address =
                            try {
                                when {
                                    // A literal ip is preferred over host. Only a non-literal host
                                    // goes through DNS and the cache.
                                    isIpLiteral(ip) ->
                                        java.net.InetAddress.getByName(ip)
                                    isIpLiteral(host) ->
                                        java.net.InetAddress.getByName(host)
                                    else -> dnsCache[host] ?: run {
                                        // Prefer an IPv4 address; otherwise
                                        // take the first one returned.
                                        var ipv4: java.net.InetAddress? = null
                                        var any: java.net.InetAddress? = null
                                        try {
                                            // Resolves on the underlying network when one is
                                            // known, and on the default resolver only when no
                                            // tunnel is up. With a tunnel up and no underlying
                                            // network, the list is empty, so the target gets -1.
                                            val candidates =
                                                if (underlyingNetwork != null) {
                                                    underlyingNetwork.getAllByName(host)
                                                } else if (!status) {
                                                    // No tunnel running: resolve on the
                                                    // default network.
                                                    java.net.InetAddress.getAllByName(host)
                                                } else {
                                                    emptyArray()
                                                }
                                            // Keeps the first candidate as a fallback and stops at
                                            // the first IPv4 address.
                                            for (candidate in candidates) {
                                                if (any == null) any = candidate
                                                if (candidate is java.net.Inet4Address) {
                                                    ipv4 = candidate
                                                    break
                                                }
                                            }
                                        } catch (_: Throwable) {
                                            // Retry on the default network only
                                            // when no tunnel is up.
                                            if (!status) {
                                                try {
                                                    for (candidate in
                                                        java.net.InetAddress.getAllByName(
                                                            host,
                                                        )) {
                                                        if (candidate is java.net.Inet4Address) {
                                                            ipv4 = candidate
                                                            break
                                                        }
                                                        if (any == null) any = candidate
                                                    }
                                                } catch (_: Throwable) {
                                                    // No resolvable address.
                                                }
                                            }
                                        }
                                        (ipv4 ?: any)?.also { dnsCache[host] = it }
                                    }
                                }
                            } catch (_: Throwable) {
                                null
                            }
                        // An unresolvable target is marked -1, which becomes null in the returned
                        // map.
                        if (address == null) {
                            results[index] = -1
                            continue
                        }
                        val remainingMs =
                            ((deadlineNs - System.nanoTime()) / 1_000_000L).toInt()
                        // With less than 150 ms left, the worker stops, and this target is left
                        // out of the results.
                        if (remainingMs < 150) return@execute
                        // While a tunnel is up, a socket that is neither
                        // protected nor bound to the underlying network would
                        // go through the tunnel, so the probe fails instead.
                        var socket: java.net.Socket? = null
                        try {
                            // The connect timeout never runs past the shared deadline; for
                            // example, 1800 ms requested with 900 ms left gives 900.
                            val connectTimeout = minOf(timeoutMs, remainingMs)
                            socket = java.net.Socket()
                            socket.setTcpNoDelay(true)
                            // Protecting the socket through the VPN service keeps its traffic out
                            // of the tunnel.
                            val protectedSocket =
                                DalnofenVpnService.protectActiveSocket(socket)
                            // With a tunnel up, a socket that is neither protected nor bindable
                            // would measure the tunnel path, so it is reported as -1 instead.
                            if (status && !protectedSocket &&
                                underlyingNetwork == null
                            ) {
                                results[index] = -1
                                continue
                            }
                            try {
                                underlyingNetwork?.bindSocket(socket)
                            } catch (_: Throwable) {
                                // Binding is best effort.
                            }
                            val connectStartNs = System.nanoTime()
                            socket.connect(
                                java.net.InetSocketAddress(address, port),
                                connectTimeout,
                            )
                            val elapsedMs =
                                ((System.nanoTime() - connectStartNs) / 1_000_000L).toInt()
                            // Sub-millisecond connects are reported as 1, because values of 0 or
                            // below are turned into null later.
                            results[index] = if (elapsedMs < 1) 1 else elapsedMs
                        } catch (_: Throwable) {
                            results[index] = -1
                        } finally {
                            try {
                                socket?.close()
                            } catch (_: Throwable) {
                            }
                        }
                    }
                } finally {
                    done.countDown()
                }
            }
        }
        try {
            // Wait for the workers, capped just past the shared deadline.
            val graceMs =
                (targets.size.toLong() * timeoutMs / workerCount + timeoutMs + 1000L)
                    .coerceAtMost(budgetNs / 1_000_000L + 300L)
            done.await(graceMs, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
        }
        // Workers still connecting are interrupted, and the copy below takes whatever results
        // exist at that moment.
        executor.shutdownNow()
        // -1 markers become null; for example, {0=42, 1=-1} is returned as {0=42, 1=null}.
        return linkedMapOf<Int, Int?>().apply {
            results.forEach { (index, latency) ->
                put(index, if (latency > 0) latency else null)
            }
        }
    }
}
