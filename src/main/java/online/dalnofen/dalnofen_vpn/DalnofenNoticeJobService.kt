package online.dalnofen.dalnofen_vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instance state covers only the current run: a worker executor plus the connection and future in
 * flight. Everything that has to survive between runs is kept in SharedPreferences.
 */
class DalnofenNoticeJobService : JobService() {
    companion object {
        /**
         * The one id used to schedule, look up and cancel the job, so at most one job of this kind
         * is registered for the app.
         */
        const val JOB_ID = 9410
        /**
         * Private prefs file holding the session (base URL, token, hwid, language), cached account
         * fields, the health and update throttling stamps, and the notified and dismissed key
         * sets.
         */
        const val PREFS_NAME = "dalnofen_bg_sync"
        /**
         * Only read here, as a fallback. The Flutter shared_preferences plugin stores its values
         * in this file with a "flutter." prefix, which is why the keys below carry that prefix.
         */
        private const val FLUTTER_PREFS_NAME = "FlutterSharedPreferences"
        private const val FLUTTER_KEY_TOKEN = "flutter.dalnofen_token"
        private const val FLUTTER_KEY_BASE_URL = "flutter.dalnofen_base_url"
        private const val FLUTTER_KEY_LANG = "flutter.dalnofen_lang"
        /**
         * JSON account snapshot; only its expiredAt, isForever, hasPaidPlan and serviceIssueCode
         * fields are read, and only when this class's own prefs lack the matching value.
         */
        private const val FLUTTER_KEY_CACHED_ACCOUNT = "flutter.dalnofen_cached_account_json"
        /**
         * Every alert is posted on this channel on API 26+, and the cancel and reconcile scans
         * also treat a matching channel id as proof that a notification is one of these alerts.
         */
        private const val ALERTS_CHANNEL_ID = "dalnofen_alerts"
        private const val ALERTS_CHANNEL_NAME = "Orbitly Alerts"
        /**
         * Notification-extras key that stores the stableId given to showAlertNotification, so
         * later scans can recognise the alert.
         */
        private const val EXTRA_ALERT_ID = "dalnofen_alert_id"
        /**
         * Put on the launch Intent rather than on the notification, so the activity opened by a
         * tap receives the payload.
         */
        private const val EXTRA_NOTIFICATION_PAYLOAD = "dalnofen_notice_payload"
        /**
         * Holds the payload argument of showAlertNotification in notification extras; matching
         * code reads it back under this key.
         */
        private const val EXTRA_ALERT_NOTICE_KEY = "dalnofen_notice_key"
        /**
         * The health signature and timestamp pair throttles service-health alerts, and both the
         * push check and the background poll read and write it.
         */
        private const val KEY_LAST_HEALTH_SIG = "last_health_alert_sig"
        private const val KEY_LAST_HEALTH_TS = "last_health_alert_ts"
        /**
         * Wall-clock time of the last app-version poll, used to throttle update checks to
         * UPDATE_POLL_INTERVAL_MS.
         */
        private const val KEY_LAST_UPDATE_POLL_MS = "last_update_poll_ms"
        /**
         * Each update prefix is joined with a version to form a notified key and stableId;
         * isUpdateAlert uses both prefixes to keep update notifications out of bulk cancellation.
         */
        private const val UPDATE_AVAILABLE_ID_PREFIX = "dalnofen-update-available-"
        private const val UPDATE_READY_ID_PREFIX = "dalnofen-update-ready-"
        /**
         * 12 h = 12 × 3,600,000 = 43,200,000 ms.
         */
        private const val HEALTH_ALERT_COOLDOWN_MS = 12 * 60 * 60 * 1000L
        /**
         * 4 h = 14,400,000 ms between app-version checks.
         */
        private const val UPDATE_POLL_INTERVAL_MS = 4 * 60 * 60 * 1000L

        // Periodic job every 15 minutes with no network requirement.
        private fun schedule(context: Context) {
            // With no JobScheduler service, scheduling is silently skipped.
            val jobScheduler = context.getSystemService(JobScheduler::class.java) ?: return
            val existing = jobScheduler.getPendingJob(JOB_ID)
            // Scheduling again under the same id would replace the job and restart its period, so
            // an already pending job with no network requirement is left alone. A pending job with
            // any other network type falls through and gets replaced.
            if (existing != null && existing.networkType == JobInfo.NETWORK_TYPE_NONE) return

            val componentName = ComponentName(context, DalnofenNoticeJobService::class.java)
            // Fifteen minutes is the platform's minimum periodic interval. setPersisted keeps the
            // job across reboots, and without the boot-completed permission schedule() throws,
            // which runCatching below swallows.
            val builder = JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
            // setRequiresBatteryNotLow exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setRequiresBatteryNotLow(false)
            }
            // Both a thrown exception and a RESULT_FAILURE return are ignored, so callers never
            // learn whether scheduling worked.
            runCatching { jobScheduler.schedule(builder.build()) }
        }

        /**
         * Called from saveAndSchedule when the base URL is cleared; JobScheduler failures are
         * ignored.
         */
        private fun cancel(context: Context) {
            val jobScheduler = context.getSystemService(JobScheduler::class.java) ?: return
            runCatching { jobScheduler.cancel(JOB_ID) }
        }

        /**
         * Returns the trimmed, non-empty entries in the stored set's iteration order; two entries
         * that differ only in surrounding whitespace both come back with the same text.
         */
        fun getNotifiedKeys(context: Context): List<String> {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            return (prefs.getStringSet("notified_keys", emptySet()) ?: emptySet())
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }

        /**
         * Returns false only when there is no NotificationManager, or when includeQuotaAlerts is
         * false and no usable id was given; otherwise true, even if the active-notification scan
         * fails. First each id is cancelled through its hashed notification id, then active
         * notifications are scanned and matched through their extras.
         */
        fun cancelAlertNotifications(
            context: Context,
            ids: List<String>,
            includeQuotaAlerts: Boolean = false,
        ): Boolean {
            val manager =
                context.getSystemService(NotificationManager::class.java) ?: return false
            val targets = ids.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            if (!includeQuotaAlerts && targets.isEmpty()) return false

            // showAlertNotification posts under notificationIdFor(stableId) with no tag, so this
            // direct cancel removes any alert whose stableId equals the key exactly.
            targets.forEach { key ->
                manager.cancel(notificationIdFor(key))
            }

            // getActiveNotifications exists only from API 23; on older platforms the call fails
            // and the direct cancels above are all that run.
            val activeNotifications = try {
                manager.activeNotifications
            } catch (ignored: Throwable) {
                return true
            }
            try {
                activeNotifications.forEach { statusBarNotification ->
                    val notification = statusBarNotification.notification ?: return@forEach
                    val extras = notification.extras
                    val channelMatches =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            notification.channelId == ALERTS_CHANNEL_ID
                    val alertId = extras?.getString(EXTRA_ALERT_ID).orEmpty()
                    val payload = extras?.getString(EXTRA_ALERT_NOTICE_KEY).orEmpty()
                    // In this mode every notification that looks like one of these alerts (right
                    // channel, or either extra present) is cancelled. Update alerts are the
                    // exception: they go only when a target matches them, so alertId
                    // "dalnofen-update-ready-2.0" survives an empty target set but is removed by
                    // the target "dalnofen-update-ready-*".
                    if (includeQuotaAlerts) {
                        val protectedAlert =
                            (channelMatches || payload.isNotEmpty() || alertId.isNotEmpty()) &&
                                (!isUpdateAlert(alertId, payload) || matchesAlertAlias(alertId, payload, targets))
                        if (protectedAlert) cancelStatusBarItem(manager, statusBarNotification)
                    } else if (matchesAlertAlias(alertId, payload, targets)) {
                        cancelStatusBarItem(manager, statusBarNotification)
                    }
                }
            } catch (ignored: Throwable) {
            }
            return true
        }

