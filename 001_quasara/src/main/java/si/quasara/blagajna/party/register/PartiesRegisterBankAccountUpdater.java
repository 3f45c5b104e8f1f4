/*
 * Bank account variant of the matching updater. It compares accounts with one reused matcher and
 * never applies differences automatically. On update it adds the register's missing accounts to
 * the organization and removes the invalid ones. BankAccountsMatchResult never reports a minor
 * difference, so every difference reaches BankAccountDiffForm.
 */
package si.quasara.blagajna.party.register;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.organization.Organization;

public class PartiesRegisterBankAccountUpdater extends MatchingPartiesRegisterUpdater<BankAccountsMatchResult, PartyBankAccountsMatcher> {
    final PartyBankAccountsMatcher partyMatcher;

    public PartiesRegisterBankAccountUpdater() {
        partyMatcher = new PartyBankAccountsMatcher();
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void onUpdateOrganization(Session session, Organization organization, BankAccountsMatchResult matchResult, UpdateOptions options) {
        // Each step is skipped when its set is empty. Options are not read here, so the null
        // passed by the diff form's Update button works. Each set is copied into a new list before
        // it goes to the organization.
        if (!matchResult.getMissingAccounts().isEmpty()) addAccounts(organization, matchResult.getMissingAccounts());
        if (!matchResult.getInvalidAccounts().isEmpty()) deleteInvalidAccounts(organization, matchResult.getInvalidAccounts());
    }

    private void deleteInvalidAccounts(Organization organization, Set<BankAccount> invalidAccounts) {
        organization.removeBankAccounts(new ArrayList<>(invalidAccounts));
    }

    private void addAccounts(Organization organization, Set<BankAccount> missingAccounts) {
        organization.addBankAccounts(new ArrayList<>(missingAccounts));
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
