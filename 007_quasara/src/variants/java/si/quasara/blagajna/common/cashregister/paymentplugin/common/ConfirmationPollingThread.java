/*
 * Polls at a fixed interval until it is cancelled or a time limit passes. Each pass calls the
 * subclass's checkForConfirmation, and onTimeout is called if time runs out without a cancel. The
 * iButton reader is disabled for the whole run and re-enabled in finally, however the wait ends.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import si.quasara.blagajna.device.ibutton.IButtonReader;

public abstract class ConfirmationPollingThread extends Thread {

	/**
	 * Volatile, so a cancel from another thread is seen by the polling loop.
	 */
	private volatile boolean cancelled;
	private boolean finished = false;
	private long timeoutMilliseconds;
	private long intervalMilliseconds;

	public ConfirmationPollingThread(long timeoutMillis, long intervalMilliseconds) {
		this.timeoutMilliseconds = timeoutMillis;
		this.intervalMilliseconds = intervalMilliseconds;
	}

	public void cancel() {
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public void run() {
		setIButtonReaderState(false);
		
		try {
			waitForConfirmation();
		} catch (Throwable ex) {
			onException(ex.getMessage());
			return;
		} finally {
			setIButtonReaderState(true);
		}
	}

	private void waitForConfirmation() {
		long start = System.currentTimeMillis();

		// With a 140000 ms limit and a 2000 ms interval there are roughly 70 passes. A cancel is
		// noticed only at the start of a pass, so it can take up to one interval to have effect.
		while (System.currentTimeMillis() < start + timeoutMilliseconds) {
			try {
				if (cancelled) {
					finished = true;
					return;
				}
				checkForConfirmation();
			} catch (Exception ex) {
				// An exception from one check is reported, and polling continues with the next
				// pass.
				onException(ex.getMessage());
			}

			sleepMillis(intervalMilliseconds);
		}

		// A cancel that lands during the last sleep suppresses onTimeout even though the loop
		// ended on time.
		if (!cancelled) {
			onTimeout();
		}
	}

	protected abstract void onTimeout();

	protected abstract void checkForConfirmation();

	protected abstract void onException(String exceptionMessage);
	
	protected void setIButtonReaderState(boolean enabled) {
		IButtonReader.getInstance().setEnabled(enabled);
	}
	
	private void sleepMillis(long milliseconds) {
		try {
			// An interrupt is swallowed: it shortens one sleep but does not stop polling.
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
		}
	}

}
