/*
 * Checks a downloaded APK of this same app and installs it through the platform package installer,
 * reporting progress and outcomes to one registered listener. inspectApkArchive reads the
 * archive's package name, version, signers and native ABIs. installApkUpdate uses that result to
 * reject mismatched or older builds and to ask for the unknown-sources permission, then hands the
 * file to a background thread that streams it into a PackageInstaller session and commits it. The
 * installer's answer comes back as a broadcast passed to handleInstallStatusBroadcast, which shows
 * the confirmation screen, posts a notification or maps the failure to a status string. Volatile
 * shared fields (current activity, session id, pending APK path, in-flight flag) link these steps,
 * and listener payloads are delivered on the main thread.
 */
package online.dalnofen.dalnofen_vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.zip.ZipFile

/**
 * Process-wide singleton, so every field below is shared by all callers and by the installer
 * broadcast. The host keeps it informed through updateActivity, setActivityResumed and
 * setStatusListener.
 */
object ApkUpdateHelper {
    /**
     * Main-looper handler used to deliver listener payloads and to register or unregister the
     * session callback on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so queued session writes and commits run one after another and never on
     * the main thread.
     */
    private val installExecutor = Executors.newSingleThreadExecutor()

    /**
     * Held weakly so this singleton does not keep a finished activity in memory; it may read back
     * as null at any time.
     */
    @Volatile
    private var activeActivityRef: WeakReference<Activity>? = null

    /**
     * Only one listener is kept; setting a new one replaces the old, and while it is null
     * emitStatus drops every event.
     */
    @Volatile
    private var statusListener: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Session created by the latest commit. Progress and finish callbacks for any other id are
     * ignored, and terminal broadcasts reset it only when their id matches.
     */
    @Volatile
    private var activeSessionId: Int = -1

    /**
     * Absolute path of the APK last passed to an install attempt. It is used to delete the file
     * after success or a stale-build failure and for the view-intent fallback; nothing here clears
     * it.
     */
    @Volatile
    private var pendingApkPath: String = ""

    /**
     * Version label of the pending install, used when the status broadcast carries no "targetVer"
     * extra.
     */
    @Volatile
    private var pendingExpectedVersion: String = ""

    /**
     * Set when a commit is queued. It is cleared on every terminal status, on commit errors and
     * when the confirmation falls back to a notification, but stays set while a confirmation
     * screen was started directly.
     */
    @Volatile
    private var installInFlight: Boolean = false

    /**
     * Start time of the in-flight install, used for the 30-second window in installApkUpdate.
     */
    @Volatile
    private var installStartedAtMs: Long = 0L

    /**
     * The confirmation intent is started from the stored activity only while this is true.
     */
    @Volatile
    private var isActivityResumed: Boolean = false

    /**
     * Callback registered for the current session; unregisterSessionCallback nulls it before
     * removal, so a callback is removed at most once.
     */
    @Volatile
    private var activeSessionCallback: PackageInstaller.SessionCallback? = null

    /**
     * Same value as the initial activeSessionId, meaning no session is tracked.
     */
    private const val INVALID_SESSION_ID = -1

    /**
     * Action set on the status intent handed to session.commit, targeted at this package's
     * UpdateInstallResultReceiver.
     */
    const val ACTION_INSTALL_STATUS =
        "online.dalnofen.dalnofen_vpn.action.APK_INSTALL_STATUS"

    /**
     * Passing null drops the stored activity, so later confirmations go through a notification or
     * a new-task launch.
     */
    fun updateActivity(activity: Activity?) {
        activeActivityRef = activity?.let { WeakReference(it) }
    }

    fun setActivityResumed(isActivityResumed: Boolean) {
        this.isActivityResumed = isActivityResumed
    }

    fun setStatusListener(statusListener: ((Map<String, Any?>) -> Unit)?) {
        this.statusListener = statusListener
    }

    /**
     * Returns a result map instead of throwing. Every map echoes expectedVersion and
     * expectedBuildNumber as the installed values, so those come from the caller, not from the
     * device. Early failures return only "valid" = false with an "error" text.
     */
    fun inspectApkArchive(
        context: Context,
        apkPath: String,
        expectedVersion: String,
        expectedBuildNumber: Long
    ): Map<String, Any?> {
        if (apkPath.isBlank()) {
            return mapOf(
                "valid" to false,
                "error" to "Missing APK path.",
                "installedVersionName" to expectedVersion,
                "installedVersionCode" to expectedBuildNumber,
            )
        }

        val apkFile = File(apkPath)
        // A zero-length file is treated the same as a missing one.
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            return mapOf(
                "valid" to false,
                "error" to "Downloaded APK file does not exist.",
                "installedVersionName" to expectedVersion,
                "installedVersionCode" to expectedBuildNumber,
            )
        }