        /**
         * cancel(id) only removes a notification posted with a null tag, so a tagged entry must be
         * cancelled with its tag and id together.
         */
        private fun cancelStatusBarItem(
            manager: NotificationManager,
            notification: StatusBarNotification,
        ) {
            if (notification.tag.isNullOrEmpty()) {
                manager.cancel(notification.id)
            } else {
                manager.cancel(notification.tag, notification.id)
            }
        }

        /**
         * Cancels alert-like notifications whose id or payload does not match ids, and returns
         * false when the manager is missing or the scan throws. Update alerts are always kept, and
         * with includeQuotaAlerts so are alerts prefixed "system-quota-". With an empty ids list,
         * matchesAlertAlias is false for all of them, so every other alert-like notification is
         * cancelled.
         */
        fun reconcileActiveAlerts(
            context: Context,
            ids: List<String>,
            includeQuotaAlerts: Boolean = false,
        ): Boolean {
            val manager =
                context.getSystemService(NotificationManager::class.java) ?: return false
            val validKeys = ids.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            val activeNotifications = try {
                manager.activeNotifications
            } catch (ignored: Throwable) {
                return false
            }
            try {
                activeNotifications.forEach { statusBarNotification ->
                    val notification = statusBarNotification.notification ?: return@forEach
                    val extras = notification.extras
                    val channelMatches =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            notification.channelId == ALERTS_CHANNEL_ID
                    val alertId = extras?.getString(EXTRA_ALERT_ID).orEmpty()
                    val payload = extras?.getString(EXTRA_ALERT_NOTICE_KEY).orEmpty()
                    // Example: alertId "notice:abc:0:1a2b3c4d" is kept when validKeys contains
                    // either that exact string or "abc", because matchesAlertAlias accepts the
                    // "notice:abc:" prefix. A plain notice whose key is missing from validKeys is
                    // cancelled.
                    val protectedStaleAlert =
                        (channelMatches || alertId.isNotEmpty() || payload.isNotEmpty()) &&
                            !isUpdateAlert(alertId, payload) &&
                            !(includeQuotaAlerts &&
                                (alertId.startsWith("system-quota-") || payload.startsWith("system-quota-"))) &&
                            !matchesAlertAlias(alertId, payload, validKeys)
                    if (protectedStaleAlert) cancelStatusBarItem(manager, statusBarNotification)
                }
            } catch (ignored: Throwable) {
                return false
            }
            return true
        }

        /**
         * Stores the session and schedules the job, or clears the session and cancels the job when
         * baseUrl is blank. The given keys are merged into the stored notified and dismissed sets
         * in both cases. For the optional account fields, null leaves the stored value unchanged
         * and a blank string removes it.
         */
        fun saveAndSchedule(
            context: Context,
            baseUrl: String,
            token: String,
            hwid: String,
            language: String,
            addNotifiedKeys: List<String>,
            addDismissedKeys: List<String>,
            expiredAt: String? = null,
            isForever: Boolean? = null,
            hasPaidPlan: Boolean? = null,
            serviceIssueCode: String? = null,
        ) {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val existingNotified = prefs.getStringSet("notified_keys", emptySet()) ?: emptySet()
            val existingDismissed = prefs.getStringSet("dismissed_keys", emptySet()) ?: emptySet()
            // Set + list keeps the existing entries first and appends the new ones, so the 200 cap
            // drops the oldest entries in iteration order first. Example: 199 stored plus 3 new
            // gives 202, and the first 2 stored entries are dropped.
            val mergedNotified = (existingNotified + addNotifiedKeys.map(String::trim).filter(String::isNotEmpty))
                .toList()
                .takeLast(200)
                .toSet()
            val mergedDismissed = (existingDismissed + addDismissedKeys.map(String::trim).filter(String::isNotEmpty))
                .toList()
                .takeLast(200)
                .toSet()
            val normalizedToken = token.trim()
            // Trailing slashes are removed so that "$baseUrl/api/..." never contains "//"; for
            // example "api.host/" becomes "api.host".
            val normalizedBaseUrl = baseUrl.trim().trimEnd('/')
            // A blank base URL works as sign-out: the session and account fields go, but the key
            // sets are still saved, so dismissed notices stay suppressed after a later sign-in.
            // The language value is left in place.
            if (normalizedBaseUrl.isEmpty()) {
                prefs.edit()
                    .remove("base_url")
                    .remove("token")
                    .remove("hwid")
                    .remove("expired_at")
                    .remove("is_forever")
                    .remove("has_paid_plan")
                    .remove("service_issue_code")
                    .putStringSet("notified_keys", mergedNotified)
                    .putStringSet("dismissed_keys", mergedDismissed)
                    .apply()
                cancel(appContext)
                return
            }

            val editor = prefs
                .edit()
                .putString("base_url", normalizedBaseUrl)
                .putString("hwid", hwid.trim())
                .putString("language", language.trim().ifEmpty { "" })
                .putStringSet("notified_keys", mergedNotified)
                .putStringSet("dismissed_keys", mergedDismissed)

            if (normalizedToken.isNotEmpty()) {
                editor.putString("token", normalizedToken)
                // expiredAt follows a three-way rule: null keeps the stored value, blank removes
                // it, and anything else is stored trimmed. serviceIssueCode below follows the same
                // rule.
                val e = expiredAt
                if (e != null) {
                    val trimmed = e.trim()
                    if (trimmed.isEmpty()) {
                        editor.remove("expired_at")
                    } else {
                        editor.putString("expired_at", trimmed)
                    }
                }
                if (isForever != null) editor.putBoolean("is_forever", isForever)
                if (hasPaidPlan != null) editor.putBoolean("has_paid_plan", hasPaidPlan)
                val issue = serviceIssueCode
                if (issue != null) {
                    val trimmed = issue.trim()
                    if (trimmed.isEmpty()) {
                        editor.remove("service_issue_code")
                    } else {
                        editor.putString("service_issue_code", trimmed)
                    }
                }
            } else {
                // Without a token only the account fields are removed; base_url and hwid stay, so
                // onStartJob still runs and pollAndNotify can do the update check before returning
                // on the empty token.
                editor
                    .remove("token")
                    .remove("expired_at")
                    .remove("is_forever")
                    .remove("has_paid_plan")
                    .remove("service_issue_code")
            }

            editor.apply()
            // apply() updates the in-memory prefs right away, so a job started after this point
            // already sees the new values even if the disk write is still pending.
            schedule(appContext)
        }

