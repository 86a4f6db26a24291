/*
 * Checks that ConcurrencyGate.runWithLockState passes false and leaves the mutex locked when it is
 * already held, and passes true and unlocks afterwards when it took the lock itself.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConcurrencyGateTest {
    @Test
    fun lockStateRunReleasesOnlyALockItTook() = runBlocking {
        val gate = ConcurrencyGate("gate")
        gate.mutex.lock()
        assertEquals(false, gate.runWithLockState { it })
        assertTrue(gate.mutex.isLocked)
        gate.mutex.unlock()
        assertEquals(true, gate.runWithLockState { it && gate.mutex.isLocked })
        assertFalse(gate.mutex.isLocked)
    }
}
