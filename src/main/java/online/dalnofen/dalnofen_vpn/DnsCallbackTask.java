package online.dalnofen.dalnofen_vpn;

import android.os.CancellationSignal;

import io.nekohasekai.libbox.Func;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * libbox callback that cancels a pending local DNS operation. The kind chooses which one.
 */
public final class DnsCallbackTask implements Func {
    public final int kind;
    public final CancellationSignal signal;
    public final AtomicBoolean cancelled;
    public final CountDownLatch completion;

    public DnsCallbackTask(CancellationSignal cancellationSignal, AtomicBoolean atomicBoolean, CountDownLatch countDownLatch, int i) {
        this.kind = i;
        this.signal = cancellationSignal;
        this.cancelled = atomicBoolean;
        this.completion = countDownLatch;
    }

    @Override // io.nekohasekai.libbox.Func
    public final void invoke() {
        int i = this.kind;
        CountDownLatch countDownLatch = this.completion;
        AtomicBoolean atomicBoolean = this.cancelled;
        CancellationSignal cancellationSignal = this.signal;
        // Kind 0 cancels a lookup, and every other value cancels an exchange. The signal, flag and
        // latch are passed through unchanged.
        switch (i) {
            case 0:
                DalnofenVpnService.AndroidLocalDnsTransport.cancelLookup(cancellationSignal, atomicBoolean, countDownLatch);
                return;
            default:
                DalnofenVpnService.AndroidLocalDnsTransport.cancelExchange(cancellationSignal, atomicBoolean, countDownLatch);
                return;
        }
    }
}
