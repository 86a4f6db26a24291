// Stand-in for the key-handling types that KeyRepeatTask replays a key through, built into the app
// under other names.
package unnamed

fun interface KeyDispatcher {
    fun handleKey(repeat: Boolean, timestamp: Long, time: Long?, eventTime: Long)
}

class KeyState {
    @JvmField
    var timestamp = 0L
}
