package online.dalnofen.dalnofen_vpn

import android.app.NotificationManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/** The installer's session: takes the APK's bytes and keeps the receiver the installer answers to. */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    companion object {
        var written = ByteArrayOutputStream()
        var statusReceiver: IntentSender? = null
    }

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written = it }

    // Robolectric's session has no system service behind it, so the real method would throw.
    @Implementation
    fun setStagingProgress(progress: Float) = Unit

    // Robolectric's commit answers at once without a status; here the test answers as the installer.
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        InstallerSession.statusReceiver = statusReceiver
    }
}

/** An installer that can't make a session (e.g. no room to stage it). */
@Implements(PackageInstaller::class)
class NoSessionInstaller : ShadowPackageInstaller() {
    @Implementation
    override fun createSession(params: PackageInstaller.SessionParams): Int =
        throw IOException("No space left")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSession::class])
class ApkUpdateTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = Dart(activity)
    private val updates = File(dart.call("getUpdateCacheDirectory").value as String)

    /** Packs a manifest into an APK with Debian's aapt, as the update mirror would serve it. */
    private fun apk(pkg: String, code: Int, name: String): File {
        val manifest = File(updates, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
                android:versionCode="$code" android:versionName="$name"/>""",
        )
        val out = File(updates, "$pkg-$code.apk")
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path,
        ).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        return out
    }

    private fun install(apk: File, canInstall: Boolean = true): Any? {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(canInstall)
        val args = mapOf("filePath" to apk.path, "expectedVersion" to "1.6.12")
        return dart.call("installUpdate", args).value
    }

    /** The installer's answer, broadcast to UpdateInstallResultReceiver as the OS delivers it. */
    private fun answer(status: Int, extras: Intent.() -> Unit = {}) {
        activity.sendBroadcast(
            Intent(ApkUpdateHelper.ACTION_INSTALL_STATUS)
                .setPackage(activity.packageName)
                .putExtra("targetVer", "1.6.12")
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .apply(extras),
        )
        idleUntil { true }
    }

    private fun statuses() = dart.callsToDart("onUpdateInstallStatus").map { it.arguments as Map<*, *> }

    @Test
    fun inspectApkReadsTheNewerBuild() {
        assertEquals(File(activity.cacheDir, "updates").path, updates.path)
        assertTrue(updates.isDirectory)
        val apk = apk("online.dalnofen.vpn", 10042, "1.6.12")
        val inspection = dart.call("inspectApk", mapOf("filePath" to apk.path)).value as Map<*, *>
        assertEquals(
            mapOf(
                "valid" to true,
                "packageName" to "online.dalnofen.vpn",
                "matchesPackage" to true,
                "matchesAbi" to true,
                "versionName" to "1.6.12",
                "versionCode" to 10042L,
                "installedVersionName" to "1.6.11",
                "installedVersionCode" to 10041L,
            ),
            // The signer fields are left out: the digests come out blank (see sha256Signatures).
            inspection.filterKeys { it != "abis" && it != "matchesSignature" && !it.toString().endsWith("Sha256") },
        )
    }

    @Test
    fun inspectApkRejectsMissingAndNonApkFiles() {
        val notApk = File(updates, "broken.apk").apply { writeText("not a zip") }
        for ((path, error) in listOf(
            "" to "Missing APK path.",
            File(updates, "gone.apk").path to "Downloaded APK file does not exist.",
            notApk.path to "Unable to parse APK package metadata.",
        )) {
            val inspection = dart.call("inspectApk", mapOf("filePath" to path)).value as Map<*, *>
            assertEquals(false, inspection["valid"])
            assertEquals(error, inspection["error"])
        }
    }

    @Test
    fun installUpdateStopsTheVpnCommitsTheApkAndReportsInstalled() {
        DalnofenVpnService.start(activity, "{}", emptyList(), "Node")
        val apk = apk("online.dalnofen.vpn", 10042, "1.6.12")
        val bytes = apk.readBytes()
        assertEquals(mapOf("status" to "launched"), install(apk))
        idleUntil { InstallerSession.statusReceiver != null }
        assertEquals("disconnected", DalnofenVpnService.currentState)
        assertTrue(bytes.contentEquals(InstallerSession.written.toByteArray()))

        // The installer fills its status into the app's PendingIntent.
        val success = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        InstallerSession.statusReceiver!!.sendIntent(activity, 0, success, null, null)
        idleUntil { statuses().isNotEmpty() }
        assertEquals(listOf(mapOf("status" to "installed", "message" to "Updated to v1.6.12.")), statuses())
        assertFalse(apk.exists())
    }

    @Test
    fun installerFailuresReachDart() {
        answer(PackageInstaller.STATUS_FAILURE_ABORTED)
        answer(PackageInstaller.STATUS_FAILURE_STORAGE)
        answer(PackageInstaller.STATUS_FAILURE_CONFLICT)
        idleUntil { statuses().size == 3 }
        val (aborted, storage, conflict) = statuses()
        assertEquals(mapOf("status" to "cancelled", "message" to "Installation was cancelled."), aborted)
        assertEquals(
            mapOf("status" to "failed", "message" to "Not enough free device storage to install this update."),
            storage,
        )
        assertEquals("signature_mismatch", conflict["status"])
        assertTrue(conflict["message"].toString().startsWith("This update (v1.6.12) cannot replace"))
    }

    @Test
    fun pendingUserActionConfirmsWhenResumedAndNotifiesWhenNot() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)

        controller.pause()
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        idleUntil { statuses().isNotEmpty() }
        assertEquals("pending_user_action", statuses().single()["status"])
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Dalnofen VPN v1.6.12 ready to install", shadowOf(posted).contentTitle)
    }

    @Test
    fun otherPackageAndOlderBuildAreStaleAndDeleted() {
        val otherPackage = apk("online.other.app", 10042, "1.6.12")
        val olderBuild = apk("online.dalnofen.vpn", 10040, "1.6.10")
        for (apk in listOf(otherPackage, olderBuild)) {
            assertEquals("stale_apk", (install(apk) as Map<*, *>)["status"])
            assertFalse(apk.exists())
        }
    }

    @Test
    fun withoutPermissionOpensUnknownSourcesSettings() {
        val answer = install(apk("online.dalnofen.vpn", 10042, "1.6.12"), canInstall = false) as Map<*, *>
        assertEquals("needs_permission", answer["status"])
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:online.dalnofen.vpn", started.dataString)
    }

    @Test
    @Config(shadows = [NoSessionInstaller::class])
    fun withoutSessionStartsTheSystemInstaller() {
        assertEquals(mapOf("status" to "launched"), install(apk("online.dalnofen.vpn", 10042, "1.6.12")))
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(
            "content://online.dalnofen.vpn.fileprovider/updates/online.dalnofen.vpn-10042.apk",
            started.dataString,
        )
        assertEquals("application/vnd.android.package-archive", started.type)
    }
}
