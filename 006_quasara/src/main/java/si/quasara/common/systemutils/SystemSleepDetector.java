/*
 * Reports long pauses by running a daemon timer that ticks every second and measures the
 * System.nanoTime gap since the previous tick. A gap over ten seconds is passed to every
 * registered listener, in whole seconds, on the timer thread. The timer starts on the first
 * addListener, and removeListener does not stop it.
 */
package si.quasara.common.systemutils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SystemSleepDetector {
    /**
     * Ten seconds in nanoseconds, compared against nanoTime differences.
     */
    public static final long TEN_SECONDS = 10000000000L;

    private static List<SystemSleepListener> listeners = new ArrayList<>();
    private static Timer timer;

    private static void startIfNeeded() {
        if (timer != null) {
            return;
        }
        timer = new Timer("SystemSleepDetector", true);
        timer.schedule(new TimerTask() {
            private long previousTime;

            @Override
            public void run() {
                long now = System.nanoTime();
                // previousTime is 0 only before the first tick, so the first run just records the
                // time.
                if (previousTime != 0) {
                    long timeDiff = now - previousTime;
                    if (timeDiff > TEN_SECONDS) {
                        // Integer division truncates, so a gap of 25,400,000,000 ns is reported as
                        // 25.
                        fireSleepDetected(nanosToSeconds(timeDiff));
                    }
                }
                previousTime = now;
            }
        }, 0, 1000);
    }

    private static long nanosToSeconds(long nanos) {
        return nanos / 1000000000L;
    }

    public static void addListener(SystemSleepListener listener) {
        startIfNeeded();
        listeners.add(listener);
    }

    public static void removeListener(SystemSleepListener listener) {
        listeners.remove(listener);
    }

    private static void fireSleepDetected(long sleepTimeSeconds) {
        // Iterating a copy lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException.
        for (SystemSleepListener listener : new ArrayList<>(listeners)) {
            listener.sleepDetected(sleepTimeSeconds);
        }
    }
}