        val currentPackage = context.packageName
        try {
            val absoluteApkPath = apkFile.absolutePath
            // A null parse result ends the inspection with an error map; a parse that succeeds
            // without signers still continues.
            val info = readArchivePackageInfoWithSigning(context, absoluteApkPath)
                ?: return mapOf(
                    "valid" to false,
                    "error" to "Unable to parse APK package metadata.",
                    "installedVersionName" to expectedVersion,
                    "installedVersionCode" to expectedBuildNumber,
                )
            val apkPackage = info.packageName?.trim().orEmpty()
            val apkVersionName = info.versionName?.trim().orEmpty()
            // On Android P and later the long version code is used; older releases only expose the
            // int code.
            val apkVersionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

            // First of each pair is the current signer digests, second is current plus history. A
            // null installed package info yields empty lists, which makes the signature check
            // pass.
            val installedSigning = extractSigningCertMeta(readInstalledPackageInfoWithSigning(context))
            // Example: installed signer A, APK currently signed by B with history [A, B]; the
            // APK's second list contains A, so matchesSignature is true.
            val apkSigning = extractSigningCertMeta(info)
            val (apkAbis, matchesAbi) = inspectApkNativeAbis(apkFile)

            // Without a known installed signer the check passes; otherwise one installed signer must be in the APK's lineage.
            val matchesSignature =
                installedSigning.first.isEmpty() ||
                    (apkSigning.second.isNotEmpty() &&
                        installedSigning.first.any { apkSigning.second.contains(it) })
            // "valid" only checks that metadata is present; package, ABI and signature matches are
            // reported in their own keys and judged by the caller.
            val valid =
                apkPackage.isNotEmpty() &&
                    apkVersionName.isNotEmpty() &&
                    apkVersionCode > 0L
            val matchesPackage = apkPackage == currentPackage
            // Only the first digest of each list is reported, or an empty string when there is
            // none.
            val apkSignerSha = apkSigning.first.firstOrNull().orEmpty()
            val installedSignerSha = installedSigning.first.firstOrNull().orEmpty()

            return mapOf(
                "valid" to valid,
                "packageName" to apkPackage,
                "matchesPackage" to matchesPackage,
                "matchesAbi" to matchesAbi,
                "abis" to apkAbis,
                "matchesSignature" to matchesSignature,
                "apkSignerSha256" to apkSignerSha,
                "installedSignerSha256" to installedSignerSha,
                "versionName" to apkVersionName,
                "versionCode" to apkVersionCode,
                "installedVersionName" to expectedVersion,
                "installedVersionCode" to expectedBuildNumber,
            )
        } catch (error: Throwable) {
            // Any throwable from parsing or zip reading becomes an invalid result, using the
            // error's message when it has one.
            return mapOf(
                "valid" to false,
                "error" to (error.message ?: "Failed inspecting APK archive."),
                "installedVersionName" to expectedVersion,
                "installedVersionCode" to expectedBuildNumber,
            )
        }
    }

    /**
     * Runs the checks in order: file presence, metadata and package, ABI, version code, imported
     * version, signature, install permission. Each stale_apk rejection deletes the file; the
     * signature and permission exits keep it. "launched" means only that a commit was queued or is
     * already running, and the real outcome arrives later through the listener.
     */
    fun installApkUpdate(
        activity: Activity,
        apkPath: String,
        importedVersion: String = "",
        expectedVersion: String,
        expectedBuildNumber: Long
    ): Map<String, Any?> {
        // Repeated here so a missing file reports "failed" rather than a stale_apk result built
        // from an error map.
        if (apkPath.isBlank()) {
            return mapOf("status" to "failed", "message" to "Missing APK path.")
        }

        val apkFile = File(apkPath)
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            return mapOf("status" to "failed", "message" to "Downloaded APK file does not exist.")
        }

        val inspection =
            inspectApkArchive(activity, apkFile.absolutePath, expectedVersion, expectedBuildNumber)
        // Comparing with true makes an absent or non-boolean value count as false, which covers
        // the error maps from inspection.
        val isValidPackage = inspection["valid"] == true
        val matchesPackage = inspection["matchesPackage"] == true
        val apkVersionName = inspection["versionName"] as? String ?: ""
        val apkVersionCode = (inspection["versionCode"] as? Number)?.toLong() ?: 0L
        val installedVersionName = inspection["installedVersionName"] as? String ?: ""
        val installedVersionCode = (inspection["installedVersionCode"] as? Number)?.toLong() ?: 0L

        if (!isValidPackage || !matchesPackage) {
            runCatching { apkFile.delete() }
            return mapOf(
                "status" to "stale_apk",
                "message" to "Downloaded APK package metadata is invalid or does not match Dalnofen VPN.",
            )
        }

        // Compared with false, so only a definite ABI mismatch rejects the file; an unreadable zip
        // reports a match.
        if (inspection["matchesAbi"] == false) {
            val deviceArch = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
            val apkAbis = (inspection["abis"] as? List<*>)?.joinToString(", ").orEmpty()
            runCatching { apkFile.delete() }
            return mapOf(
                "status" to "stale_apk",
                "message" to "Downloaded APK ($apkAbis) does not match this device ($deviceArch). Tap Retry Update to download the universal APK.",
            )
        }

        // Example: APK code 41 with installed code 42 is rejected; an equal code passes this check
        // and is handled by the next ones.
        if (apkVersionCode < installedVersionCode) {
            runCatching { apkFile.delete() }
            return mapOf(
                "status" to "stale_apk",
                "message" to "Update mirror served an older build (v$apkVersionName #$apkVersionCode < installed v$installedVersionName #$installedVersionCode).",
            )
        }

        // Applies only when the caller names the version it meant to import; the APK's version
        // name must not be below it according to compareSemver.
        if (importedVersion.isNotBlank() && compareSemver(apkVersionName, importedVersion) < 0) {
            runCatching { apkFile.delete() }
            return mapOf(
                "status" to "stale_apk",
                "message" to "Update mirror served outdated APK v$apkVersionName instead of v$importedVersion.",
            )
        }

        // Catches a mirror that serves the installed build again: the imported version is newer
        // than the installed name, but the build number did not grow.
        if (
            importedVersion.isNotBlank() &&
            compareSemver(importedVersion, installedVersionName) > 0 &&
            apkVersionCode <= installedVersionCode
        ) {
            runCatching { apkFile.delete() }
            return mapOf(
                "status" to "stale_apk",
                "message" to "Update mirror served the same build (v$apkVersionName #$apkVersionCode) instead of v$importedVersion.",
            )
        }

        // The file is kept here, and the user is told to uninstall first instead of starting an
        // install that the installer would reject for its signer.
        if (inspection["matchesSignature"] == false) {
            val versionLabel = apkVersionName.ifEmpty { importedVersion }
            return mapOf(
                "status" to "signature_mismatch",
                "message" to "This update (v$versionLabel) uses a newer signing key than your installed preview build. Uninstall Dalnofen VPN once, then install v$versionLabel from dalnofen.link.",
            )
        }

        val packageUri: Uri = Uri.parse("package:${activity.packageName}")
        // On Android O and later, installing needs the per-app unknown-sources permission. The
        // settings screen is opened and "needs_permission" is returned, so the caller must call
        // this method again after the user allows it.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            return try {
                val permissionIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    packageUri
                ).apply {
                    // New-task flag so the settings screen can start from whatever context the
                    // activity currently has.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(permissionIntent)
                mapOf(
                    "status" to "needs_permission",
                    "message" to "Allow 'Install unknown apps' for Dalnofen VPN, then tap Install APK.",
                )
            } catch (error: Throwable) {
                mapOf(
                    "status" to "failed",
                    "message" to (error.message ?: "Unable to request install permission."),
                )
            }
        }

        // Stores the calling activity so the confirmation intent from the installer can be started
        // in the foreground.
        activeActivityRef = WeakReference(activity)
        val appContext = activity.applicationContext
        val versionLabel = apkVersionName.ifEmpty { importedVersion }
        // Pending path and label are set before the commit is queued, because the broadcast
        // handler and the fallback paths read them.
        pendingApkPath = apkFile.absolutePath
        pendingExpectedVersion = versionLabel

        // Example: calls at 0 s and 10 s queue one commit, and the second still returns
        // "launched"; a call at 35 s queues another commit even if the first never reported back.
        val now = System.currentTimeMillis()
        // An install started less than 30 seconds ago is treated as still running.
        if (!installInFlight || now - installStartedAtMs >= 30_000L) {
            installInFlight = true
            installStartedAtMs = now
            // The application context is passed to the worker so it does not depend on the
            // activity staying alive.
            installExecutor.execute {
                commitWithPackageInstaller(appContext, apkFile, versionLabel)
            }
        }

        return mapOf("status" to "launched")
    }

    /**
     * Handles the installer's result broadcast. A missing status extra is read as a generic
     * failure, and every branch except the direct confirmation launch clears installInFlight.
     */
    fun handleInstallStatusBroadcast(context: Context, intent: Intent) {
        val status =
            intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
            )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.trim().orEmpty()
        // Uses the version label put on the status intent at commit time, then the pending label
        // if that is blank.
        val targetVer = intent.getStringExtra("targetVer")?.trim().orEmpty()
            .ifEmpty { pendingExpectedVersion }
        // Session id taken from the installer's own extra; terminal branches compare it with
        // activeSessionId so a late broadcast from an older session does not reset a newer one.
        val sessionId =
            intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID,
                PackageInstaller.SessionInfo.INVALID_ID
            )

        when (status) {
            // The installer needs the user to confirm; the confirmation screen arrives as a nested
            // intent, read with the typed getter on Android 13 and later.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmIntent: Intent? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    }

                if (confirmIntent == null) {
                    installInFlight = false
                    emitStatus("failed", "Package installer confirmation intent missing.")
                    return
                }

                // Started directly only from a resumed, unfinished, undestroyed activity;
                // otherwise a notification is posted so the prompt is not launched from the
                // background.
                val activity = activeActivityRef?.get()?.takeIf {
                    isActivityResumed &&
                        !it.isFinishing &&
                        !it.isDestroyed
                }

                try {
                    // installInFlight stays set in this path, so repeat calls within 30 seconds do
                    // not queue a second commit while the prompt is showing.
                    if (activity != null) {
                        activity.startActivity(confirmIntent)
                    } else {
                        installInFlight = false
                        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        postInstallConfirmNotification(context, confirmIntent, targetVer, sessionId)
                        emitStatus(
                            "pending_user_action",
                            "Tap the notification or Restart & Install to confirm the Android update prompt.",
                        )
                    }
                } catch (error: Throwable) {
                    // If starting the prompt throws, the pending APK is offered to the view-intent
                    // installer; when that also fails, a notification is posted and a failure is
                    // reported.
                    installInFlight = false
                    val apkFile = File(pendingApkPath)
                    if (apkFile.exists() && launchLegacyViewInstaller(context, apkFile)) {
                        emitStatus("pending_user_action")
                    } else {
                        postInstallConfirmNotification(context, confirmIntent, targetVer, sessionId)
                        emitStatus(
                            "failed",
                            error.message ?: "Unable to present Android install confirmation.",
                        )
                    }
                }
            }
            // Success clears the session state and deletes the installed APK file before reporting
            // "installed".
            PackageInstaller.STATUS_SUCCESS -> {
                installInFlight = false
                if (sessionId == activeSessionId) {
                    activeSessionId = INVALID_SESSION_ID
                }
                // Terminal results remove the progress callback, because onFinished may not have
                // run for this session.
                unregisterSessionCallback(context.packageManager)
                if (pendingApkPath.isNotEmpty()) {
                    runCatching { File(pendingApkPath).delete() }
                }
                emitStatus(
                    "installed",
                    "Updated to v${targetVer.ifEmpty { "latest" }}.",
                )
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                installInFlight = false
                if (sessionId == activeSessionId) {
                    activeSessionId = INVALID_SESSION_ID
                }
                unregisterSessionCallback(context.packageManager)
                emitStatus("cancelled", "Installation was cancelled.")
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                installInFlight = false
                if (sessionId == activeSessionId) {
                    activeSessionId = INVALID_SESSION_ID
                }
                unregisterSessionCallback(context.packageManager)
                emitStatus(
                    "failed",
                    "Not enough free device storage to install this update.",
                )
            }
            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                installInFlight = false
                if (sessionId == activeSessionId) {
                    activeSessionId = INVALID_SESSION_ID
                }
                unregisterSessionCallback(context.packageManager)
                emitStatus(
                    "failed",
                    "Installation blocked by Samsung Auto Blocker or Google Play Protect. Check Settings -> Security and privacy -> Auto Blocker.",
                )
            }
            else -> {
                // Covers every other status code, such as conflict, incompatible and generic
                // failure, after the same session cleanup.
                installInFlight = false
                if (sessionId == activeSessionId) {
                    activeSessionId = INVALID_SESSION_ID
                }
                unregisterSessionCallback(context.packageManager)
                when (status) {
                    // A conflict status is reported as a signer mismatch, and the APK is kept for
                    // a later manual install.
                    PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                        emitStatus(
                            "signature_mismatch",
                            "This update (v$targetVer) cannot replace the installed app due to a signing conflict (Google Play vs Direct APK, or a clone in Dual Apps / Second Space / Secure Folder). Uninstall Dalnofen VPN once, then install v$targetVer.",
                        )
                    }
                    // The installer's message text separates a version downgrade from other
                    // incompatibility; both cases delete the pending APK so a retry downloads a
                    // new one.
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                        val normalized = message.lowercase()
                        if (normalized.contains("downgrade") ||
                            normalized.contains("version_code")
                        ) {
                            deletePendingApkSafely()
                            emitStatus(
                                "stale_apk",
                                "Update mirror served an older build than the installed app. Tap Retry Update to fetch v$targetVer.",
                            )
                        } else {
                            val deviceArch = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
                            deletePendingApkSafely()
                            emitStatus(
                                "stale_apk",
                                "This APK build is incompatible with this device ($deviceArch / Android ${Build.VERSION.RELEASE}). Tap Retry Update to download the universal APK.",
                            )
                        }
                    }
                    else -> {
                        // Generic failures are classified by the installer's status message.
                        val normalized = message.lowercase()
                        // Branches are tested in order and the first match wins; for example, a
                        // message containing both "conflict" and "downgrade" is reported as
                        // signature_mismatch.
                        when {
                            normalized.contains("update_incompatible") ||
                                normalized.contains("inconsistent_certificates") ||
                                normalized.contains("signatures") ||
                                normalized.contains("conflict") -> {
                                emitStatus(
                                    "signature_mismatch",
                                    "This update (v$targetVer) uses a different signing key than your currently installed build (for example Google Play vs Direct APK, or Dual Apps / Second Space / Secure Folder). Uninstall Dalnofen VPN once, then install v$targetVer.",
                                )
                            }
                            normalized.contains("downgrade") || normalized.contains("version_code") -> {
                                deletePendingApkSafely()
                                emitStatus(
                                    "stale_apk",
                                    "Update mirror served an older build than your installed version. Tap Retry Update to fetch v$targetVer.",
                                )
                            }
                            normalized.contains("no_matching_abis") || normalized.contains("") -> {
                                val deviceArch = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
                                deletePendingApkSafely()
                                emitStatus(
                                    "stale_apk",
                                    "This APK architecture does not match your device ($deviceArch). Tap Retry Update to download the universal APK.",
                                )
                            }
                            normalized.contains("insufficient_storage") ||
                                normalized.contains("no space") -> {
                                emitStatus(
                                    "failed",
                                    "Not enough free device storage to install this update.",
                                )
                            }
                            normalized.contains("blocked") ||
                                normalized.contains("auto blocker") ||
                                normalized.contains("verification") ||
                                normalized.contains("verify") -> {
                                emitStatus(
                                    "failed",
                                    "Installation blocked by Android security verification (Samsung Auto Blocker or Google Play Protect). Temporarily allow the update or install manually from dalnofen.link.",
                                )
                            }
                            else -> {
                                emitStatus(
                                    "failed",
                                    message.ifEmpty { "Android package installer failed to complete installation." },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Abandons this app's leftover installer sessions, except keepSessionId and sessions that are
     * active or committed. The outer runCatching skips cleanup if listing fails, and the inner one
     * keeps one failed abandon from stopping the rest.
     */
    private fun abandonStaleSessions(installer: PackageInstaller, keepSessionId: Int = -1) {
        val now = System.currentTimeMillis()
        // 5 minutes, i.e. 300000 ms, used only by the pre-Android-12 heuristic below.
        val staleAgeMs = 5 * 60 * 1000L
        runCatching {
            installer.mySessions.forEach { session ->
                if (session.sessionId == keepSessionId) return@forEach
                // Sessions that are committed (or nearly fully staged and recent) are left alone.
                val committedOrBlocked =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        session.isCommitted
                    } else {
                        // Before Android 12 there is no committed flag, so a nearly fully staged
                        // recent session is spared. Example: progress 0.995 created 2 minutes ago
                        // is kept; the same session created 6 minutes ago is abandoned.
                        session.progress >= 0.99f && (now - session.createdMillis) < staleAgeMs
                    }
                if (!session.isActive && !committedOrBlocked) {
                    runCatching { installer.abandonSession(session.sessionId) }
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun readArchivePackageInfoWithSigning(context: Context, path: String): PackageInfo? {
        val pm = context.packageManager
        val full =
            runCatching {
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                        pm.getPackageArchiveInfo(
                            path,
                            PackageManager.PackageInfoFlags.of(
                                PackageManager.GET_SIGNING_CERTIFICATES.toLong()
                            )
                        )
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                        pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)
                    else ->
                        pm.getPackageArchiveInfo(path, 64)
                }
            }.getOrNull()
        // Accepted only when signer digests can be extracted; a parse without signing data falls
        // through to the next query.
        if (full != null && extractSigningCertMeta(full).second.isNotEmpty()) {
            return full
        }

        val legacy =
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(64L))
                } else {
                    pm.getPackageArchiveInfo(path, 64)
                }
            }.getOrNull()
        if (legacy != null) return legacy
        if (full != null) return full
        // Last resort with no flags; the signer lists will be empty, so the signature check then
        // depends only on the installed side.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(0L))
            } else {
                pm.getPackageArchiveInfo(path, 0)
            }
        }.getOrNull()
    }

    @Suppress("DEPRECATION")
    private fun readInstalledPackageInfoWithSigning(context: Context): PackageInfo? {
        val pm = context.packageManager
        val packageName = context.packageName
        return runCatching {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    pm.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(
                            PackageManager.GET_SIGNING_CERTIFICATES.toLong()
                        )
                    )
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                    pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                else -> pm.getPackageInfo(packageName, 64)
            }
        }.getOrNull() ?: runCatching {
            pm.getPackageInfo(packageName, 64)
        }.getOrNull()
    }

    /**
     * Returns (current signer digests, current plus historical digests) with duplicates removed in
     * first-seen order. On Android P and later it reads signingInfo; otherwise, or when that
     * yields nothing, the signatures array fills both lists.
     */
    private fun extractSigningCertMeta(info: PackageInfo?): Pair<List<String>, List<String>> {
        if (info == null) return emptyList<String>() to emptyList()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            val signing = info.signingInfo
            if (signing != null) {
                val currentSigners = sha256Signatures(signing.apkContentsSigners)
                var lineageSigners = sha256Signatures(signing.signingCertificateHistory)
                val merged = (currentSigners + lineageSigners).toSet().toList()
                if (currentSigners.isNotEmpty() || merged.isNotEmpty()) {
                    return currentSigners to merged
                }
            }
        }
        @Suppress("DEPRECATION")
        val legacySigners = sha256Signatures(info.signatures)
        return legacySigners to legacySigners
    }

    /**
     * Collects the ABI directory names under "lib/" in the archive and reports whether the device
     * supports any of them. An APK with no native libraries, or one that cannot be opened as a
     * zip, counts as a match with an empty list.
     */
    private fun inspectApkNativeAbis(apkFile: File): Pair<List<String>, Boolean> {
        return try {
            val apkAbis = mutableSetOf<String>()
            ZipFile(apkFile).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val entryName = entry.name
                    if (!entryName.startsWith("lib/") || !entryName.endsWith("")) continue
                    // Example: "lib/arm64-v8a/libx.so" yields "arm64-v8a"; "lib/x.so" has no
                    // further slash and "lib//x" has an empty name, so both are skipped.
                    val rest = entryName.removePrefix("lib/")
                    val slash = rest.indexOf('/')
                    if (slash <= 0) continue
                    apkAbis.add(rest.substring(0, slash))
                }
            }
            val abisList = apkAbis.toList()
            val matches =
                if (abisList.isEmpty()) {
                    true
                } else {
                    // One supported device ABI present in the APK is enough for a match.
                    Build.SUPPORTED_ABIS.any { abisList.contains(it) }
                }
            abisList to matches
        } catch (_: Throwable) {
            emptyList<String>() to true
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun sha256Signatures(signatures: Array<Signature>?): List<String> {
        if (signatures.isNullOrEmpty()) return emptyList()
        val digest = MessageDigest.getInstance("SHA-256")
        return signatures.mapNotNull { sig ->
            runCatching {
                digest.reset()
                digest.digest(sig.toByteArray()).joinToString("") { byte ->
                    String.format("", byte)
                }
            }.getOrNull()
        }.toSet().toList()
    }

    /**
     * Compares the three parsed parts from left to right and returns 1, -1 or 0. Example: parts
     * [2, 0, 0] against [1, 9, 9] return 1 at the first part without looking further.
     */
    private fun compareSemver(lhs: String, rhs: String): Int {
        val a = parseSemverParts(lhs)
        val b = parseSemverParts(rhs)
        for (i in 0 until 3) {
            if (a[i] > b[i]) return 1
            if (a[i] < b[i]) return -1
        }
        return 0
    }

    /**
     * Always returns three numbers; a missing or non-numeric part becomes 0.
     */
    private fun parseSemverParts(version: String): IntArray {
        val core = version.trim()
            .removePrefix("")
            .removePrefix("")
            .split(*charArrayOf())
            .firstOrNull()
            ?: ""
        val parts = core.split(*charArrayOf())
        return IntArray(3) { index ->
            parts.getOrNull(index)?.toIntOrNull() ?: 0
        }
    }

    /**
     * Runs on installExecutor. It calls DalnofenVpnService.stopAndWait with 1500 ms when the
     * service reports connected or connecting, clears leftover sessions and the old callback,
     * creates a full-install session for this package, streams the APK into it and commits it with
     * a broadcast PendingIntent. Any failure abandons the session, clears the state and tries the
     * view-intent installer.
     */
    private fun commitWithPackageInstaller(context: Context, apkFile: File, versionLabel: String) {
        val pm = context.packageManager
        val installer = pm.packageInstaller
        var sessionId = INVALID_SESSION_ID
        var session: PackageInstaller.Session? = null
        try {
            if (DalnofenVpnService.isConnectedOrConnecting()) {
                DalnofenVpnService.stopAndWait(context, 1_500L)
            }

            abandonStaleSessions(installer)
            // Removes the callback of any earlier session before a new one is registered.
            unregisterSessionCallback(pm)

            val totalBytes = apkFile.length()

            val params =
                PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                ).apply {
                    // Binds the session to this app's package name.
                    setAppPackageName(context.packageName)
                    setSize(totalBytes)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setInstallReason(PackageManager.INSTALL_REASON_USER)
                    }
                    // On Android 12 and later the session asks to install without a prompt; the
                    // system can still ask, and that case comes back as
                    // STATUS_PENDING_USER_ACTION.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                        )
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE)
                    }
                }
            sessionId = installer.createSession(params)
            // Set before the callback exists, so its id filter already matches the first progress
            // event.
            activeSessionId = sessionId

            val sessionCallback =
                object : PackageInstaller.SessionCallback() {
                    override fun onCreated(id: Int) = Unit
                    override fun onBadgingChanged(id: Int) = Unit
                    override fun onActiveChanged(id: Int, active: Boolean) = Unit
                    override fun onProgressChanged(id: Int, progress: Float) {
                        if (id != activeSessionId) return
                        // Clamped to 0..1 before being sent as a "progress" status.
                        val fraction = progress.toDouble().coerceIn(0.0, 1.0)
                        emitStatus("progress", progress = fraction)
                    }

                    // Only clears session tracking and the callback; the result itself is reported
                    // by the status broadcast.
                    override fun onFinished(id: Int, success: Boolean) {
                        if (id != activeSessionId) return
                        activeSessionId = INVALID_SESSION_ID
                        unregisterSessionCallback(pm)
                    }
                }
            activeSessionCallback = sessionCallback
            // Registered from the main thread so the callbacks run on the main looper rather than
            // on the worker thread.
            mainHandler.post {
                runCatching { installer.registerSessionCallback(sessionCallback) }
            }

            session = installer.openSession(sessionId)
            // The whole file is written as one entry named "base.apk", with its exact length
            // declared up front.
            val sessionStream = session.openWrite("base.apk", 0, totalBytes)
            sessionStream.use { out: OutputStream ->
                apkFile.inputStream().use { input: InputStream ->
                    val buffer = ByteArray(256 * 1024)
                    var bytesWritten = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        bytesWritten += read
                        if (totalBytes > 0) {
                            // Staging progress is capped at 0.99 so only the commit itself
                            // completes the session. Example: 30 MB written of 60 MB gives 0.5.
                            val staged = (bytesWritten.toFloat() / totalBytes).coerceIn(0f, 0.99f)
                            session.setStagingProgress(staged)
                        }
                    }
                    out.flush()
                    // Flushes and syncs the written data before the stream is closed and the
                    // session committed.
                    session.fsync(out)
                }
            }

            // Explicit, package-scoped intent to this app's receiver; the version label rides
            // along so the broadcast handler can name the version.
            val statusIntent =
                Intent(context, UpdateInstallResultReceiver::class.java).apply {
                    action = ACTION_INSTALL_STATUS
                    setPackage(context.packageName)
                    putExtra("sessionId", sessionId)
                    putExtra("targetVer", versionLabel)
                }
            // The installer adds its status extras to this intent, so it has to be mutable.
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.FLAG_MUTABLE
                        } else {
                            0
                        }
                )
            // Returns once committed; the outcome arrives later as the status broadcast.
            session.commit(pendingIntent.intentSender)
            session.close()
        } catch (error: Throwable) {
            // Failure path: clears the in-flight flag, abandons the session through both handles,
            // drops session tracking and the callback, and reports "failed" only if the
            // view-intent installer also cannot be started.
            installInFlight = false
            runCatching { session?.abandon() }
            if (sessionId != INVALID_SESSION_ID) {
                runCatching { installer.abandonSession(sessionId) }
            }
            activeSessionId = INVALID_SESSION_ID
            unregisterSessionCallback(pm)
            if (!launchLegacyViewInstaller(context, apkFile)) {
                emitStatus(
                    "failed",
                    error.message ?: "Failed launching Android package installer.",
                )
            }
        }
    }

    /**
     * Opens the system installer with an ACTION_VIEW intent for a FileProvider URI under the
     * "<package>.fileprovider" authority, so the APK's location must be covered by that provider.
     * A live activity launches it without a new task; otherwise the given context launches it as a
     * new task. Returns false on any exception.
     */
    private fun launchLegacyViewInstaller(context: Context, apkFile: File): Boolean {
        val activity = activeActivityRef?.get()
            ?.takeIf {
                !it.isFinishing && !it.isDestroyed
            }
        val contextForLaunch = activity ?: context
        return runCatching {
            val contentUri: Uri =
                FileProvider.getUriForFile(
                    context,
                    apkFile,
                    "${context.packageName}.fileprovider"
                )
            val viewIntent =
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(contentUri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (activity == null) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
            contextForLaunch.startActivity(viewIntent)
            true
        }.getOrDefault(false)
    }

    /**
     * Builds the payload with "message" only when it is non-blank and "progress" only when given,
     * then posts it to the main thread; nothing happens without a listener.
     */
    private fun emitStatus(status: String, message: String = "", progress: Double? = null) {
        val payload = mutableMapOf<String, Any?>("status" to status)
        if (message.isNotBlank()) payload["message"] = message
        if (progress != null) payload["progress"] = progress
        val listener = statusListener ?: return
        mainHandler.post { listener(payload) }
    }

    /**
     * Shows a high-importance notification whose tap opens the installer's confirmation intent.
     * The channel is created once on Android O and later, and the fixed notification id makes a
     * newer prompt replace an older one. Any failure, including a missing NotificationManager,
     * ends the method without a notification.
     */
    private fun postInstallConfirmNotification(
        context: Context,
        confirmIntent: Intent,
        versionLabel: String,
        sessionId: Int
    ) {
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val channelId = "dalnofen_updates"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                manager.getNotificationChannel(channelId) == null
            ) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        "App Updates",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
            // The session id is the request code when it is positive, otherwise a fixed fallback,
            // so PendingIntents for different sessions stay separate.
            val launchPendingIntent =
                PendingIntent.getActivity(
                    context,
                    if (sessionId > 0) sessionId else 4201,
                    confirmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            val title =
                if (versionLabel.isNotEmpty()) {
                    "Dalnofen VPN v$versionLabel ready to install"
                } else {
                    "Dalnofen VPN update ready"
                }
            @Suppress("DEPRECATION")
            val notification =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_vpn_tile)
                        .setContentTitle(title)
                        .setContentText("Tap to confirm installation.")
                        .setAutoCancel(true)
                        .setContentIntent(launchPendingIntent)
                        .build()
                } else {
                    Notification.Builder(context)
                        .setSmallIcon(R.drawable.ic_vpn_tile)
                        .setContentTitle(title)
                        .setContentText("Tap to confirm installation.")
                        .setAutoCancel(true)
                        .setContentIntent(launchPendingIntent)
                        .build()
                }
            manager.notify(4201, notification)
        }
    }

    /**
     * Clears the field first, so a second call is a no-op, then removes the callback on the main
     * thread and ignores failures.
     */
    private fun unregisterSessionCallback(pm: PackageManager) {
        val callback = activeSessionCallback ?: return
        activeSessionCallback = null
        mainHandler.post {
            runCatching { pm.packageInstaller.unregisterSessionCallback(callback) }
        }
    }

    /**
     * Deletes the pending APK and ignores failures; the stored path itself is not cleared.
     */
    private fun deletePendingApkSafely() {
        if (pendingApkPath.isNotBlank()) {
            runCatching { File(pendingApkPath).delete() }
        }
    }
}
