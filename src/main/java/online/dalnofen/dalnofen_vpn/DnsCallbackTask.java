/*
 * Adapts a libbox Func callback to one of two static cancel helpers in
 * DalnofenVpnService.AndroidLocalDnsTransport. Kind 0 calls cancelLookup; any other kind calls
 * cancelExchange. Either way, the cancellation signal, shared cancelled flag and completion latch
 * given at construction are passed through unchanged.
 */
package online.dalnofen.dalnofen_vpn;

import android.os.CancellationSignal;

import io.nekohasekai.libbox.Func;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DnsCallbackTask implements Func {
    public final int kind;
    public final CancellationSignal signal;
    public final AtomicBoolean cancelled;
    public final CountDownLatch completion;

    public DnsCallbackTask(CancellationSignal signal, AtomicBoolean cancelled, CountDownLatch completion, int kind) {
        this.kind = kind;
        this.signal = signal;
        this.cancelled = cancelled;
        this.completion = completion;
    }

    @Override // io.nekohasekai.libbox.Func
    public final void invoke() {
        // The kind is fixed at construction, so one class serves both the lookup and exchange
        // paths.
        switch (this.kind) {
            case 0:
                DalnofenVpnService.AndroidLocalDnsTransport.cancelLookup(this.signal, this.cancelled, this.completion);
                return;
            default:
                DalnofenVpnService.AndroidLocalDnsTransport.cancelExchange(this.signal, this.cancelled, this.completion);
                return;
        }
    }
}
