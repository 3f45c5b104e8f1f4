/*
 * Runs a polling loop on its own thread that calls a subclass's confirmation check at a fixed
 * interval until the thread is cancelled or a timeout elapses. The iButton reader is switched off
 * for the whole run and switched back on afterwards. Subclasses supply the check, the timeout
 * handler and the error handler. Other threads steer the loop only through the volatile cancelled
 * and finished flags, which cancel and finish set. onTimeout fires only when the deadline passes
 * with neither flag set.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import si.quasara.blagajna.device.ibutton.IButtonReader;

public abstract class ConfirmationPollingThread extends Thread {

    private volatile boolean cancelled;
    private volatile boolean finished = false;

    private long timeoutMilliseconds;
    private long intervalMilliseconds;

    public ConfirmationPollingThread(long timeoutMilliseconds, long intervalMilliseconds) {
        this.timeoutMilliseconds = timeoutMilliseconds;
        this.intervalMilliseconds = intervalMilliseconds;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void finish() {
        this.finished = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        // The reader is disabled before any polling starts; the finally block turns it back on
        // even if an error escapes the loop.
        setIButtonReaderState(false);

        try {
            waitForConfirmation();
        } catch (Throwable ex) {
            onException(ex.getMessage());
        } finally {
            setIButtonReaderState(true);
        }
    }

    private void waitForConfirmation() {
        long startTimestamp = System.currentTimeMillis();

        // The deadline is fixed once, at the start, so checks keep coming until it passes; with a
        // 60000 ms timeout and a 1000 ms interval that is roughly sixty checks, fewer if checks
        // are slow.
        while (System.currentTimeMillis() < startTimestamp + timeoutMilliseconds) {
            try {
                // A cancel is seen only at the top of a pass, so it takes effect at most one
                // interval plus one check after cancel is called.
                if (cancelled) {
                    finished = true;
                    return;
                }

                // An exception from one check is reported through onException, and polling carries
                // on with the next interval unless onException cancelled it.
                checkForConfirmation();
            } catch (Exception ex) {
                onException(ex.getMessage());
            }

            sleepMillis(intervalMilliseconds);
        }

        if (!cancelled && !finished) {
            onTimeout();
        }
    }

    protected abstract void onTimeout();
    protected abstract void checkForConfirmation();
    protected abstract void onException(String exceptionMessage);

    protected void setIButtonReaderState(boolean enabled) {
        IButtonReader.getInstance().setEnabled(enabled);
    }

    /**
     * An interrupt only cuts the current sleep short and is swallowed, so it does not end the
     * loop.
     */
    private void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // ignored
        }
    }

}