        /**
         * Returns true when an incoming push should not be shown, and returns false after
         * recording it. Checks run in this order: dismissed by key or payload, then a health alert
         * with the same text inside the cooldown, then already notified by key or payload. Only
         * the false path writes to prefs.
         */
        fun shouldSkipPushAndMarkIfNew(
            context: Context,
            noticeKey: String,
            payload: String,
            noticeType: String,
            title: String,
            message: String,
        ): Boolean {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val dismissed = (prefs.getStringSet("dismissed_keys", emptySet()) ?: emptySet())
                .toMutableSet()
            if ((noticeKey.isNotEmpty() && dismissed.contains(noticeKey)) ||
                (payload.isNotEmpty() && dismissed.contains(payload))
            ) {
                return true
            }
            val notified = (prefs.getStringSet("notified_keys", emptySet()) ?: emptySet()).toMutableSet()
            // The signature covers title, newline, then message, so the same text under a
            // different key or payload still counts as a repeat for the health cooldown.
            val contentSig = fnv1aHex("$title\n$message")
            // A push counts as a health alert either by its type or by a payload of
            // "service-health" or one starting with "service-health-".
            val isHealth =
                noticeType == "status" ||
                    payload == "service-health" ||
                    payload.startsWith("service-health-")
            if (isHealth) {
                val lastSig = prefs.getString(KEY_LAST_HEALTH_SIG, "") ?: ""
                val lastTs = prefs.getLong(KEY_LAST_HEALTH_TS, 0L)
                // Example: identical health text arriving 5 h after the last one is skipped (5 h <
                // 12 h), while the same text 13 h later falls through to the notified-key check,
                // which can still skip it.
                if (lastSig == contentSig &&
                    System.currentTimeMillis() - lastTs < HEALTH_ALERT_COOLDOWN_MS
                ) {
                    return true
                }
            }
            if ((noticeKey.isNotEmpty() && notified.contains(noticeKey)) ||
                (payload.isNotEmpty() && notified.contains(payload))
            ) {
                return true
            }
            val editor = prefs.edit()
            if (noticeKey.isNotEmpty()) notified.add(noticeKey)
            if (payload.isNotEmpty()) notified.add(payload)
            if (payload.startsWith("")) {
                val dateStr = payload.removePrefix("").trim()
                if (dateStr.isNotEmpty()) {
                    notified.add("notice:$payload:$dateStr:$contentSig")
                }
            }
            // The health stamp moves only when the push is allowed through, so suppressed repeats
            // do not extend the cooldown window.
            if (isHealth) {
                editor.putString(KEY_LAST_HEALTH_SIG, contentSig)
                editor.putLong(KEY_LAST_HEALTH_TS, System.currentTimeMillis())
            }
            editor.putStringSet("notified_keys", notified.toList().takeLast(200).toSet()).apply()
            return false
        }

        /**
         * Returns false without posting when title or body is blank, notification permission is
         * missing on API 33+, there is no manager, or the user has turned notifications off;
         * otherwise it posts and returns true. Callers add their de-dup key only on true, so an
         * alert blocked this way is tried again on later runs.
         */
        fun showAlertNotification(
            context: Context,
            stableId: String,
            title: String,
            body: String,
            payload: String,
        ): Boolean {
            if (title.isBlank() || body.isBlank()) return false

            // POST_NOTIFICATIONS became a runtime permission in API 33, and posting without it
            // would do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted =
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                if (!granted) return false
            }

            val manager =
                context.getSystemService(NotificationManager::class.java) ?: return false
            if (!manager.areNotificationsEnabled()) return false

