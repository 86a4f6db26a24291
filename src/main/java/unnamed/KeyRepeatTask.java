/*
 * Deferred key handling: when run, it calls dispatcher.handleKey with false, the state's current
 * timestamp, the captured time boxed as a Long, and the event's own event time. The two kind
 * branches make the same call.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyRepeatTask implements Runnable {
    public final int kind;
    public final KeyDispatcher dispatcher;
    public final KeyState state;
    public final long time;
    public final KeyEvent event;

    public KeyRepeatTask(KeyDispatcher dispatcher, KeyState state, long time, KeyEvent event, int kind) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.state = state;
        this.time = time;
        this.event = event;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // state.timestamp is read when the task runs, not when it was created.
                this.dispatcher.handleKey(false, this.state.timestamp, Long.valueOf(this.time), this.event.getEventTime());
                return;
            default:
                this.dispatcher.handleKey(false, this.state.timestamp, Long.valueOf(this.time), this.event.getEventTime());
                return;
        }
    }
}
