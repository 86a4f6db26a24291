/*
 * Drives the QR scanner end to end. Scan sets the camera and flash features and the camera
 * permission, calls scanQrCode through the engine channel handler, and builds the
 * QrScannerActivity that MainActivity started for a result. result then hands the scanner's
 * outcome back to MainActivity so the pending Reply completes. Frames come from a PGM file named
 * by a system property. The tests cover a decoded code, cancel and manual entry, the
 * denied-permission panel, the no-camera error and the flash toggle.
 */
package online.dalnofen.dalnofen_vpn

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QrScannerTest {
    /**
     * Lazy, so all Scans within a test share one MainActivity.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** Dart calls scanQrCode; the host runs the scanner the app starts, on a device set up as asked. */
    private inner class Scan(camera: Boolean = true, flash: Boolean = false, granted: Boolean = true) {
        val reply = Reply()
        /**
         * Features and permission are set before scanQrCode is called, so that call sees the
         * device as configured.
         */
        val started = run {
            shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera)
            shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash)
            val app = shadowOf(main.application)
            if (granted) app.grantPermissions(Manifest.permission.CAMERA) else app.denyPermissions(Manifest.permission.CAMERA)
            Dart(main).messenger.methodHandlers.getValue("online.dalnofen.vpn/engine")
                .onMethodCall(MethodCall("scanQrCode", null), reply)
            // The intent MainActivity started for a result is what builds the scanner activity
            // below.
            shadowOf(main).nextStartedActivityForResult
        }
        val controller = Robolectric.buildActivity(QrScannerActivity::class.java, started.intent).setup()
        val scanner: QrScannerActivity = controller.get()

        /** The visible view whose text holds the label, or null. */
        fun view(label: String): View? = ArrayList<View>()
            .also { scanner.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
            .firstOrNull()

        /** The user says no to the permission dialog. */
        fun deny() {
            // Answers the scanner's last permission request with a denial, using its own request
            // code and permissions.
            val request = shadowOf(scanner).lastRequestedPermission
            scanner.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED),
            )
        }

        /** Once the scanner finishes, the host hands its result back to the app. */
        fun result(): Reply {
            idleUntil { scanner.isFinishing }
            // Passes back the scanner's result code and data with the original intent, completing
            // the pending reply.
            shadowOf(main).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            idleUntil { reply.done }
            return reply
        }
    }

    @After
    fun removeFrames() {
        // Clears the frames property so later tests do not read a leftover file.
        System.clearProperty("camera.frames.pgm")
    }

    @Test
    fun qrCodeInFrameGivesItsText() {
        val code = QRCodeWriter().encode("TV-PAIR-4821", BarcodeFormat.QR_CODE, 240, 240)
        // Pixel i sits at column i % width and row i / width. Dark modules become 0 and light ones
        // -1, which is byte 0xFF, or 255.
        val pixels = ByteArray(code.width * code.height) { if (code[it % code.width, it / code.width]) 0 else -1 }
        val frames = File.createTempFile("frame", ".pgm").apply { deleteOnExit() }
        // A binary PGM: "P5", the width and height, maximum value 255, then the raw pixels.
        frames.writeBytes("P5\n${code.width} ${code.height}\n255\n".toByteArray() + pixels)
        System.setProperty("camera.frames.pgm", frames.path)
        assertEquals("TV-PAIR-4821", Scan().result().value)
    }

    @Test
    fun cancelAndManualEntryGiveNull() {
        val cancelled = Scan()
        // Cancel finishes the scan with a null value.
        cancelled.view("Cancel")!!.performClick()
        assertNull(cancelled.result().value)
        // After the permission is denied, manual entry also gives null.
        val manual = Scan(granted = false).apply { deny() }
        manual.view("Enter Code Manually")!!.performClick()
        assertNull(manual.result().value)
    }

    @Test
    fun deniedPermissionShowsPanelUntilGrantedInSettings() {
        val scan = Scan(granted = false, flash = true)
        // The manual-entry button is absent until the permission has been denied.
        assertNull(scan.view("Enter Code Manually"))
        scan.deny()
        assertNotNull(scan.view("Camera access is needed"))
        scan.view("Open Settings")!!.performClick()
        // Open Settings starts the app details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scan.scanner).nextStartedActivity.action)
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        // After the grant, returning to the scanner brings up the camera view, shown by the flash
        // button, and hides the panel.
        scan.controller.pause().stop().restart().start().resume()
        idleUntil { scan.view("Flash Off") != null }
        assertNull(scan.view("Camera access is needed"))
    }

    @Test
    fun noCameraGivesError() {
        // Without camera hardware the reply is a NO_CAMERA error with a fixed message.
        val reply = Scan(camera = false).result()
        assertEquals("NO_CAMERA", reply.errorCode)
        assertEquals("No camera hardware is available on this device.", reply.errorMessage)
    }

    @Test
    fun flashButtonShowsOnCameraWithFlashAndToggles() {
        // Without the flash feature, no view contains "Flash" at all.
        assertNull(Scan(flash = false).view("Flash"))
        val scan = Scan(flash = true)
        // Each click flips the label between "Flash Off" and "Flash On".
        scan.view("Flash Off")!!.performClick()
        assertNotNull(scan.view("Flash On"))
        scan.view("Flash On")!!.performClick()
        assertNotNull(scan.view("Flash Off"))
    }
}