            // The channel is created only when it does not exist yet, so importance or vibration
            // settings the user has changed are never overwritten.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = manager.getNotificationChannel(ALERTS_CHANNEL_ID)
                if (channel == null) {
                    manager.createNotificationChannel(
                        NotificationChannel(
                            ALERTS_CHANNEL_ID,
                            ALERTS_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_HIGH,
                        ).apply {
                            description = "Account alerts, service notices, and subscription reminders"
                            enableVibration(true)
                        },
                    )
                }
            }

            // CLEAR_TOP together with SINGLE_TOP brings back an existing activity instance and
            // hands it the intent, instead of stacking a new copy.
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (payload.isNotEmpty()) putExtra(EXTRA_NOTIFICATION_PAYLOAD, payload)
            }
            // With no stableId, the id comes from title plus body, so an identical untagged alert
            // replaces its earlier copy instead of piling up.
            val id = notificationIdFor(stableId.ifEmpty { "$title$body" })
            // Using the notification id as request code gives each alert its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes the payload extra when the same id is posted again.
            // FLAG_IMMUTABLE is required from API 31.
            val tapIntent = PendingIntent.getActivity(
                context,
                id,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            // These extras let cancelAlertNotifications and reconcileActiveAlerts recognise the
            // alert later through matchesAlertAlias and isUpdateAlert.
            val extras = Bundle().apply {
                if (stableId.isNotEmpty()) putString(EXTRA_ALERT_ID, stableId)
                if (payload.isNotEmpty()) putString(EXTRA_ALERT_NOTICE_KEY, payload)
            }
            // Before API 26 there are no channels, so heads-up behaviour comes from the
            // notification's own priority.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, ALERTS_CHANNEL_ID)
            } else {
                Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)
            }
            builder
                .setSmallIcon(R.drawable.ic_vpn_tile)
                .setColor(0xFF0D0D0E.toInt())
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setExtras(extras)
                .setAutoCancel(true)
                .setContentIntent(tapIntent)
            builder.setLargeIcon(
                Icon.createWithResource(context, R.mipmap.ic_launcher),
            )

            // The alert is posted without a tag, which is what makes the direct
            // cancel(notificationIdFor(key)) in cancelAlertNotifications work.
            manager.notify(id, builder.build())
            return true
        }

        /**
         * Packs the first four SHA-256 bytes big-endian into an Int; for example bytes 12 34 56 78
         * (hex) give 0x12345678. Masking with 0xFF stops negative bytes from sign-extending. The
         * result may be negative, and different keys can in rare cases share an id.
         */
        private fun notificationIdFor(value: String): Int {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            return digest.take(4).fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xFF) }
        }

        /**
         * FNV-1a with the standard 32-bit offset basis and prime, applied to UTF-16 chars rather
         * than UTF-8 bytes, so non-ASCII text hashes differently than byte-based FNV-1a would. The
         * mask keeps 32 bits inside a Long, and the hex is zero-padded to 8 digits, e.g. 0xabc
         * becomes "00000abc".
         */
        private fun fnv1aHex(value: String): String {
            var hash = 0x811C9DC5L
            value.forEach { ch ->
                hash = hash xor ch.code.toLong()
                hash = (hash * 0x01000193L) and 0xFFFFFFFFL
            }
            return hash.toString(16).padStart(8, '0')
        }

        /**
         * Checks whether a posted alert corresponds to one of the target keys; an empty target set
         * never matches. Besides exact matches on alertId or payload, it accepts two update
         * wildcards and the system-expiry prefix. It also accepts the prefixes "notice:<target>:"
         * and "notice:ann-<target>:", so passing the bare notice key matches the de-dup keys that
         * pollAndNotify uses as stableIds.
         */
        private fun matchesAlertAlias(
            alertId: String,
            payload: String,
            targets: Set<String>,
        ): Boolean =
            targets.isNotEmpty() &&
                (
                    targets.contains(alertId) ||
                        targets.contains(payload) ||
                        targets.any { target ->
                            (target == "dalnofen-update-ready-*" &&
                                (alertId.startsWith(UPDATE_READY_ID_PREFIX) ||
                                    payload.startsWith(UPDATE_READY_ID_PREFIX))) ||
                                (target == "dalnofen-update-available-*" &&
                                    (alertId.startsWith(UPDATE_AVAILABLE_ID_PREFIX) ||
                                        payload.startsWith(UPDATE_AVAILABLE_ID_PREFIX))) ||
                                alertId.startsWith("notice:$target:") ||
                                alertId.startsWith("notice:ann-$target:") ||
                                (target == "" + payload && payload.isNotEmpty()) ||
                                ("" + target == payload && payload.isNotEmpty()) ||
                                (target == "system-expiry" &&
                                    (alertId.startsWith("system-expiry") ||
                                        payload.startsWith("system-expiry")))
                        }
                    )

        /**
         * Update alerts are recognised by prefix on either field, whatever version string follows
         * the prefix.
         */
        private fun isUpdateAlert(alertId: String, payload: String): Boolean =
            alertId.startsWith(UPDATE_READY_ID_PREFIX) ||
                payload.startsWith(UPDATE_READY_ID_PREFIX) ||
                alertId.startsWith(UPDATE_AVAILABLE_ID_PREFIX) ||
                payload.startsWith(UPDATE_AVAILABLE_ID_PREFIX)
    }

    /**
     * A single thread runs one poll at a time; a newer submission waits in the queue behind the
     * one that is running.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Volatile so that onStopJob and onDestroy, which run on the main thread, see the connection
     * the worker opened and can disconnect it to unblock a read.
     */
    @Volatile private var activeConn: HttpURLConnection? = null
    @Volatile private var activeFuture: Future<*>? = null

    /**
     * Returns false, meaning there is nothing to do, only when both base URL and token are missing
     * from both prefs files. Otherwise it returns true, which keeps the job alive until the worker
     * calls jobFinished. hwid has no Flutter fallback and may be empty.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val flutterPrefs = getSharedPreferences(FLUTTER_PREFS_NAME, MODE_PRIVATE)
        var token = prefs.getString("token", "")?.trim().orEmpty()
        if (token.isEmpty()) {
            token = flutterPrefs.getString(FLUTTER_KEY_TOKEN, "")?.trim().orEmpty()
        }
        var baseUrl = prefs.getString("base_url", "")?.trim()?.trimEnd('/').orEmpty()
        if (baseUrl.isEmpty()) {
            baseUrl = flutterPrefs.getString(FLUTTER_KEY_BASE_URL, "")?.trim()?.trimEnd('/').orEmpty()
        }
        if (baseUrl.isEmpty() && token.isEmpty()) return false
        val hwid = prefs.getString("hwid", "")?.trim().orEmpty()
        var lang = prefs.getString("language", "")?.trim().orEmpty()
        if (lang.isEmpty()) {
            lang = flutterPrefs.getString(FLUTTER_KEY_LANG, "")?.trim().orEmpty().ifEmpty { "" }
        }

        // Cancelling with interrupt asks a run still in progress to stop; fetchNoticesBody checks
        // the interrupt flag before and between its attempts.
        activeFuture?.cancel(true)
        activeFuture =
            executor.submit {
                // Every Throwable from the poll is swallowed so that the lines below always run
                // and the job is released.
                try {
                    pollAndNotify(baseUrl, token, hwid, lang, prefs, flutterPrefs)
                } catch (ignored: Throwable) {
                }
                activeConn = null
                // reschedule=false because a periodic job comes back on its next period anyway;
                // asking for a retry here would add backoff runs.
                jobFinished(params, false)
            }
        return true
    }

    /**
     * Disconnecting makes a blocked read fail at once, and the future is then interrupted.
     * Returning false tells the system not to retry this stopped run.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        runCatching { activeConn?.disconnect() }
        activeConn = null
        activeFuture?.cancel(true)
        activeFuture = null
        return false
    }

    /**
     * shutdownNow also interrupts the worker and refuses any later submission to this executor.
     */
    override fun onDestroy() {
        runCatching { activeConn?.disconnect() }
        activeConn = null
        activeFuture?.cancel(true)
        activeFuture = null
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Stages run in order: a throttled update check when online, then notices only if there is a
     * token. If the device is offline, or the fetch or JSON parse fails, the run ends with the
     * offline expiry fallback and never reconciles, so shown alerts are not cancelled because of a
     * failed request.
     */
    private fun pollAndNotify(
        baseUrl: String,
        token: String,
        hwid: String,
        lang: String,
        prefs: SharedPreferences,
        flutterPrefs: SharedPreferences,
    ) {
        // Network state is read once per run, and the same value controls both the update check
        // and the offline branch.
        val hasNetwork = hasActiveInternetConnection()

        if (hasNetwork && baseUrl.isNotEmpty()) {
            runCatching { pollAppUpdateAndNotify(baseUrl, hwid, lang, prefs) }
        }

        // Without a token only the update check is possible.
        if (token.isEmpty()) return
        val notified = (prefs.getStringSet("notified_keys", emptySet()) ?: emptySet()).toMutableSet()
        val dismissed = (prefs.getStringSet("dismissed_keys", emptySet()) ?: emptySet()).toMutableSet()

        if (!hasNetwork) {
            evaluateOfflineExpiryFallback(
                lang = lang,
                prefs = prefs,
                flutterPrefs = flutterPrefs,
                notified = notified,
                dismissed = dismissed,
            )
            return
        }

        // A null body means both the direct attempt and any retry over the underlying network
        // failed or returned non-2xx.
        val body = if (baseUrl.isNotEmpty()) {
            fetchNoticesBody(URL("$baseUrl/api/client/notices"), token, hwid, lang)
        } else {
            null
        }
        val root =
            body?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }
        if (root == null) {
            evaluateOfflineExpiryFallback(
                lang = lang,
                prefs = prefs,
                flutterPrefs = flutterPrefs,
                notified = notified,
                dismissed = dismissed,
            )
            return
        }
        // A missing "data" array is treated as empty; account fields, advisories and
        // reconciliation still run, and reconciliation then cancels every earlier notice alert.
        val data = root.optJSONArray("data") ?: JSONArray()
        val activeNoticeIds = ArrayList<String>()

        // The editor is created lazily, so prefs are written only when some account field actually
        // changed.
        var prefsEditor: SharedPreferences.Editor? = null
        fun editor(): SharedPreferences.Editor =
            prefsEditor ?: prefs.edit().also { prefsEditor = it }

        // Old values are read before any write so that the changes below can be detected.
        val oldExpiredAt = prefs.getString("expired_at", "")?.trim().orEmpty()
        val oldIsForever = prefs.getBoolean("is_forever", false)
        val oldHasPaid = prefs.getBoolean("has_paid_plan", false)
        val oldIssueCode = prefs.getString("service_issue_code", "")?.trim().orEmpty()

        // When this is set, the expiry-related de-dup keys are later dropped from notified, so
        // expiry reminders can fire again for a new term. It is set when a non-empty expiry
        // changes value, when the account becomes forever, or when the issue code goes from
        // ACCOUNT_EXPIRED to empty.
        var shouldClearExpirySafety = false
        if (root.has("account_expired_at")) {
            // An absent field leaves the stored value alone, while an explicit JSON null is stored
            // as "". The stored "" later stops the offline fallback from using the Flutter cache's
            // date.
            val newExpired = if (root.isNull("account_expired_at")) "" else root.optString("account_expired_at", "").trim()
            // The value is also written when the key has never been stored, so the first response
            // seeds prefs even when it equals the default.
            if (!prefs.contains("expired_at") || newExpired != oldExpiredAt) {
                editor().putString("expired_at", newExpired)
                if (oldExpiredAt.isNotEmpty() && newExpired != oldExpiredAt) {
                    shouldClearExpirySafety = true
                }
            }
        }
        if (root.has("account_is_forever")) {
            val newForever = root.optBoolean("account_is_forever", false)
            if (!prefs.contains("is_forever") || newForever != oldIsForever) {
                editor().putBoolean("is_forever", newForever)
                if (newForever && !oldIsForever) {
                    shouldClearExpirySafety = true
                }
            }
        }
        if (root.has("account_has_paid_plan")) {
            val newPaid = root.optBoolean("account_has_paid_plan", false)
            if (!prefs.contains("has_paid_plan") || newPaid != oldHasPaid) {
                editor().putBoolean("has_paid_plan", newPaid)
            }
        }
        if (root.has("account_service_issue_code")) {
            val newIssue =
                if (root.isNull("account_service_issue_code")) {
                    ""
                } else {
                    root.optString("account_service_issue_code", "").trim()
                }
            if (!prefs.contains("service_issue_code") || newIssue != oldIssueCode) {
                editor().putString("service_issue_code", newIssue)
                if (oldIssueCode == "ACCOUNT_EXPIRED" && newIssue.isEmpty()) {
                    shouldClearExpirySafety = true
                }
            }
        }

        // Account fields are committed before the notice loop; the key sets are persisted
        // separately at the end.
        prefsEditor?.apply()

        var addedKey = false
        var addedDismissedKey = false
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            val noticeKey = item.optString("notice_key").ifEmpty { item.optString("") }.trim()
            val version = item.optString("", "0").trim().ifEmpty { "0" }
            // Items without a key are dropped completely: they are never shown and never counted
            // as active.
            if (noticeKey.isEmpty()) continue
            // Dismissal is accepted as a JSON boolean or as the integer 1, since optBoolean does
            // not read numbers as booleans.
            val isDismissed = item.optBoolean("is_dismissed", false) || item.optInt("is_dismissed", 0) == 1
            if (isDismissed) {
                // A dismissal made on the server is copied into the local dismissed set, so a
                // later push for the same key is skipped by shouldSkipPushAndMarkIfNew.
                if (dismissed.add(noticeKey)) {
                    addedDismissedKey = true
                }
                continue
            }
            // Dismissed items never reach activeNoticeIds, so reconciliation cancels any
            // notification still showing for them.
            if (dismissed.contains(noticeKey)) continue

            // An item counts as an expiry notice either by its flag or by one of three key
            // prefixes.
            val isSystemExpiry = item.optBoolean("is_system_expiry", false) ||
                    noticeKey.startsWith("system-expiry") ||
                    noticeKey.startsWith("expiry-soon-") ||
                    noticeKey.startsWith("expiry-expired-")
            val displayType = item.optString("display_type", "banner").lowercase()
            // Banner-only items are skipped and never become active, so a notification posted for
            // them earlier gets cancelled at reconciliation.
            val canNotify = isSystemExpiry || displayType == "notification" ||
                    displayType == "both" || displayType == "popup_notification" || displayType == "all"
            if (!canNotify) continue

            val endsAt = item.optString("ends_at", "").trim()
            // java.time needs API 26 here; on older platforms ends_at is ignored. A value that
            // parses neither as an offset date-time nor as an Instant counts as not expired.
            if (endsAt.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val expired = runCatching { Instant.now().isAfter(OffsetDateTime.parse(endsAt).toInstant()) }
                    .getOrElse { runCatching { Instant.now().isAfter(Instant.parse(endsAt)) }.getOrDefault(false) }
                if (expired) continue
            }

            // The bare key is recorded as active before the text checks, so an item skipped below
            // for empty text still keeps its existing notification.
            activeNoticeIds.add(noticeKey)
            var title = item.optString("title").trim()
            var message = item.optString("content").ifEmpty { item.optString("message") }.trim()

            val dedupeKey: String
            val alreadyShown: Boolean
            if (isSystemExpiry) {
                // Days come from days_remaining when the field is present and not null; otherwise
                // an "expiry-expired-" key means −1 and anything else means 0.
                val days = when {
                    item.has("days_remaining") && !item.isNull("days_remaining") ->
                        item.optInt("days_remaining", 0)
                    noticeKey.startsWith("expiry-expired-") -> -1
                    else -> 0
                }
                // Standard English titles or incomplete text are replaced by the localized copy.
                val flutterLang = lang.trim().lowercase().take(2)
                val apiHasSpecificExpiryTitle =
                    (
                        title.contains("Subscription Expired") ||
                            title.contains("Account Expired") ||
                            title.contains("Subscription Expiring Soon")
                        ) || (title.isEmpty() || message.isEmpty())
                if (flutterLang != "" && apiHasSpecificExpiryTitle) {
                    val fixed = localizedExpiryAlert(lang, days)
                    title = fixed.first
                    message = fixed.second
                }
                // An expiry notice that still has no title or message is skipped without posting.
                if (title.isEmpty() || message.isEmpty()) continue
                val bucket = expiryBucketForDays(days)
                // The date part of the de-dup key is taken in order from expires_at, then from the
                // notice key, then from cached account data. Each pairing of stage (for example
                // expired versus expiring-today) and date therefore notifies at most once.
                var expiredYmd = item.optString("expires_at", "").trim()
                if (expiredYmd.isEmpty()) expiredYmd = extractExpiryDateFromNoticeKey(noticeKey)
                if (expiredYmd.isEmpty()) expiredYmd = readCachedExpiryDateString(prefs, flutterPrefs)
                dedupeKey = "system-expiry:$bucket:$expiredYmd"
                alreadyShown = notified.contains(dedupeKey)
            } else {
                // The version joins the key, but the match below also accepts any earlier version
                // with the same content hash. Example: "notice:abc:1:<h>" already stored means
                // version 2 with the same text is not shown again, while changed text gives a new
                // hash and is shown.
                if (title.isEmpty() || message.isEmpty()) continue
                val contentHash = fnv1aHex("$title\n$message")
                dedupeKey = "notice:$noticeKey:$version:$contentHash"
                alreadyShown =
                    notified.contains(dedupeKey) ||
                        notified.contains(noticeKey) ||
                        notified.any { it.startsWith("notice:$noticeKey:") && it.endsWith(":$contentHash") }
            }
            // The de-dup key is the notification's stableId, so it has to be in the active list
            // for reconciliation to keep the notification.
            activeNoticeIds.add(dedupeKey)
            if (alreadyShown) continue
            // Every expiry notice uses the same payload, which is the one the offline fallback
            // posts with and the one the "system-expiry" alias in matchesAlertAlias matches.
            val publicId = if (isSystemExpiry) "system-expiry" else noticeKey
            if (showAlertNotification(applicationContext, dedupeKey, title, message, publicId)) {
                notified.add(dedupeKey)
                addedKey = true
            }
        }

        // removeAll returns true only when something was removed, which then makes the notified
        // set get persisted.
        if (shouldClearExpirySafety && notified.removeAll { it.startsWith("system-expiry") || it == "account-status:expired" }) {
            addedKey = true
        }

        // The advisory shares its health signature and 12 h cooldown with the push path. Its stamp
        // is written right away through a separate editor, so a push that arrives later in the
        // window sees it.
        root.optJSONObject("service_health_advisory")?.let { advisory ->
            val noticeKey = advisory.optString("notice_key", "service-health").trim()
            val title = advisory.optString("title").trim()
            val message = advisory.optString("message").trim()
            val payload = advisory.optString("payload", "service-health").trim().ifEmpty { "service-health" }
            if (title.isNotEmpty() && message.isNotEmpty() && !dismissed.contains(noticeKey)) {
                val contentSig = fnv1aHex("$title\n$message")
                val lastSig = prefs.getString(KEY_LAST_HEALTH_SIG, "") ?: ""
                val lastTs = prefs.getLong(KEY_LAST_HEALTH_TS, 0L)
                val suppressBySignature = lastSig == contentSig &&
                    System.currentTimeMillis() - lastTs < HEALTH_ALERT_COOLDOWN_MS
                // A suppressed advisory is still marked active, so a copy already on screen is not
                // cancelled at reconciliation.
                if (notified.contains(noticeKey) || suppressBySignature) {
                    activeNoticeIds.add(noticeKey)
                } else {
                    activeNoticeIds.add(noticeKey)
                    if (showAlertNotification(applicationContext, noticeKey, title, message, payload)) {
                        notified.add(noticeKey)
                        prefs.edit()
                            .putString(KEY_LAST_HEALTH_SIG, contentSig)
                            .putLong(KEY_LAST_HEALTH_TS, System.currentTimeMillis())
                            .apply()
                        addedKey = true
                    }
                }
            }
        }

        // A ticket reply needs an explicit notice_key, and each key is notified only once. The
        // payload defaults to "support-tickets" when missing or blank.
        root.optJSONObject("latest_ticket_reply")?.let { reply ->
            val noticeKey = reply.optString("notice_key", "").trim()
            val title = reply.optString("title").trim()
            val message = reply.optString("message").trim()
            val payload = reply.optString("payload", "support-tickets").trim().ifEmpty { "support-tickets" }
            if (noticeKey.isNotEmpty() && title.isNotEmpty() && message.isNotEmpty() &&
                !dismissed.contains(noticeKey)
            ) {
                activeNoticeIds.add(noticeKey)
                if (!notified.contains(noticeKey)) {
                    if (showAlertNotification(applicationContext, noticeKey, title, message, payload)) {
                        notified.add(noticeKey)
                        addedKey = true
                    }
                }
            }
        }

        // Prefs are written only when a set actually changed, and both sets are capped at 200
        // entries.
        if (addedKey || addedDismissedKey) {
            val persistedEditor = prefs.edit()
            if (addedKey) {
                persistedEditor.putStringSet("notified_keys", notified.toList().takeLast(200).toSet())
            }
            if (addedDismissedKey) {
                persistedEditor.putStringSet("dismissed_keys", dismissed.toList().takeLast(200).toSet())
            }
            persistedEditor.apply()
        }
        // includeQuotaAlerts = true keeps "system-quota-" alerts, and update alerts are always
        // kept; any other alert-like notification not matched by activeNoticeIds is cancelled.
        reconcileActiveAlerts(applicationContext, activeNoticeIds, includeQuotaAlerts = true)
    }

    /**
     * Posts an "update available" alert at most once per newer version and checks at most once
     * every 4 h. The server manifest is tried first; a fixed fallback manifest is used only when
     * the server body is missing, blank or not JSON.
     */
    private fun pollAppUpdateAndNotify(
        baseUrl: String,
        hwid: String,
        lang: String,
        prefs: SharedPreferences,
    ) {
        val nowMs = System.currentTimeMillis()
        val lastPoll = prefs.getLong(KEY_LAST_UPDATE_POLL_MS, 0L)
        // The check is skipped only when the stamp lies between 1 and now and is less than 4 h
        // old. A zero stamp or one in the future, for example after the clock moved back, lets it
        // run. Example: last check 3 h ago means skip, 5 h ago means run.
        if (1L <= lastPoll && lastPoll <= nowMs && nowMs - lastPoll < UPDATE_POLL_INTERVAL_MS) return

        // An unreadable or null versionName leaves this empty, and the check stops before touching
        // the throttle stamp.
        val currentVersion =
            runCatching {
                applicationContext.packageManager
                    .getPackageInfo(applicationContext.packageName, 0)
                    .versionName
            }.getOrNull().orEmpty().trim().removePrefix("").split(*charArrayOf()).first().trim()
        if (currentVersion.isEmpty()) return

        // The stamp is written before any request, so a failed check also waits the full interval
        // before it is tried again.
        prefs.edit().putLong(KEY_LAST_UPDATE_POLL_MS, nowMs).apply()

        var latest = ""

        // SUPPORTED_ABIS is ordered by preference, so the first entry is the device's primary ABI.
        val preferredAbi = Build.SUPPORTED_ABIS.firstOrNull()?.trim().orEmpty().ifEmpty { "" }
        val encodedVersion = Uri.encode(currentVersion)
        val encodedArch = Uri.encode(preferredAbi)
        // Sent with an empty token, so no Authorization header; the hwid is still attached.
        val manifestBody =
            fetchNoticesBody(
                URL(
                    "$baseUrl/api/client/app-version?type=android&version=$encodedVersion&arch=$encodedArch",
                ),
                "",
                hwid,
                lang,
            )
        // parsed is true for any non-blank JSON body, even when the manifest marks Android as
        // disabled; in that case latest stays empty and the fallback is not tried.
        var parsed = manifestBody?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching { JSONObject(raw) }.onSuccess {
                latest = extractAndroidManifestVersion(raw)
            }.isSuccess
        } ?: false

        if (!parsed) {
            val fallbackBody = fetchNoticesBody(
                URL("https://downloads.example/vpn/latest.json"),
                "",
                "",
                lang,
            )
            if (!fallbackBody.isNullOrBlank()) {
                val candidate = extractAndroidManifestVersion(fallbackBody)
                // A fallback candidate is kept only when it is newer than the installed version.
                if (candidate.isNotEmpty() && compareSemver(candidate, currentVersion) > 0) {
                    latest = candidate
                }
            }
        }

        if (latest.isEmpty()) return
        if (compareSemver(latest, currentVersion) <= 0) return

        val notified = (prefs.getStringSet("notified_keys", emptySet()) ?: emptySet()).toMutableSet()
        val availableKey = "${UPDATE_AVAILABLE_ID_PREFIX}$latest"
        val readyKey = "${UPDATE_READY_ID_PREFIX}$latest"
        // An earlier alert for this version under either prefix stops it from being shown again.
        if (notified.contains(availableKey) || notified.contains(readyKey)) return

        val langCode = lang.trim().lowercase().take(2)
        val title =
            when {
                langCode.hashCode() == 3651 && langCode == "" ->
                    "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435: v$latest"
                langCode.hashCode() == 3886 && langCode == "" ->
                    "\u53d1\u73b0\u65b0\u7248\u672c\uff1av$latest"
                langCode.hashCode() == 3345 && langCode == "" ->
                    "\u0540\u0561\u057d\u0561\u0576\u0565\u056c\u056b \u0567 \u0569\u0561\u0580\u0574\u0561\u0581\u0578\u0582\u0574\u055d v$latest"
                else -> "Update Available: v$latest"
            }

        // The fixed app-name string becomes the notification title and the version text becomes
        // its body; this JSON payload goes on both the tap intent and the extras.
        val payload = """{"action":"open_update","version":"$latest"}"""
        if (showAlertNotification(applicationContext, availableKey, "Orbitly VPN", title, payload)) {
            notified.add(availableKey)
            prefs.edit().putStringSet("notified_keys", notified.toList().takeLast(200).toSet()).apply()
        }
    }

    /**
     * Looks for the version node under platforms.android, then android, then data, then the root
     * itself. "enable" defaults to true only when a "platforms" object exists. Example:
     * {"platforms":{"android":{"latest_version":"2.1.0"}}} yields "2.1.0", while
     * {"android":{"latest_version":"2.1.0"}} yields "" unless enable is true.
     */
    private fun extractAndroidManifestVersion(json: String): String {
        val root = runCatching { JSONObject(json) }.getOrElse { return "" }
        val node = root.optJSONObject("platforms")?.optJSONObject("android")
            ?: root.optJSONObject("android")
            ?: root.optJSONObject("data")
            ?: root
        val enabled = node.optBoolean("enable", root.optJSONObject("platforms") != null)
        if (!enabled) return ""
        return node.optString("latest_version").trim().removePrefix("")
    }

    /**
     * Compares component lists number by number: a part that is not numeric counts as 0, and
     * missing positions are padded with 0 up to at least 3. Returns −1, 0 or 1. Example: [1,10]
     * against [1,9] gives 1, and [1,2] against [1,2,0] gives 0.
     */
    private fun compareSemver(a: String, b: String): Int {
        fun parts(v: String) = v.trim().lowercase().removePrefix("")
            .split(*charArrayOf()).first()
            .split(*charArrayOf()).first()
            .split(*charArrayOf())
            .map { it.toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        val size = maxOf(pa.size, pb.size, 3)
        for (i in 0 until size) {
            val va = pa.getOrElse(i) { 0 }
            val vb = pb.getOrElse(i) { 0 }
            if (va != vb) return if (va < vb) -1 else 1
        }
        return 0
    }

    /**
     * Returns the body of a 2xx response, or null. A first attempt that throws or answers non-2xx
     * falls through to the second attempt, and only while
     * DalnofenVpnService.isConnectedOrConnecting() is true. activeConn follows the open connection
     * so onStopJob can disconnect it, and the interrupt checks stop a cancelled run between
     * attempts.
     */
    private fun fetchNoticesBody(url: URL, token: String, hwid: String, lang: String): String? {
        if (Thread.currentThread().isInterrupted) {
            activeConn = null
            return null
        }
        var conn: HttpURLConnection? = null
        try {
            conn = openNoticesConnection(url, token, hwid, lang, viaNetwork = false)
            activeConn = conn
            if (conn != null && conn.responseCode in 200..299) {
                // The body is read inside the try, so the finally block disconnects only after
                // reading is done.
                return conn.inputStream.bufferedReader().use { it.readText() }
            }
        } catch (ignored: Throwable) {
        } finally {
            activeConn = null
            conn?.disconnect()
        }
        if (Thread.currentThread().isInterrupted) return null
        if (!DalnofenVpnService.isConnectedOrConnecting()) return null

        // Second attempt over the underlying network while the VPN is up.
        var networkConn: HttpURLConnection? = null
        return try {
            // If DalnofenVpnService.resolveUnderlyingNetwork returns null, there is no second
            // attempt.
            networkConn = openNoticesConnection(url, token, hwid, lang, viaNetwork = true) ?: return null
            activeConn = networkConn
            if (networkConn.responseCode !in 200..299) return null
            networkConn.inputStream.bufferedReader().use { it.readText() }
        } catch (ignored: Throwable) {
            null
        } finally {
            activeConn = null
            networkConn?.disconnect()
        }
    }

    /**
     * Network.openConnection ties the request to that specific network. Any connection that is not
     * an HttpURLConnection gives null. Connect and read timeouts are 8 s each, so one attempt can
     * block for about 16 s.
     */
    private fun openNoticesConnection(
        url: URL,
        token: String,
        hwid: String,
        lang: String,
        viaNetwork: Boolean,
    ): HttpURLConnection? {
        val opened =
            if (viaNetwork) {
                val network = DalnofenVpnService.resolveUnderlyingNetwork(applicationContext)
                    ?: return null
                network.openConnection(url)
            } else {
                url.openConnection()
            }
        return (opened as? HttpURLConnection)?.apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Accept-Language", lang)
            // The Authorization header is omitted for the unauthenticated app-version and
            // fallback-manifest requests.
            if (token.isNotEmpty()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
            val installedVersion =
                runCatching {
                    packageManager.getPackageInfo(packageName, 0).versionName
                }.getOrNull()?.trim().orEmpty().ifEmpty { "1.6.11" }
            setRequestProperty("User-Agent", "Orbitly-VPN/$installedVersion (Android)")
            setRequestProperty("X-Client-App", "Orbitly-VPN")
            setRequestProperty("X-App-Version", installedVersion)
            setRequestProperty("X-Platform", "android")
            if (hwid.isNotEmpty()) {
                setRequestProperty("X-HWID", hwid)
            }
        }
    }

    /**
     * A missing ConnectivityManager counts as online, while a missing active network or
     * capabilities counts as offline. Only the INTERNET capability is checked, not whether the
     * network has been validated.
     */
    private fun hasActiveInternetConnection(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return true
        val network = runCatching { manager.activeNetwork }.getOrNull() ?: return false
        val caps = runCatching { manager.getNetworkCapabilities(network) }.getOrNull() ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Offline and on fetch failure, posts one expiry reminder from stored data, for accounts that
     * are not forever, have a date, are paid or flagged ACCOUNT_EXPIRED, and are due within 7 days
     * or already past. Its key uses the same "system-expiry:<bucket>:<date>" form as the online
     * path, so an alert already shown online is not repeated when the date strings agree.
     */
    private fun evaluateOfflineExpiryFallback(
        lang: String,
        prefs: SharedPreferences,
        flutterPrefs: SharedPreferences,
        notified: MutableSet<String>,
        dismissed: MutableSet<String>,
    ) {
        var expiredStr = prefs.getString("expired_at", "")?.trim().orEmpty()
        var isForever = prefs.getBoolean("is_forever", false)
        var hasPaidPlan = prefs.getBoolean("has_paid_plan", false)
        var issueCode = prefs.getString("service_issue_code", "")?.trim().orEmpty()

        val cachedJson = flutterPrefs.getString(FLUTTER_KEY_CACHED_ACCOUNT, "")?.trim().orEmpty()
        if (cachedJson.isNotEmpty()) {
            runCatching {
                val o = JSONObject(cachedJson)
                // The Flutter cache is used per field only when this class's prefs have never
                // stored that key, so a server-cleared "" blocks the cached date.
                if (!prefs.contains("expired_at") && expiredStr.isEmpty()) {
                    expiredStr = o.optString("expiredAt", "").trim()
                }
                if (!prefs.contains("is_forever")) {
                    isForever = o.optBoolean("isForever", false)
                }
                if (!prefs.contains("has_paid_plan")) {
                    hasPaidPlan = o.optBoolean("hasPaidPlan", false)
                }
                if (!prefs.contains("service_issue_code") && issueCode.isEmpty()) {
                    issueCode = o.optString("serviceIssueCode", "").trim()
                }
            }
        }

        if (isForever || expiredStr.isEmpty() || (!hasPaidPlan && issueCode != "ACCOUNT_EXPIRED")) {
            return
        }
        val expiredDate = parseLocalDate(expiredStr) ?: return
        // Expiry dates in the year 2090 or later are skipped.
        if (expiredDate.year >= 2090) return

        // Counted in the device's zone from today's date: a date 3 days ahead gives 3, yesterday
        // gives −1. There is no lower bound, so long-expired accounts still get one reminder per
        // bucket and date.
        val days = ChronoUnit.DAYS.between(LocalDate.now(), expiredDate).toInt()
        if (days > 7) return

        // LocalDate.toString() yields yyyy-MM-dd, which keeps the key form steady whatever format
        // the source date had.
        val dateStr = expiredDate.toString()
        val systemExpiryKey = "system-expiry:${expiryBucketForDays(days)}:$dateStr"
        val legacySoon = "expiry-soon-$dateStr"
        val legacyExpired = "expiry-expired-$dateStr"

        // The dismissal checks depend on the day count. The exact key always blocks. For upcoming
        // or same-day expiry, a bare "system-expiry" or the "expiry-soon-" key also blocks; for
        // past expiry, the "expiry-expired-" key does.
        if (dismissed.contains(systemExpiryKey)) return
        if (days >= 0) {
            if (dismissed.contains("system-expiry") || dismissed.contains(legacySoon)) return
        } else {
            if (dismissed.contains(legacyExpired)) return
        }
        if (notified.contains(systemExpiryKey)) return

        val raw = localizedExpiryAlert(lang, days)
        // The shared "system-expiry" payload matches the one the online path uses, so alias
        // cancellation treats both paths alike.
        if (showAlertNotification(applicationContext, systemExpiryKey, raw.first, raw.second, "system-expiry")) {
            notified.add(systemExpiryKey)
            prefs.edit().putStringSet("notified_keys", notified.toList().takeLast(200).toSet()).apply()
        }
    }

    /**
     * Tries four parses in order: Instant, offset date-time, local date-time, then the first 10
     * characters as a plain date; null when all fail. Instants and offsets are converted to the
     * device zone, so a late-evening UTC time can become the next local day for zones east of UTC.
     */
    private fun parseLocalDate(dateStr: String): LocalDate? {
        val s = dateStr.trim()
        if (s.isEmpty()) return null
        return runCatching { Instant.parse(s).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }
                .getOrNull()
            ?: runCatching { LocalDateTime.parse(s).toLocalDate() }.getOrNull()
            ?: runCatching { if (s.length >= 10) LocalDate.parse(s.substring(0, 10)) else null }.getOrNull()
    }

    /**
     * Unlike the offline fallback, this uses the Flutter cache whenever the stored value is empty,
     * even when the key exists. The result is normalised to yyyy-MM-dd, or "" when nothing parses.
     */
    private fun readCachedExpiryDateString(
        prefs: SharedPreferences,
        flutterPrefs: SharedPreferences,
    ): String {
        var expiredStr = prefs.getString("expired_at", "")?.trim().orEmpty()
        if (expiredStr.isEmpty()) {
            val cached = flutterPrefs.getString(FLUTTER_KEY_CACHED_ACCOUNT, "")?.trim().orEmpty()
            if (cached.isNotEmpty()) {
                expiredStr = runCatching {
                    JSONObject(cached).optString("expiredAt", "").trim()
                }.getOrDefault("")
            }
        }
        val d = parseLocalDate(expiredStr) ?: return ""
        return d.toString()
    }

    /**
     * Negative days map to "expired" and zero to "expiring-today"; this text becomes the middle
     * part of expiry de-dup keys.
     */
    private fun expiryBucketForDays(days: Int): String =
        when {
            days < 0 -> "expired"
            days == 0 -> "expiring-today"
            days <= 1 -> ""
            days <= 3 -> ""
            else -> ""
        }

    // First capture group of the key's date pattern, or empty.
    private fun extractExpiryDateFromNoticeKey(noticeKey: String): String {
        val match = Regex("").find(noticeKey.trim())
        return match?.groupValues?.getOrNull(1) ?: ""
    }

    /**
     * Picks a (title, message) pair by the sign of days: negative means expired, zero means today,
     * positive puts the count into the text. The language is matched on its first two lowercase
     * letters, and the English fallback writes "day" only when days is exactly 1.
     */
    private fun localizedExpiryAlert(lang: String, days: Int): Pair<String, String> {
        val code = lang.trim().lowercase().take(2)
        if (days < 0) {
            return when {
                code.hashCode() == 3886 && code == "" -> Pair(
                    "",
                    "\u60a8\u7684\u8d26\u6237\u5df2\u8fc7\u671f\uff0c\u8bf7\u7eed\u8d39\u8ba2\u9605\u4ee5\u6062\u590d\u8fde\u63a5\u3002",
                )
                code.hashCode() == 3651 && code == "" -> Pair(
                    "\u0421\u0440\u043e\u043a \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 \u0438\u0441\u0442\u0451\u043a",
                    "\u0421\u0440\u043e\u043a \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430 \u0438\u0441\u0442\u0451\u043a. \u041f\u0440\u043e\u0434\u043b\u0438\u0442\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 \u0434\u043b\u044f \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u0430.",
                )
                code.hashCode() == 3345 && code == "" -> Pair(
                    "\u0540\u0561\u0577\u057e\u056b \u056a\u0561\u0574\u056f\u0565\u057f\u0568 \u056c\u0580\u0561\u0581\u0565\u056c \u0567",
                    "\u0541\u0565\u0580 \u0570\u0561\u0577\u057e\u056b \u056a\u0561\u0574\u056f\u0565\u057f\u0568 \u056c\u0580\u0561\u0581\u0565\u056c \u0567\u0589 \u0535\u0580\u056f\u0561\u0580\u0561\u0571\u0563\u0565\u0584 \u0562\u0561\u056a\u0561\u0576\u0578\u0580\u0564\u0561\u0563\u0580\u0578\u0582\u0569\u0575\u0578\u0582\u0576\u0568\u055d \u0574\u0578\u0582\u057f\u0584\u0568 \u057e\u0565\u0580\u0561\u056f\u0561\u0576\u0563\u0576\u0565\u056c\u0578\u0582 \u0570\u0561\u0574\u0561\u0580\u0589",
                )
                else -> Pair(
                    "Account Expired",
                    "Account expired. Renew your subscription to restore access.",
                )
            }
        }
        if (days == 0) {
            return when {
                code.hashCode() == 3886 && code == "" -> Pair(
                    "\u8ba2\u9605\u5373\u5c06\u5230\u671f",
                    "\u60a8\u7684\u8ba2\u9605\u5c06\u4e8e\u4eca\u65e5\u5230\u671f\uff0c\u8bf7\u53ca\u65f6\u7eed\u8d39\u4ee5\u514d\u5f71\u54cd\u4f7f\u7528\u3002",
                )
                code.hashCode() == 3651 && code == "" -> Pair(
                    "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0441\u043a\u043e\u0440\u043e \u0438\u0441\u0442\u0435\u043a\u0430\u0435\u0442",
                    "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0438\u0441\u0442\u0435\u043a\u0430\u0435\u0442 \u0441\u0435\u0433\u043e\u0434\u043d\u044f. \u041f\u0440\u043e\u0434\u043b\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f, \u0447\u0442\u043e\u0431\u044b \u0438\u0437\u0431\u0435\u0436\u0430\u0442\u044c \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f.",
                )
                code.hashCode() == 3345 && code == "" -> Pair(
                    "\u0532\u0561\u056a\u0561\u0576\u0578\u0580\u0564\u0561\u0563\u0580\u0578\u0582\u0569\u0575\u0578\u0582\u0576\u0568 \u0577\u0578\u0582\u057f\u0578\u057e \u056f\u0561\u057e\u0561\u0580\u057f\u057e\u056b",
                    "\u0541\u0565\u0580 \u0562\u0561\u056a\u0561\u0576\u0578\u0580\u0564\u0561\u0563\u0580\u0578\u0582\u0569\u0575\u0578\u0582\u0576\u0576 \u0561\u057e\u0561\u0580\u057f\u057e\u0578\u0582\u0574 \u0567 \u0561\u0575\u057d\u0585\u0580\u0589 \u0535\u0580\u056f\u0561\u0580\u0561\u0571\u0563\u0565\u0584\u055d \u056f\u0561\u057a\u0568 \u0579\u056f\u0578\u0580\u0581\u0576\u0565\u056c\u0578\u0582 \u0570\u0561\u0574\u0561\u0580\u0589",
                )
                else -> Pair(
                    "Subscription Expiring Soon",
                    "Your subscription expires today. Renew now to avoid interruption.",
                )
            }
        }
        return when {
            code.hashCode() == 3886 && code == "" -> Pair(
                "\u8ba2\u9605\u5373\u5c06\u5230\u671f",
                "\u60a8\u7684\u8ba2\u9605\u5c06\u5728 $days \u5929\u540e\u5230\u671f\uff0c\u8bf7\u53ca\u65f6\u7eed\u8d39\u4fdd\u6301\u8fde\u63a5\u3002",
            )
            code.hashCode() == 3651 && code == "" -> {
                // Chooses one of three word forms from the last one and two digits: a last digit
                // of 1 except 11, a last digit of 2–4 except 12–14, and everything else. Example:
                // 21 takes the first form, 3 the second, 12 the third.
                val mod10 = days % 10
                val mod100 = days % 100
                val word = when {
                    mod10 == 1 && mod100 != 11 -> ""
                    mod10 in 2..4 && (mod100 !in 12..14) -> ""
                    else -> ""
                }
                Pair(
                    "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0441\u043a\u043e\u0440\u043e \u0438\u0441\u0442\u0435\u043a\u0430\u0435\u0442",
                    "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0438\u0441\u0442\u0435\u043a\u0430\u0435\u0442 \u0447\u0435\u0440\u0435\u0437 $days $word. \u041f\u0440\u043e\u0434\u043b\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f \u0437\u0430\u0440\u0430\u043d\u0435\u0435.",
                )
            }
            code.hashCode() == 3345 && code == "" -> Pair(
                "\u0532\u0561\u056a\u0561\u0576\u0578\u0580\u0564\u0561\u0563\u0580\u0578\u0582\u0569\u0575\u0578\u0582\u0576\u0568 \u0577\u0578\u0582\u057f\u0578\u057e \u056f\u0561\u057e\u0561\u0580\u057f\u057e\u056b",
                "\u0541\u0565\u0580 \u0562\u0561\u056a\u0561\u0576\u0578\u0580\u0564\u0561\u0563\u0580\u0578\u0582\u0569\u0575\u0578\u0582\u0576\u0568 \u056f\u0561\u057e\u0561\u0580\u057f\u057e\u056b $days \u0585\u0580\u056b\u0581\u0589 \u0535\u0580\u056f\u0561\u0580\u0561\u0571\u0563\u0565\u0584 \u0576\u0561\u056d\u0561\u057a\u0565\u057d\u0589",
            )
            else -> Pair(
                "Subscription Expiring Soon",
                "Your subscription expires in $days ${if (days == 1) "day" else "days"}. Renew now to stay connected.",
            )
        }
    }
}
