/*
 * Hands one raw DNS answer from Android's DnsResolver to a libbox ExchangeContext, then counts
 * down a shared latch. The completed flag is shared, so only the first of onAnswer or onError acts
 * and any later call does nothing. An error without an errno cause is left in failureRef instead
 * of going to the context.
 */
package online.dalnofen.dalnofen_vpn

import android.net.DnsResolver
import android.system.ErrnoException
import io.nekohasekai.libbox.ExchangeContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class ExchangeCallback(
    private val completed: AtomicBoolean,
    private val ctx: ExchangeContext,
    private val latch: CountDownLatch,
    private val failureRef: AtomicReference<Throwable>
) : DnsResolver.Callback<ByteArray> {
    override fun onAnswer(answer: ByteArray, rcode: Int) {
        if (completed.compareAndSet(false, true)) {
            try {
                // Rcode 0 means no DNS error. Any other response code goes to the context
                // unchanged.
                if (rcode == 0) {
                    ctx.rawSuccess(answer)
                } else {
                    ctx.errorCode(rcode)
                }
            } finally {
                // Counting down in finally releases the latch even if the context call throws.
                latch.countDown()
            }
        }
    }

    override fun onError(e: DnsResolver.DnsException) {
        if (completed.compareAndSet(false, true)) {
            try {
                val cause = e.cause
                if (cause is ErrnoException) {
                    ctx.errnoCode(cause.errno)
                } else {
                    failureRef.set(e)
                }
            } finally {
                latch.countDown()
            }
        }
    }
}
