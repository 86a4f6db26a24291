// Stand-in for the retrying task that RetryStatusTask and SuspendTask drive and the values they
// return, built into the app under other names.
package unnamed

interface RetryRunner {
    suspend fun attempt(flag: Boolean): Any?

    suspend fun fetch(): Any?

    fun gate(): ConcurrencyGate
}

class TaskFailure(val count: Int, val error: Throwable)

class AlertTextPair(val result: Any?, val flag: Boolean)

class KeyedValue(val key: Int, val count: Int, val value: Any?)
