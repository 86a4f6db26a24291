/*
 * Turns a DnsResolver address lookup into text for a libbox ExchangeContext, then counts down a
 * shared latch. The completed flag lets only the first callback act. An error whose cause is an
 * ErrnoException reports its errno to the context. Any other error is stored in failureRef.
 */
package online.dalnofen.dalnofen_vpn

import android.net.DnsResolver
import android.system.ErrnoException
import io.nekohasekai.libbox.ExchangeContext
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class LookupCallback(
    private val completed: AtomicBoolean,
    private val ctx: ExchangeContext,
    private val latch: CountDownLatch,
    private val failureRef: AtomicReference<Throwable>
) : DnsResolver.Callback<Collection<InetAddress>> {
    override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
        if (completed.compareAndSet(false, true)) {
            try {
                if (rcode == 0) {
                    ctx.success(answer.mapNotNull(InetAddress::getHostAddress).joinToString("\n"))
                } else {
                    ctx.errorCode(rcode)
                }
            } finally {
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
                // The latch is released even when the context call throws.
                latch.countDown()
            }
        }
    }
}
