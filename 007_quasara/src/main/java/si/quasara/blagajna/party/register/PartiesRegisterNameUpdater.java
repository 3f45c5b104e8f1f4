/*
 * Synchronizes organization names with the parties register. Before the background scan starts,
 * initialize asks the user once whether small differences should be applied without a prompt. The
 * answer is kept in automaticMinorUpdates and read through handleMinorDifferencesAutomatically.
 * When a name change is applied, onUpdateOrganization can record the old name in the description,
 * then picks the full or short register name and stores that choice on the organization.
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
	 * Stays false until initialize runs; the base updater reads it through
	 * handleMinorDifferencesAutomatically.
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
		return this.automaticMinorUpdates;
	}

	@Override
	protected void initialize() {
		automaticMinorUpdates = askForAutomaticMinorUpdates();
	}

	private boolean askForAutomaticMinorUpdates() {

		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
				null,
				I18n.i18n("PartiesRegisterUpdates.AutomaticMinorNameUpdatesDialogMessage",
				"Automatically change organization names if the only difference is ','?"),
				I18n.i18n("PartiesRegisterUpdates.AutomaticMinorNameUpdatesDialogTitle",
				"Organizations update from registry"),
				MgOptionPane.OptionType.YES_NO_OPTION);

		// Any answer other than YES gives false.
		return answer == MgOptionPaneAnswer.YES;
	}

	@Override
	protected void onUpdateOrganization(
			Session session,
			Organization organization,
			NameMatchResult matchResult,
			UpdateOptions options) {

		if (matchResult.hasDifference()) {

			if (options.isSavePreviousValue()) {
				addOldNameToDescription(organization, matchResult.getOldValue());
			}

			// This option decides the name written now and, through setUseFullNameAtFutureUpdates,
			// the default stored for later register updates.
			String newName = options.isUpdateWithFullName()
					? matchResult.getPartyRegisterData().getFullName()
					: matchResult.getPartyRegisterData().getName();

			setUseFullNameAtFutureUpdates(organization, options.isUpdateWithFullName());
			organization.setName(newName);
		}
	}

	@Override
	protected NameDifferencesForm getDifferencesForm(List<NameMatchResult> updateCandidates) {
		return new NameDifferencesForm(updateCandidates, this);
	}

	private void setUseFullNameAtFutureUpdates(Organization organization, boolean updateWithFullName) {
		// Writes the flag only when it differs from the stored value.
		if (organization.isUseFullNameAtRegisterUpdates() != updateWithFullName) {
			organization.setUseFullNameAtRegisterUpdates(updateWithFullName);
		}
	}

	private void addOldNameToDescription(
			Organization organization,
			String oldValue
			) {

		String currentDescription = organization.getDescription();
		// A null or empty description receives the new line alone; otherwise the line is appended
		// after a line break. With the default text, the description "Supplier" and the old name
		// "ABC" become "Supplier\nOld name: ABC".
		boolean newLine = currentDescription != null && currentDescription.length() > 0;
		String newDescriptionLine = I18n.i18n(
				"PartiesRegisterUpdater.OrganizationDescriptionChangePrefix.Name",
				"Old name:") + " " + oldValue;

		organization.setDescription(newLine
				? currentDescription + "\n" + newDescriptionLine
				: newDescriptionLine);
	}
}
