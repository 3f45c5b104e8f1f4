/*
 * Updater for organization bank accounts: when applying a result, it adds to the organization's
 * registered identifiers the register accounts it lacks and removes the accounts the register
 * lacks. It has no pre-matching step and returns false from handleMinorDifferencesAutomatically.
 */
package si.quasara.blagajna.party.register;

import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.organization.Organization;

public class PartiesRegisterBankAccountUpdater 
        extends PartiesRegisterUpdater<BankAccountsMatchResult, PartyBankAccountsMatcher> {

    @Override
    protected void initialize() {
        
    }

    @Override
    protected void onBeforeMatching(Session session) {
    }

    @Override
    protected void onUpdateOrganization(Session session, Organization organization, BankAccountsMatchResult matchResult, 
            UpdateOptions answer) {
        // addAll and removeAll match by the collection's own equality, not by the alphanumeric,
        // case-insensitive comparison that built the two sets; the options argument is not read.
        if (!matchResult.getMissingAccounts().isEmpty()) {
            addAccounts(organization, matchResult.getMissingAccounts());
        }
        if (!matchResult.getInvalidAccounts().isEmpty()) {
            deleteInvalidAccounts(organization, matchResult.getInvalidAccounts());
        }
    }
    
    private void deleteInvalidAccounts(Organization organization, Set<BankAccountNumber> invalidAccounts) {
        organization.getRegisteredIdentifiers().removeAll(invalidAccounts);
    }
    
    private void addAccounts(Organization organization, Set<BankAccountNumber> missingAccounts) {
        organization.getRegisteredIdentifiers().addAll(missingAccounts);
    }

    /**
     * BankAccountDiffForm receives this updater and calls it with null options.
     */
    @Override
    protected DifferencesForm getDifferencesForm(List<BankAccountsMatchResult> updateCandidates) {
        return new BankAccountDiffForm(updateCandidates, this);
    }

    @Override
    protected PartyBankAccountsMatcher getPartyMatcher() {
        return new PartyBankAccountsMatcher();
    }

    @Override
    protected boolean handleMinorDifferencesAutomatically() {
        return false;
    }
}
