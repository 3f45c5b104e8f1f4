/*
 * Base panel for transaction forms that shows a countdown and publishes ActionEvents to its
 * listeners. startCounting runs a background thread that ticks once per second and pushes each
 * label update onto the Swing event queue. When the count passes zero, the thread asks the
 * subclass to show a timeout message. stopCountingInternal and resetTimer only set flags, and the
 * thread checks those flags at the start of each tick. Subclasses supply the status panel, the
 * counting label, the timeout, the update command and the final-message display.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.StringUtils;

public abstract class CountingForm extends JPanel implements ActionComponent {

	/**
	 * Never cleared once created, so only the first startCounting call starts a thread.
	 */
	private Thread countingThread;
	/**
	 * Read by the counting thread once per tick, so a stop takes effect within about a second.
	 */
	private boolean stopCounting = false;
	private boolean resetTimerRequested = false;

	public CountingForm() {
		super(new BorderLayout());
	}

	protected synchronized void startCounting() {
		if (countingThread == null) {
			Runnable countingTask = () -> {
				int seconds = getTimeoutSeconds();
				// Counts from the timeout down to zero inclusive. A 60-second timeout shows 60
				// through 0, which is 61 ticks.
				while (seconds >= 0) {
					if (stopCounting) {
						return;
					}
					if (resetTimerRequested) {
						resetTimerRequested = false;
						// A reset restores the full timeout. The next tick then equals the
						// timeout, so the label is shown again and an update event fires.
						seconds = getTimeoutSeconds();
					}
					// Copied into an effectively final local so the queued lambda sees this tick's
					// value.
					int secondsLeft = seconds;
					EventQueue.invokeLater(() -> {
						getCountingLabel().setText("Preostali čas za izvedbo plačila: " + secondsLeft + " sekund");
						// Only the first tick, or the first tick after a reset, makes the label
						// visible and notifies listeners. Later ticks just change the text.
						if (secondsLeft == getTimeoutSeconds()) {
							getCountingLabel().setVisible(true);
							fireActionPerformed(getFormUpdatedActionCommand());
						}
					});
					try {
						Thread.sleep(1000);
						seconds--;
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				// Reached only when time runs out. A stop, even one during the last second, shows no
				// timeout message.
				EventQueue.invokeLater(() -> {
					if (!stopCounting) showFinalMessage("Čas za izvedbo plačila je potekel.",
						AbstractTransactionForm.CLOSE_BUTTON_ICON.NONE);
				});
			};
			countingThread = new Thread(countingTask);
			countingThread.start();
		}
	}

	protected void stopCountingInternal() {
		stopCounting = true;
		// Hides the label right away, while the thread notices the flag on its next tick.
		getCountingLabel().setVisible(false);
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Calls every registered listener synchronously on the calling thread. Calls made from the
	 * event-queue runnables in this class therefore reach listeners on the Swing event thread.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	public void updateStatusLabel(String text) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The status panel is expected to hold only the MultiLineLabelPanel added by
				// updateLabel. Component 0 is cast on that assumption.
				boolean isLabelShown = getStatusPanel().getComponentCount() > 0;
				if (!isLabelShown) {
					updateLabel();
				} else {
					MultiLineLabelPanel existingLabelPanel = (MultiLineLabelPanel) getStatusPanel()
						.getComponent(0);
					// Repeating the current text rebuilds nothing and fires no update event.
					if (!existingLabelPanel.getText().equals(text)) {
						updateLabel();
					}
				}
			}

			private void updateLabel() {
				// Null text becomes an empty label. The old label is replaced rather than edited,
				// and listeners are told the form's content changed.
				MultiLineLabelPanel label = new MultiLineLabelPanel(StringUtils.emptyIfNull(text));
				label.setAlignmentX(0.5f);
				JPanel statusPanel = getStatusPanel();
				label.setForeground(Color.BLACK);
				statusPanel.removeAll();
				statusPanel.add(label);
				statusPanel.validate();
				fireActionPerformed(getFormUpdatedActionCommand());
			}
		});
	}

	protected abstract JPanel getStatusPanel();

	abstract void showFinalMessage(String text, AbstractTransactionForm.CLOSE_BUTTON_ICON icon);

	protected abstract MgLabel getCountingLabel();

	protected abstract int getTimeoutSeconds();

	protected abstract String getFormUpdatedActionCommand();

	public void resetTimer() {
		resetTimerRequested = true;
	}

}
