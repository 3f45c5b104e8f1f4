/*
 * Base panel for payment plugin forms that counts down a timeout on a background thread. It shows
 * the remaining seconds in a label and, unless stopped first, shows a final message when time runs
 * out. Subclasses supply the label, the status panel, the timeout and the update command. Every
 * visible layout change is announced through fireActionPerformed so a listener can resize the
 * surrounding dialog. UI changes are posted to the Swing event queue, and the stop flag is shared
 * between that queue and the counting thread.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.StringUtils;

/**
 * Counting form is used as common form for cash register plugin's. It counts down and shows a final message
 * when the time runs out.
 */
public abstract class CountingForm extends JPanel implements ActionComponent {

    /**
     * Created once by startCounting and never cleared, so a form counts down at most once.
     */
    private Thread countingThread;
    /**
     * Set by stopCountingInternal and read by the counting thread before each tick and by the
     * posted final-message task.
     */
    private boolean stopCounting = false;

    public CountingForm() {
        super(new BorderLayout());
    }

    /**
     * Synchronised so that two callers cannot both see a null thread and start two countdowns; any
     * later call does nothing.
     */
    protected synchronized void startCounting() {
        if (countingThread == null) {
            countingThread = new Thread() {
                public void run() {
                    // Counts down including zero. With a timeout of 3 the label shows 3, 2, 1, 0,
                    // and the final message is posted after four one-second sleeps.
                    for (int i = getTimeoutSeconds(); i >= 0; i--) {
                        if (stopCounting) return;
                        final int currentSeconds = i; // final needed for anonymous method in EQ
                        EventQueue.invokeLater(
                                new Runnable() {
                                    public void run() {
                                        getCountingLabel().setText("Preostali " +
                                                "\u010das za izvedbo pla\u010dila: " + currentSeconds + " sekund");
                                        // Only the first tick makes the label visible and
                                        // announces the layout change; later ticks only change its
                                        // text.
                                        if (currentSeconds == getTimeoutSeconds()) {
                                            getCountingLabel().setVisible(true);
                                            fireActionPerformed(getFormUpdatedActionCommand());
                                        }
                                    }
                                }
                        );
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt ends the counting thread with an unchecked exception,
                            // so no final message is posted.
                            throw new RuntimeException(e);
                        }
                    }
                    EventQueue.invokeLater(
                            new Runnable() {
                                public void run() {
                                    // The flag is checked again here because a stop can arrive
                                    // after the loop ends but before this task runs on the event
                                    // queue.
                                    if (stopCounting) return;
                                    showFinalMessage("Čas za izvedbo plačila je potekel.");
                                }

                            }
                    );
                }
            };
            countingThread.start();
        }
    }

    /**
     * The thread is not interrupted; it sees the flag at its next tick, about a second later at
     * most.
     */
    protected void stopCountingInternal() {
        this.stopCounting = true;
        getCountingLabel().setVisible(false);
    }

    // ACTION COMPONENT METHODS
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Listeners run synchronously on whatever thread calls this, which can be the event queue or a
     * caller's thread.
     */
    protected void fireActionPerformed(String actionCommand) {

        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void updateStatusLabel(final String text) {
        EventQueue.invokeLater(
                new Runnable() {
                    public void run() {
                        // The panel is assumed to hold only the MultiLineLabelPanel added by
                        // updateLabel, so component 0 is cast to it.
                        boolean isLabelShown = getStatusPanel().getComponentCount() > 0;
                        if (!isLabelShown) {
                            updateLabel();
                        } else {
                            MultiLineLabelPanel existingLabelPanel = (MultiLineLabelPanel) getStatusPanel().getComponent(0);
                            // Rebuilding is skipped when the text is unchanged, which avoids an
                            // extra layout-update event.
                            if (!existingLabelPanel.getText().equals(text)) {
                                updateLabel();
                            }
                        }
                    }

                    private void updateLabel() {
                        MultiLineLabelPanel label = new MultiLineLabelPanel(StringUtils.emptyIfNull(text));
                        label.setAlignmentX(CENTER_ALIGNMENT);
                        JPanel statusPanel = getStatusPanel();
                        statusPanel.removeAll();
                        statusPanel.add(label);
                        statusPanel.validate();
                        // Fired after validate so that listeners resize to the new content.
                        fireActionPerformed(getFormUpdatedActionCommand());
                    }
                }
        );
    }

    protected abstract JPanel getStatusPanel();

    abstract void showFinalMessage(String text);

    protected abstract MgLabel getCountingLabel();

    protected abstract int getTimeoutSeconds();

    protected abstract String getFormUpdatedActionCommand();

}
