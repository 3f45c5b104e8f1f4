/*
 * Updates organization names from register data. Before matching, it asks the user whether minor
 * name differences may be applied automatically. When it applies a difference, it can record the
 * old name in the description, switch to the register's full or short name, and remember that
 * choice for later updates. Detecting differences is left to one shared name matcher, and
 * reviewing them to a name differences form.
 */
package si.quasara.blagajna.party.register;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

public class PartiesRegisterNameUpdater extends MatchingPartiesRegisterUpdater<NameMatchResult, PartyNameMatcher> {

    final PartyNameMatcher partyMatcher = new PartyNameMatcher();

    /**
     * Stays false until initialize stores the user's answer.
     */
    private boolean automaticMinorUpdates = false;

    @Override
    protected PartyNameMatcher getPartyMatcher() {
        return partyMatcher;
    }

    @Override
    protected void onBeforeMatching(Session session) {
    }

    @Override
    protected boolean handleMinorDifferencesAutomatically() {
        return automaticMinorUpdates;
    }

    @Override
    protected void initialize() {
        automaticMinorUpdates = askForAutomaticMinorUpdates();
    }

    private boolean askForAutomaticMinorUpdates() {
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(null,
            I18n.i18n(
                "PartiesRegisterUpdates.AutomaticMinorNameUpdatesDialogMessage",
                "Automatically change organization names if the only difference is ','?"),
            I18n.i18n(
                "PartiesRegisterUpdates.AutomaticMinorNameUpdatesDialogTitle",
                "Organizations update from registry"),
            MgOptionPane.OptionType.YES_NO_OPTION);

        // Any answer other than YES disables automatic minor updates.
        return answer == MgOptionPaneAnswer.YES;
    }

    @Override
    protected void onUpdateOrganization(Session session,
                                        Organization organization,
                                        NameMatchResult matchResult,
                                        UpdateOptions options) {

        // Results without a difference leave the organization untouched.
        if (matchResult.hasDifference()) {
            if (options.isSavePreviousValue()) {
                addOldNameToDescription(organization, matchResult.getOldValue());
            }
            String newName =
                options.isUpdateWithFullName()
                    ? matchResult.getPartyRegisterData().getFullName()
                    : matchResult.getPartyRegisterData().getName();

            // Storing the chosen form makes later matching propose the same full or short name,
            // because the name matcher reads this flag.
            setUseFullNameAtFutureUpdates(organization, options.isUpdateWithFullName());
            organization.setName(newName);
        }
    }

    @Override
    protected NameDifferencesForm getDifferencesForm(List<NameMatchResult> updateCandidates) {
        return new NameDifferencesForm(updateCandidates, this);
    }

    private void setUseFullNameAtFutureUpdates(Organization organization, boolean updateWithFullName) {
        // The flag is only written when its value actually changes.
        if(organization.isUseFullNameAtRegisterUpdates() != updateWithFullName) {
            organization.setUseFullNameAtRegisterUpdates(updateWithFullName);
        }
    }

    /**
     * Appends a localized "Old name:" line, placed on a new line when a description already
     * exists. With the default text, description "VIP" and old name "Acme" give "VIP\nOld name:
     * Acme".
     */
    private void addOldNameToDescription(Organization organization, String oldValue) {
        String currentDescription = organization.getDescription();
        boolean newLine = currentDescription != null && currentDescription.length() > 0;
        String newDescriptionLine = I18n.i18n("PartiesRegisterUpdater.OrganizationDescriptionChangePrefix.Name",
            "Old name:") + " " + oldValue;
        organization.setDescription(newLine ? (currentDescription + "\n" + newDescriptionLine) : newDescriptionLine);
    }

}
