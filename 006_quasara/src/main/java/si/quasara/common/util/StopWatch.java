/*
 * Measures elapsed wall-clock milliseconds over one or more running spans. stop adds the current
 * span to previousTime, and lastTimestamp marks where the current span began. getTime adds the
 * running span to the stored total only while the watch is started.
 */
package si.quasara.common.util;

public class StopWatch {
    private long lastTimestamp;
    private long previousTime;
    private boolean isStarted;

    public static StopWatch startNewStopWatch() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        return stopWatch;
    }

    public void reset() {
        // The started flag is left alone, so a running watch keeps counting from now.
        lastTimestamp = System.currentTimeMillis();
        previousTime = 0;
    }

    public void start() {
        if (!isStarted) {
            lastTimestamp = System.currentTimeMillis();
            isStarted = true;
        }
    }

    public void stop() {
        if (isStarted) {
            previousTime += getLastTime();
            isStarted = false;
        }
    }

    public long getTime() {
        if (isStarted) {
            // Example: 300 ms stored and a span started 200 ms ago give 500.
            return getLastTime() + previousTime;
        } else {
            return previousTime;
        }
    }

    private long getLastTime() {
        checkIfStarted();
        long time = System.currentTimeMillis();
        return time - lastTimestamp;
    }

    private void checkIfStarted() {
        if (!isStarted) {
            throw new IllegalStateException("StopWatch is not running!");
        }
    }

    public long getTimeAndStartOver() {
        // Throws when stopped; otherwise it returns the full total and begins a fresh span from
        // zero while staying started.
        checkIfStarted();
        long oldLastTimestamp = lastTimestamp;
        long oldPreviousTime = previousTime;
        lastTimestamp = System.currentTimeMillis();
        previousTime = 0;
        return lastTimestamp - oldLastTimestamp + oldPreviousTime;
    }


}
