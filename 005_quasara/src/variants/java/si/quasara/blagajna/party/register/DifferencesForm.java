/*
 * Swing panel that walks a list of match results one at a time, showing a counter, the
 * organization and a subclass-built difference description, with subclass action buttons followed
 * by No and Cancel. Nothing is shown until the owner calls showNextCandidate. Each call takes the
 * next candidate and fires "NextCandidateShown"; running past the end or pressing Cancel fires
 * "Close" to registered ActionListeners. Subclasses supply their buttons and the optional
 * save-previous label from inside this constructor, so both are built before subclass field
 * initializers run.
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

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Dialog displayed to user when local system data and data from Parties register are different. User has option
 * to update data with newer one or to keep old data.
 */
public abstract class DifferencesForm<T extends MatchResult> extends JPanel {

    private final List<T> updateCandidates;
    
    /**
     * Assigned before getActionButtons is called below, so subclass code run from there already
     * sees it set.
     */
    protected final PartiesRegisterUpdater updater;
    
    private final MgButton cancelButton;
    
    private final MgButton noButton;
    
    private final JPanel buttonsPanel;
    
    private final JPanel optionsPanel;
    
    private MgCheckBox savePreviousValueCheckBox;
    
    private MultiLineLabelPanel messageLabel = new MultiLineLabelPanel("");
    
    /**
     * Index of the next candidate to show, not of the one on screen; showNextCandidate advances it
     * after displaying.
     */
    private int candidateIndex = 0;
    
    private T currentMatchResult;
    
    public DifferencesForm(List<T> updateCandidates, PartiesRegisterUpdater updater) {
        super(new BorderLayout());
        this.updater = updater;
        this.updateCandidates = updateCandidates;
        
        // No skips the current candidate without updating it, and Cancel abandons every remaining
        // candidate by firing "Close".
        noButton = new MgButton(MgOptionPane.OptionType.YES_NO_OPTION.getText(MgOptionPaneAnswer.NO));
        noButton.setAccelerator(MgOptionPane.OptionType.YES_NO_OPTION.getAccelerator(MgOptionPaneAnswer.NO));
        noButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showNextCandidate();
            }
        });
        
        cancelButton = new MgButton(MgOptionPane.OptionType.OK_CANCEL_OPTION.getText(MgOptionPaneAnswer.CANCEL));
        cancelButton.setAccelerator(MgOptionPane.OptionType.OK_CANCEL_OPTION.getAccelerator(MgOptionPaneAnswer.CANCEL));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed("Close");
            }
        });
        
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        // Subclass buttons come first, each followed by a 5-pixel gap, then No and Cancel.
        for (MgButton button : getActionButtons()) {
            buttonsPanel.add(button);
            buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        buttonsPanel.add(noButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonsPanel.add(cancelButton);
        
        optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        WidgetI18n savePreviousOptionLabel = getSavePreviousOptionLabel();
        if (savePreviousOptionLabel != null) {
            savePreviousValueCheckBox = new MgCheckBox(savePreviousOptionLabel);
            // The checkbox is unticked only here and is not reset between candidates, so one
            // choice carries over to later ones.
            savePreviousValueCheckBox.setSelected(false);
            optionsPanel.add(savePreviousValueCheckBox);
        }
        
        add(messageLabel, BorderLayout.NORTH);
        add(buttonsPanel, BorderLayout.LINE_END);
        add(new LeftAlignedPanel(optionsPanel), BorderLayout.SOUTH);
    }
    
    public void showNextCandidate() {
        // With an empty list the first call already fires "Close"; with three candidates the
        // fourth call does.
        if (candidateIndex >= updateCandidates.size()) {
            fireActionPerformed("Close");
            return;
        }
        
        currentMatchResult = updateCandidates.get(candidateIndex);
        // Runs after currentMatchResult is set and before the message is rebuilt, so subclasses
        // can adjust their buttons for the new candidate.
        performAfterCurrentCandidateUpdated();
        
        remove(messageLabel);
        // The counter is one-based: with candidateIndex 0 and three candidates the header reads
        // (1/3).
        messageLabel = new MultiLineLabelPanel("(" + (candidateIndex + 1) + "/" + updateCandidates.size() + ")" + "\n\n" +
                getMessage(currentMatchResult));
        add(messageLabel, BorderLayout.NORTH);
        
        revalidate();
        repaint();
        candidateIndex ++;
        fireActionPerformed("NextCandidateShown");
    }
    
    protected abstract void performAfterCurrentCandidateUpdated();
    
    public MatchResult getCurrentMatchResult() {
        return currentMatchResult;
    }
    
    public boolean isSavePreviousValue() {
        // False when the subclass gave no label and so no checkbox exists.
        return savePreviousValueCheckBox != null && savePreviousValueCheckBox.isSelected();
    }
    
    private String getMessage(T matchResult) {
        Organization organization = matchResult.getOrganization();
        // The organization's name with its VAT number in parentheses fills the {0} placeholder,
        // and the subclass description is appended.
        String message = I18n.i18n("PartiesRegisterUpdater.DifferenceFoundDialog.Message", 
                "Organization {0} has changes in register.\nDo you want to update organization with new data?", 
                organization.getName() + " (" + organization.getVatNumber() + ")");
        return message + getDifferenceDescription(matchResult);
    }
    
    abstract String getDifferenceDescription(T matchResult);
    
    protected abstract List<MgButton> getActionButtons();
    
    abstract WidgetI18n getSavePreviousOptionLabel();
    
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }
    
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }
    
    /**
     * Notifies the listeners held in the component's listenerList, with this panel as source and
     * the given command string.
     */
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
