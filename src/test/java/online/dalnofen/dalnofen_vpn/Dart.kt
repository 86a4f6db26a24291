package online.dalnofen.dalnofen_vpn

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** One answer of the engine channel, as Dart would get it. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        done = true
    }

    override fun notImplemented() { notImplemented = true; done = true }
}

/** Runs the main looper until the condition holds, as the host would while the app works. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/** Plays the Dart side of MainActivity's channels over the stand-in messenger. */
class Dart(activity: MainActivity) {
    val messenger: BinaryMessenger = activity.flutterEngine.dartExecutor.binaryMessenger

    fun call(method: String, arguments: Map<String, Any?>? = null, timeoutMs: Long = 10_000): Reply {
        val reply = Reply()
        messenger.methodHandlers.getValue("online.dalnofen.vpn/engine")
            .onMethodCall(MethodCall(method, arguments), reply)
        idleUntil(timeoutMs) { reply.done }
        return reply
    }

    /** Listens on an event channel ("status" or "logs") and collects what it sends. */
    fun listen(channel: String): MutableList<Any?> {
        val events = java.util.concurrent.CopyOnWriteArrayList<Any?>()
        messenger.streamHandlers.getValue("online.dalnofen.vpn/$channel").onListen(
            null,
            object : EventChannel.EventSink {
                override fun success(event: Any?) { events.add(event) }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
                override fun endOfStream() {}
            },
        )
        return events
    }

    fun callsToDart(method: String): List<MethodCall> = messenger.callsToDart.filter { it.method == method }
}
