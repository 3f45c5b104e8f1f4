/*
 * Generic base form that walks a list of match results one at a time. The message it shows is
 * built from the organization's name and VAT number plus a subclass-specific difference text, and
 * it can add a checkbox for keeping the previous value. Subclasses supply the checkbox label, the
 * description and the action buttons. MatchingForm drives the stepping, and nextCandidate picks
 * the result at the current index before the message is rebuilt.
 */
package si.quasara.blagajna.party.register;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.WidgetI18n;

public abstract class DifferencesForm<T extends MatchResult> extends MatchingForm {

    private final List<T> updateCandidates;

    private final JPanel optionsPanel;
    private MgCheckBox savePreviousValueCheckBox;
    private T currentMatchResult;

    public DifferencesForm(List<T> updateCandidates,
                           MatchingPartiesRegisterUpdater updater) {
        super(updater);
        this.updateCandidates = updateCandidates;
        optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        // This is called from the constructor before any subclass constructor body has run, so
        // overrides must not depend on subclass fields. Returning null leaves out the checkbox.
        WidgetI18n savePreviousOptionLabel = getSavePreviousOptionLabel();
        if (savePreviousOptionLabel != null) {
            savePreviousValueCheckBox = new MgCheckBox(savePreviousOptionLabel);
            savePreviousValueCheckBox.setSelected(false);
            optionsPanel.add(savePreviousValueCheckBox);
        }
        add(new LeftAlignedPanel(optionsPanel), BorderLayout.SOUTH);
    }

    @Override
    protected void nextCandidate() {
        // Uses the index before MatchingForm increments it, so the first call reads element 0.
        currentMatchResult = updateCandidates.get(super.getCurrentCandidateIndex());
        performAfterCurrentCandidateUpdated();
    }

    @Override
    protected MultiLineLabelPanel getMessageLabel() {
        // Example: with three candidates the first message starts with "(1/3)", because the index
        // is still 0 at this point.
        return new MultiLineLabelPanel("(" + (getCurrentCandidateIndex() + 1) + "/" + updateCandidates.size() + ")\n\n" +
                getMessage(currentMatchResult));
    }


    protected abstract void performAfterCurrentCandidateUpdated();

    public T getCurrentMatchResult() {
        return currentMatchResult;
    }

    public boolean isSavePreviousValue() {
        // Returns false when no checkbox exists, so forms without the option always report false.
        return savePreviousValueCheckBox != null && savePreviousValueCheckBox.isSelected();
    }

    private String getMessage(T matchResult) {
        Organization organization = matchResult.getOrganization();

        String message =
                I18n.i18n("PartiesRegisterUpdater.DifferenceFoundDialog.Message",
                        "Organization {0} has changes in register.\n" +
                                "Do you want to update organization with new data?",
                        new Object[]{organization.getName() + " (" + organization.getVatNumber() + ")"});

        return message + getDifferenceDescription(matchResult);
    }

    abstract String getDifferenceDescription(T matchResult);

    abstract WidgetI18n getSavePreviousOptionLabel();

}
