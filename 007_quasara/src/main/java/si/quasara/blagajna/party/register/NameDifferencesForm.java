/*
 * Presents queued name differences and lets the user replace the organization's name with the
 * register's short name or its full name, or skip it. It shows the current name beside both
 * register names and disables the short-name choice when the register has none. The user's choice
 * and the save-previous-name flag are passed to the updater before moving on.
 */
package si.quasara.blagajna.party.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.WidgetI18n;

public class NameDifferencesForm extends DifferencesForm<NameMatchResult> {

    /**
     * Both buttons are assigned while the base constructor runs getActionButtons, so they must
     * stay without initializers.
     */
    private MgButton updateWithShortNameButton;
    private MgButton updateWithFullNameButton;

    public NameDifferencesForm(List<NameMatchResult> updateCandidates,
                               PartiesRegisterNameUpdater updater) {
        super(updateCandidates, updater);
    }

    @Override
    WidgetI18n getSavePreviousOptionLabel() {
        return I18n.widgetI18n("PartiesRegisterUpdater.SavePreviousNameCheckBox", "save previous name");
    }

    @Override
    protected void performAfterCurrentCandidateUpdated() {
        // This runs from nextCandidate for every shown candidate, so the enabled state follows the
        // current result.
        boolean shortNameAvailable = getCurrentMatchResult().getPartyRegisterData().isShortNameAvailable();
        updateWithShortNameButton.setEnabled(shortNameAvailable);
    }

    @Override
    protected String getDifferenceDescription(NameMatchResult matchResult) {
        PartyRegisterData partyRegisterData = matchResult.getPartyRegisterData();
        // A missing short name is shown as "/", which matches the disabled short-name button.
        return "\n\n" + I18n.i18n("PartiesRegisterUpdater.NameDifferenceFoundDialog.Old", "Current name:") +
                " " + matchResult.getOldValue() + "\n" + "\n" +
                I18n.i18n("PartiesRegisterUpdater.NameDifferenceFoundDialog.NewShort", "Short name in register:") +
                " " + (partyRegisterData.isShortNameAvailable() ? partyRegisterData.getName() : "/") + "\n" +
                I18n.i18n("PartiesRegisterUpdater.NameDifferenceFoundDialog.NewFull", "Full name in register:") +
                " " + partyRegisterData.getFullName() + "\n";
    }

    @Override
    protected List<MgButton> getActionButtons() {
        List<MgButton> buttons = new ArrayList<>();
        updateWithShortNameButton = new MgButton(I18n.widgetI18n(
                "PartiesRegisterUpdater.UpdateWithShortNameButton", "Update with &short name"));
        updateWithShortNameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passing false asks the updater for the short name. The next candidate is shown
                // only after the update call returns.
                update(false);
                showNextCandidate();
            }
        });
        buttons.add(updateWithShortNameButton);

        updateWithFullNameButton = new MgButton(I18n.widgetI18n(
                "PartiesRegisterUpdater.UpdateWithFullNameButton", "Update with &full name"));
        updateWithFullNameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                update(true);
                showNextCandidate();
            }
        });
        buttons.add(updateWithFullNameButton);
        return buttons;
    }

    /**
     * Builds the options from the checkbox and the chosen kind of name. The cast relies on updater
     * being a MatchingPartiesRegisterUpdater, even though the constructor takes a
     * PartiesRegisterNameUpdater.
     */
    private void update(boolean updateWithFullName) {
        UpdateOptions options = new UpdateOptions(isSavePreviousValue());
        options.setUpdateWithFullName(updateWithFullName);
        ((MatchingPartiesRegisterUpdater)updater).updateOrganization(getCurrentMatchResult(), options);
    }
}
