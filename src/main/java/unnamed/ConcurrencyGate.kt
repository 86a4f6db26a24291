package unnamed

import kotlinx.coroutines.sync.Mutex

class ConcurrencyGate(name: String) {
    val mutex = Mutex()
    val counter = Semaphore(3)
    val limiter = Semaphore(29, Throttle(2, null))

    /**
     * Reads the semaphore's current count.
     */
    fun pendingCount(): Int = counter.count.get()

    suspend fun runExclusive(task: StatusListener): Any? {
        mutex.lock()
        try {
            return task.invoke()
        } finally {
            // Unlocking in finally releases the mutex even when the task throws.
            mutex.unlock(null)
        }
    }

    // Runs the action with whether it took the lock and releases the lock afterwards if it did.
    suspend fun runWithLockState(action: suspend (Boolean) -> Any?): Any? {
        val locked = mutex.tryLock()
        try {
            return action(locked)
        } finally {
            if (locked) mutex.unlock(null)
        }
    }
}
