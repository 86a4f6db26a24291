package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Set of reflective field updaters behind the compare-and-swap operations.
 */
public final class UpdaterSet extends FieldUpdaterHolder {
    public final AtomicReferenceFieldUpdater listenersUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    /**
     * The argument order is thread, next, listeners, state, value. casListeners works through
     * stateUpdater and casWaiters through listenersUpdater, so callers must pass updaters in this
     * order.
     */
    public UpdaterSet(AtomicReferenceFieldUpdater atomicReferenceFieldUpdater, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater2, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater3, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater4, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater5) {
        super(0);
        this.threadUpdater = atomicReferenceFieldUpdater;
        this.nextUpdater = atomicReferenceFieldUpdater2;
        this.listenersUpdater = atomicReferenceFieldUpdater3;
        this.stateUpdater = atomicReferenceFieldUpdater4;
        this.valueUpdater = atomicReferenceFieldUpdater5;
    }

    @Override // unnamed.FieldUpdaterHolder
    public final void putNext(Node node, Node node2) {
        // lazySet is an ordered store that other threads may see only later. It gives no immediate
        // visibility by itself.
        this.nextUpdater.lazySet(node, node2);
    }

    @Override // unnamed.FieldUpdaterHolder
    public final void putThread(Node node, Thread thread) {
        this.threadUpdater.lazySet(node, thread);
    }

    @Override // unnamed.FieldUpdaterHolder
    public final boolean casListeners(Waiter waiter, Listener listener, Listener listener2) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        // The CAS is retried while the field still holds the expected value. So false means the
        // field held a different value, not a transient failure.
        do {
            atomicReferenceFieldUpdater = this.stateUpdater;
            if (atomicReferenceFieldUpdater.compareAndSet(waiter, listener, listener2)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(waiter) == listener);
        return false;
    }

    @Override // unnamed.FieldUpdaterHolder
    public final boolean casValue(Waiter waiter, Object obj, Object obj2) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.valueUpdater;
            if (atomicReferenceFieldUpdater.compareAndSet(waiter, obj, obj2)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(waiter) == obj);
        return false;
    }

    @Override // unnamed.FieldUpdaterHolder
    public final boolean casWaiters(Waiter waiter, Node node, Node node2) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.listenersUpdater;
            if (atomicReferenceFieldUpdater.compareAndSet(waiter, node, node2)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(waiter) == node);
        return false;
    }
}
