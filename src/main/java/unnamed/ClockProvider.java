/*
 * Chooses a ClockSource once, during class initialisation. It uses variant 0 when
 * SystemClock.elapsedRealtimeNanos can be called, and variant 1 otherwise.
 */
package unnamed;

import android.os.SystemClock;

public abstract class ClockProvider {
    public static final ClockSource clock;

    static {
        ClockSource clockSource;
        try {
            // Called only to see whether it throws; the value is discarded.
            SystemClock.elapsedRealtimeNanos();
            clockSource = new ClockSource(0);
        } catch (Throwable unused) {
            SystemClock.elapsedRealtime();
            clockSource = new ClockSource(1);
        }
        clock = clockSource;
    }
}
