/*
 * Wraps a runner's attempt or fetch in result objects. When flag is set, the gate's pending count
 * replaces the caller's attempts.
 */
package unnamed

suspend fun runRetryStatus(runner: RetryRunner, flag: Boolean, attempts: Int): AlertTextPair {
    val result = try {
        runner.attempt(flag)
    } catch (e: Throwable) {
        // Every throwable is captured in a TaskFailure instead of propagating.
        TaskFailure(if (flag) runner.gate().pendingCount() else attempts, e)
    }
    return AlertTextPair(result, flag)
}

suspend fun fetchStatusValue(runner: RetryRunner, flag: Boolean, attempts: Int): KeyedValue {
    val value = runner.fetch()
    val count = if (flag) runner.gate().pendingCount() else attempts
    // A null value gets key 0.
    return KeyedValue(value?.hashCode() ?: 0, count, value)
}
