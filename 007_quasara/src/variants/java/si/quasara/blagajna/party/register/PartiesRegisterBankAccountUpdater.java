/*
 * Brings an organization's registered bank accounts in line with the register. Accounts the
 * matcher reports as missing are added, and those reported as invalid are removed. Minor
 * differences are never handled automatically, so every change goes through the user's review.
 */
package si.quasara.blagajna.party.register;

import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.organization.Organization;

public class PartiesRegisterBankAccountUpdater extends
		MatchingPartiesRegisterUpdater<BankAccountsMatchResult, PartyBankAccountsMatcher> {

	final PartyBankAccountsMatcher partyMatcher = new PartyBankAccountsMatcher();

	@Override
	protected void initialize() {
	}

	@Override
	protected void onUpdateOrganization(
			Session session,
			Organization organization,
			BankAccountsMatchResult matchResult,
			UpdateOptions answer
			) {

		// Each step runs only when its set is non-empty. Additions happen before removals, so an
		// account present in both sets ends up removed.
		if (!matchResult.getMissingAccounts().isEmpty()) {
			addAccounts(organization, matchResult.getMissingAccounts());
		}

		if (!matchResult.getInvalidAccounts().isEmpty()) {
			deleteInvalidAccounts(organization, matchResult.getInvalidAccounts());
		}
	}

	private void deleteInvalidAccounts(
			Organization organization,
			Set<BankAccountNumber> invalidAccounts
			) {

		// Works in place on the collection returned by getRegisteredIdentifiers.
		organization.getRegisteredIdentifiers().removeAll(invalidAccounts);
	}

	private void addAccounts(Organization organization, Set<BankAccountNumber> missingAccounts) {
		organization.getRegisteredIdentifiers().addAll(missingAccounts);
	}

	@Override
	protected DifferencesForm getDifferencesForm(List<BankAccountsMatchResult> updateCandidates) {
		return new BankAccountDiffForm(updateCandidates, this);
	}

	@Override
	protected PartyBankAccountsMatcher getPartyMatcher() {
		return partyMatcher;
	}

	@Override
	protected void onBeforeMatching(Session session) {
	}

	@Override
	protected boolean handleMinorDifferencesAutomatically() {
		return false;
	}
}
