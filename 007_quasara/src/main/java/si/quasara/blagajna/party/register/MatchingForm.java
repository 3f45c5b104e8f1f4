/*
 * Base Swing panel for stepping the user through update candidates. It has a message area on top
 * and a row of buttons: the subclass's action buttons, followed by No and Cancel. Each
 * showNextCandidate call lets the subclass select the candidate at the current index, replaces the
 * message panel, advances the index and notifies listeners with "NextCandidateShown". Once the
 * index reaches the updater's candidate count, or when Cancel is pressed, listeners receive
 * "Close" instead. Nothing is shown until the first showNextCandidate call.
 */
package si.quasara.blagajna.party.register;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

public abstract class MatchingForm extends JPanel {

    private final MgButton cancelButton;
    private final MgButton noButton;
    private final JPanel buttonsPanel;
    /**
     * Starts as an empty placeholder so the first showNextCandidate has a component to remove.
     */
    private MultiLineLabelPanel messageLabel = new MultiLineLabelPanel("");

    protected final PartiesRegisterUpdater updater;

    /**
     * Counts the candidates already shown, which is also the index of the next one to show.
     */
    private int candidateIndex = 0;

    public MatchingForm(PartiesRegisterUpdater updater) {
        super(new BorderLayout());
        this.updater = updater;
        noButton = new MgButton(MgOptionPane.OptionType.YES_NO_OPTION.getText(MgOptionPaneAnswer.NO));
        noButton.setAccelerator(MgOptionPane.OptionType.YES_NO_OPTION.getAccelerator(MgOptionPaneAnswer.NO));
        noButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showNextCandidate();
            }
        });

        cancelButton = new MgButton(
                MgOptionPane.OptionType.OK_CANCEL_OPTION.getText(MgOptionPaneAnswer.CANCEL));
        cancelButton.setAccelerator(
                MgOptionPane.OptionType.OK_CANCEL_OPTION.getAccelerator(MgOptionPaneAnswer.CANCEL));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed("Close");
            }
        });

        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        // getActionButtons is called here, during construction, so subclasses create their buttons
        // before their own constructors run.
        for (MgButton button : getActionButtons()) {
            buttonsPanel.add(button);
            buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        buttonsPanel.add(noButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonsPanel.add(cancelButton);

        add(messageLabel, BorderLayout.NORTH);
        add(buttonsPanel, BorderLayout.LINE_END);
    }

    protected void showNextCandidate() {
        // The check uses the updater's count, not the subclass list, so both must refer to the
        // same candidates. Example: with 2 candidates, the first two calls show them and the third
        // call fires "Close".
        if (candidateIndex >= updater.getCandidatesSize()) {
            fireActionPerformed("Close");
            return;
        }

        nextCandidate();

        // The message panel is replaced rather than updated, so revalidate and repaint are needed
        // for the new one to appear.
        remove(messageLabel);
        messageLabel = getMessageLabel();
        add(messageLabel, BorderLayout.NORTH);
        revalidate();
        repaint();
        // The index is incremented only after getMessageLabel, so that method still sees the
        // zero-based index of the candidate being shown.
        candidateIndex++;
        fireActionPerformed("NextCandidateShown");
    }

    protected int getCurrentCandidateIndex() {
        return candidateIndex;
    }

    protected abstract void nextCandidate();

    protected abstract MultiLineLabelPanel getMessageLabel();

    protected abstract List<MgButton> getActionButtons();

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    protected void fireActionPerformed(ActionEvent event) {
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }
}
