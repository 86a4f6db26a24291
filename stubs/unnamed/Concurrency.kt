// Stand-in for kotlinx-coroutines' semaphore and the task type ConcurrencyGate runs, built into the app
// under other names.
package unnamed

import java.util.concurrent.atomic.AtomicInteger

class Throttle(val permits: Int, val next: Any?)

class Semaphore(permits: Int, val throttle: Throttle? = null) {
    // Permits still free.
    val count = AtomicInteger(permits)
}

interface StatusListener {
    suspend fun invoke(): Any?
}
