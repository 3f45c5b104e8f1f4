package si.quasara.common.systemutils;

public interface SystemSleepListener {
    /**
     * Seconds are truncated from the measured gap, so the value is at least 10.
     */
    void sleepDetected(long sleepTimeSeconds);
}
