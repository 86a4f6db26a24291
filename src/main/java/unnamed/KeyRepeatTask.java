package unnamed;

import android.view.KeyEvent;

/**
 * Posted task that replays a key through handleKey using the values captured at construction.
 */
public final class KeyRepeatTask implements Runnable {
    public final int kind;
    public final KeyDispatcher dispatcher;
    public final KeyState state;
    public final long time;
    public final KeyEvent event;

    public KeyRepeatTask(KeyDispatcher keyDispatcher, KeyState keyState, long current, KeyEvent keyEvent, int i) {
        this.kind = i;
        this.dispatcher = keyDispatcher;
        this.state = keyState;
        this.time = current;
        this.event = keyEvent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        KeyEvent event = this.event;
        long time = this.time;
        KeyState keyState = this.state;
        KeyDispatcher keyDispatcher = this.dispatcher;
        // Both kinds make the same call, so kind does not change behavior.
        switch (i) {
            case 0:
                // keyState.timestamp is read when the task runs, not when it was created.
                keyDispatcher.handleKey(false, keyState.timestamp, Long.valueOf(time), event.getEventTime());
                return;
            default:
                keyDispatcher.handleKey(false, keyState.timestamp, Long.valueOf(time), event.getEventTime());
                return;
        }
    }
}
