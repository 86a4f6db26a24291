/*
 * Implements the FieldUpdaterHolder operations with AtomicReferenceFieldUpdater instances. The
 * Waiter next and thread fields are written with lazySet, an ordered store without a full volatile
 * fence. The AbstractFuture listeners, waiters and value fields change only through
 * compare-and-set. Each cas method retries while the field still holds the expected reference. It
 * returns false only once another value is observed, so a spurious failure is never reported as
 * contention.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class UpdaterSet extends FieldUpdaterHolder {
    public final AtomicReferenceFieldUpdater waitersUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater listenersUpdater;
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    /**
     * The argument order is thread, next, waiters, listeners, value.
     */
    public UpdaterSet(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater waitersUpdater, AtomicReferenceFieldUpdater listenersUpdater, AtomicReferenceFieldUpdater valueUpdater) {
        // Passes 0 to the parent constructor.
        super(0);
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.waitersUpdater = waitersUpdater;
        this.listenersUpdater = listenersUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override // unnamed.FieldUpdaterHolder
    public final void putNext(Waiter waiter, Waiter next) {
        // lazySet is cheaper than a volatile write, but the new link may not be visible to other
        // threads until a later volatile write or CAS.
        this.nextUpdater.lazySet(waiter, next);
    }

    @Override // unnamed.FieldUpdaterHolder
    public final void putThread(Waiter waiter, Thread thread) {
        this.threadUpdater.lazySet(waiter, thread);
    }

    @Override // unnamed.FieldUpdaterHolder
    public final boolean casListeners(AbstractFuture future, Listener expect, Listener update) {
        do {
            // The updater compares references by identity, matching the == test in the loop
            // condition.
            if (this.listenersUpdater.compareAndSet(future, expect, update)) {
                return true;
            }
        } while (this.listenersUpdater.get(future) == expect);
        return false;
    }

    @Override // unnamed.FieldUpdaterHolder
    public final boolean casValue(AbstractFuture future, Object expect, Object update) {
        do {
            if (this.valueUpdater.compareAndSet(future, expect, update)) {
                return true;
            }
        } while (this.valueUpdater.get(future) == expect);
        return false;
    }

    @Override // unnamed.FieldUpdaterHolder
    public final boolean casWaiters(AbstractFuture future, Waiter expect, Waiter update) {
        do {
            if (this.waitersUpdater.compareAndSet(future, expect, update)) {
                return true;
            }
        } while (this.waitersUpdater.get(future) == expect);
        return false;
    }
}
