package online.dalnofen.dalnofen_vpn

import android.app.Activity
import android.content.pm.PackageManager
import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.net.InetAddress
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The start: Android (Robolectric) launches MainActivity, and this plays the Dart side with the
 * calls of the file named by -Dcalls (a line each: a method name, then its JSON arguments). It
 * prints each result, each status and log event, and each call the app makes to Dart. What the
 * app asks Android to start, the host runs, and a consent or permission it asks for is given.
 * Names resolve on this machine's resolver; with -Dcamera.frames.pgm the device has a camera.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        VpnTest.AndroidVpn::class, VpnTest.AndroidVpnBuilder::class,
        StartExample.HostDnsResolver::class, VpnTest.AndroidFileDescriptors::class,
    ],
)
class StartExample {
    /** Android's resolver, played by this machine's; a name it can't resolve gets NXDOMAIN (rcode 3). */
    @Implements(DnsResolver::class)
    class HostDnsResolver {
        @Implementation
        fun query(
            network: Network?,
            domain: String,
            flags: Int,
            executor: Executor,
            signal: CancellationSignal?,
            callback: DnsResolver.Callback<in List<InetAddress>>,
        ) {
            executor.execute {
                val answer = runCatching { InetAddress.getAllByName(domain).toList() }
                if (signal?.isCanceled != true) callback.onAnswer(answer.getOrDefault(emptyList()), if (answer.isSuccess) 0 else 3)
            }
        }
    }

    @Volatile private var lastEventAt = 0L
    private val answeredRequests = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun printingSink(channel: String) = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            lastEventAt = System.currentTimeMillis()
            println("[$channel] $event")
        }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
            println("[$channel] error $errorCode $errorMessage")
        override fun endOfStream() = println("[$channel] end")
    }

    /** The user taps Allow on a permission the activity asks for. */
    private fun grantAsked(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (!answeredRequests.add(request)) return
        val permissions = request.requestedPermissions
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Runs the host until the app is quiet: the VPN settled, and no event for a moment. */
    private fun idleUntilQuiet(activity: MainActivity) = runCatching {
        idleUntil(30_000) {
            playHost(activity)
            DalnofenVpnService.currentState !in listOf("connecting", "disconnecting") &&
                System.currentTimeMillis() - lastEventAt > 500
        }
    }

    /** The host's part: runs started services and activities, hands results back. */
    private fun playHost(activity: MainActivity) {
        grantAsked(activity)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.nextStartedService?.let { intent ->
            val component = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(component as Class<android.app.Service>, intent).create().startCommand(0, 1)
        }
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        val component = started.intent.component
        if (component == null) {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val child = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, started.intent)
            .setup().get()
        idleUntil { grantAsked(child); child.isFinishing }
        val result = shadowOf(child)
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (System.getProperty("camera.frames.pgm") != null) {
            shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        }
        val dart = Dart(activity)
        for (channel in listOf("status", "logs")) {
            dart.messenger.streamHandlers.getValue("online.dalnofen.vpn/$channel").onListen(null, printingSink(channel))
        }
        val calls = File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }
        for (line in calls) {
            val method = line.substringBefore(' ')
            val arguments = line.substringAfter(' ', "").trim().takeIf { it.isNotEmpty() }?.let { toValue(JSONObject(it)) }
            val reply = Reply()
            dart.messenger.methodHandlers.getValue("online.dalnofen.vpn/engine").onMethodCall(MethodCall(method, arguments), reply)
            idleUntil(30_000) { playHost(activity); reply.done }
            println(
                when {
                    reply.notImplemented -> "$method: not implemented"
                    reply.errorCode != null -> "$method: error ${reply.errorCode}: ${reply.errorMessage}"
                    else -> "$method: ${reply.value}"
                },
            )
            idleUntilQuiet(activity)
        }
        dart.messenger.callsToDart.forEach { println("to Dart: ${it.method} ${it.arguments}") }
    }
}
