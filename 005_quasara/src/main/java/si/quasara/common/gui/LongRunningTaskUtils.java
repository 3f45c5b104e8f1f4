/*
 * Runs a LongRunningTask on a SwingWorker background thread while a modal progress dialog shows
 * the task's texts, a percentage bar and, for interruptible tasks, a cancel button. The task
 * reports progress through a callback that publishes only changed statuses, and process() applies
 * the newest one on the event thread. The worker marks the shared progress panel "Finished" and
 * notifies it, so runTask can wait up to the dialog delay and skip the dialog for tasks that end
 * quickly. done() disposes the dialog, rethrows task failures and then calls
 * performAfterCompletion.
 */
package si.quasara.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import si.quasara.blagajna.common.ProgressPanel;
import si.quasara.common.Pair;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;

public class LongRunningTaskUtils {

	/**
	 * Milliseconds runTask waits for the worker to finish before it decides to show the dialog.
	 */
	private static final long DEFAULT_DIALOG_DELAY = 250l;

	public static void runTask(JComponent owner, LongRunningTask task) {
		runTask(owner, task, DEFAULT_DIALOG_DELAY);
	}

	/**
	 * Returns once the dialog has closed, or right after the wait when the worker finished within
	 * dialogDelay; a zero or negative delay skips the wait.
	 */
	public static void runTask(JComponent owner, final LongRunningTask task, long dialogDelay) {
		final ProgressPanel progressPanel = new ProgressPanel();
		progressPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		progressPanel.setTopLabelText(task.getMajorText());

		if (task.isMinorTextVisible()) {
			progressPanel.setBottomLabelText(task.getMinorText());
		} else {
			progressPanel.setBottomLabelVisible(false);
		}

		// Cancel is offered only for interruptible tasks, matching the listener below, which calls
		// interrupt only for them.
		progressPanel.setCancelVisible(task instanceof InterruptibleLongRunningTask);
		progressPanel.getProgressBar().setStringPainted(true);
		progressPanel.getProgressBar().setString("");
		progressPanel.getProgressBar().setMinimum(0);
		// A range of 0 to 100 lets a published percentage be used directly as the bar value.
		progressPanel.getProgressBar().setMaximum(100);
		final MgDialog dialog = new MgDialog(owner, task.getTitle(), true, progressPanel);
		dialog.setResizable(false);
		final SwingWorker<Object, Pair<Integer, String>> worker = new SwingWorker<Object, Pair<Integer, String>>() {

			@Override
			protected Object doInBackground() throws Exception {
				try {
					task.run(new ProgressCallBack() {
						private Pair<Integer, String> currentStatus;

						@Override
						public void updateProgress(Integer percent) {
							updateProgress(percent, "");
						}

						@Override
						public void updateProgress(Integer percent, String text) {
							// A null percent becomes a null status, which process() shows as an
							// indeterminate bar.
							Pair<Integer, String> newStatus = percent == null ? null : new Pair<Integer, String>(percent, text);

							// Repeated updateProgress(40, "a") calls publish once, but a null
							// percent is published on every call, and the first non-null status
							// after it is always published.
							if (currentStatus == null || percent == null || !currentStatus.equals(newStatus)) {
								publish(newStatus);
								currentStatus = newStatus;
							}
						}
					});
				} catch (RuntimeException e) {
					// Signals completion before rethrowing, so runTask stops waiting and does not
					// show the dialog for a task that already failed.
					synchronized (progressPanel) {
						progressPanel.putClientProperty("Finished", Boolean.TRUE);
						progressPanel.notifyAll();
					}

					throw e;
				}

				// Same signal on normal completion; showDialog reads this client property on the
				// event thread.
				synchronized (progressPanel) {
					progressPanel.putClientProperty("Finished", Boolean.TRUE);
					progressPanel.notifyAll();
				}

				return null;
			}

			@Override
			protected void process(List<Pair<Integer, String>> chunks) {
				// Publishes may be coalesced into one batch, so only the last status is applied.
				if (!chunks.isEmpty()) {
					Pair<Integer, String> pair = chunks.get(chunks.size() - 1);
					// Texts are read from the task again on each batch, so the task can change
					// them while it runs.
					progressPanel.setTopLabelText(task.getMajorText());
					progressPanel.setBottomLabelText(task.getMinorText());

					if (pair == null) {
						progressPanel.getProgressBar().setIndeterminate(true);
					} else {
						progressPanel.getProgressBar().setIndeterminate(false);
						progressPanel.getProgressBar().setValue(pair.getFirst());
						progressPanel.getProgressBar().setString(pair.getFirst() + "%");

						// A non-empty text shows the bottom label even if it was hidden at start;
						// an empty one keeps the previous text.
						if (pair.getSecond() != null && !pair.getSecond().equals("")) {
							progressPanel.setBottomLabelVisible(true);
							progressPanel.setBottomLabelText(pair.getSecond());
						}
					}
				}
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} catch (CancellationException e) {
					/*
					 * Consume, this is expected from a user canceling
					 * the task.
					 */
				} catch (ExecutionException e) {
					// A UserException is rethrown as is, other runtime exceptions unchanged, and
					// checked causes wrapped; the finally disposes the dialog in every case.
					if (e.getCause() instanceof UserException) {
						dialog.dispose();
						throw (UserException) e.getCause();
					} else if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					} else {
						throw new RuntimeException(e.getCause());
					}
				} finally {
					dialog.dispose();
				}

				// Reached only on success or cancellation, because every other outcome throws
				// first.
				task.performAfterCompletion();
			}
		};

		progressPanel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Cancel".equals(e.getActionCommand())) {
					// Disabled after the first press, so interrupt is requested only once.
					progressPanel.setCancelEnabled(false);

					if (task instanceof InterruptibleLongRunningTask) {
						InterruptibleLongRunningTask interruptibleTask = (InterruptibleLongRunningTask) task;
						interruptibleTask.interrupt(worker);
					}
				}
			}
		});

		worker.execute();

		if (dialogDelay > 0) {
			try {
				synchronized (progressPanel) {
					// notifyAll from the worker ends this wait early.
					progressPanel.wait(dialogDelay);
				}
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}

		// The dialog is modal, so setVisible blocks until done() disposes it. The check and the
		// showing run on the event thread, where done() runs, so done() cannot come between them.
		Runnable showDialog = new Runnable() {
			@Override
			public void run() {
				if (!Boolean.TRUE.equals(progressPanel.getClientProperty("Finished"))) {
					dialog.setVisible(true);
				}
			}
		};
		// Off the event thread, invokeAndWait keeps the caller blocked until the modal dialog
		// closes.
		if (SwingUtilities.isEventDispatchThread()) {
			showDialog.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(showDialog);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				// A failure inside showDialog is unwrapped and rethrown unchecked.
				throw new RuntimeException(e.getCause());
			}
		}
	}

}
