/*
 * Register update for organization names. At the start of each run it asks whether minor name
 * differences may be applied automatically, and the base updater then matches names. When an
 * update is applied, the old name can be appended to the organization's description. The
 * organization gets either the register's short name or its full name, and that choice is stored
 * on the organization for later runs.
 */
package si.quasara.blagajna.party.register;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

public class PartiesRegisterNameUpdater extends PartiesRegisterUpdater<NameMatchResult,PartyNameMatcher> {

    /**
     * Holds the answer to the start-up question; the base updater reads it for each minor
     * difference found during the run.
     */
    private boolean automaticMinorUpdates = false;

    @Override
    protected PartyNameMatcher getPartyMatcher() {
        return new PartyNameMatcher();
    }

    @Override
    protected boolean handleMinorDifferencesAutomatically() {
        return automaticMinorUpdates;
    }

    @Override
    protected void initialize() {
        // Called by the base updater before the matching task starts, so the question appears once
        // per run.
        automaticMinorUpdates = askForAutomaticMinorUpdates();
    }

    @Override
    protected void onBeforeMatching(Session session) {

    }

    private boolean askForAutomaticMinorUpdates() {
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                null,
                I18n.i18n("PartiesRegisterUpdates.AutomaticMinorNameUpdatesDialogMessage","Automatically change organization names if the only difference is ','?"),
                I18n.i18n("PartiesRegisterUpdates.AutomaticMinorNameUpdatesDialogTitle","Organizations update from registry"),
                MgOptionPane.OptionType.YES_NO_OPTION);
        return answer == MgOptionPaneAnswer.YES;
    }

    @Override
    protected void onUpdateOrganization(Session session, Organization organization, NameMatchResult matchResult, UpdateOptions options) {
        if (matchResult.hasDifference()) {
            if (options.isSavePreviousValue()) {
                addOldNameToDescription(organization, matchResult.getOldValue());
            }
            // The name form comes from the options, not from the organization's stored preference;
            // the automatic path in the base updater fills the options from that stored
            // preference.
            String newName = options.isUpdateWithFullName() ? matchResult.getPartyRegisterData().getFullName() : matchResult.getPartyRegisterData().getName();
            // Storing the choice makes later matches report the same name form as the new value.
            setUseFullNameAtFutureUpdates(organization, options.isUpdateWithFullName());
            organization.setName(newName);

        }
    }

    @Override
    protected NameDifferencesForm getDifferencesForm(List<NameMatchResult> updateCandidates) {
        return new NameDifferencesForm(updateCandidates, this);
    }

    private void setUseFullNameAtFutureUpdates(Organization organization, boolean updateWithFullName) {
        if (organization.useFullNameAtRegisterUpdates() != updateWithFullName) {
            organization.setUseFullNameAtRegisterUpdates(updateWithFullName);
        }
    }

    /**
     * Appends a line after a newline, or starts the description when it is null or empty. Example:
     * the description "Client" and old name "Acme" give "Client\nOld name: Acme" with the default
     * English text.
     */
    private void addOldNameToDescription(Organization organization, String oldValue) {
        String currentDescription = organization.getDescription();
        boolean newLine = currentDescription != null && currentDescription.length() > 0;
        String newDescriptionLine = I18n.i18n("PartiesRegisterUpdater.OrganizationDescriptionChangePrefix.Name","Old name:") + " " + oldValue;
        organization.setDescription(newLine ? (currentDescription + "\n" + newDescriptionLine) : newDescriptionLine);
    }
}
