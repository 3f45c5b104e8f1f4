/*
 * Compares an organization's bank accounts with the register's in both directions at construction
 * and keeps the two one-sided differences as sets; isMinorDifference is always false.
 */
package si.quasara.blagajna.party.register;

import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.util.StringUtils;

public class BankAccountsMatchResult extends MatchResult<Set<BankAccountNumber>> {
    
    private Set<BankAccountNumber> missingAccounts;
    
    private Set<BankAccountNumber> invalidAccounts;

    public BankAccountsMatchResult(Organization organization, PartyRegisterData partyRegisterData) {
        super(organization, partyRegisterData);
        // Invalid means held by the organization but absent from the register; missing, on the
        // next line, means listed in the register but absent from the organization.
        invalidAccounts = findMissingAccounts(organization.getBankAccounts(), partyRegisterData.getBankAccountNumbers());
        missingAccounts = findMissingAccounts(partyRegisterData.getBankAccountNumbers(), organization.getBankAccounts());
    }

    @Override
    public boolean isMinorDifference() {
        return false;
    }
    
    private Set<BankAccountNumber> findMissingAccounts(Set<BankAccountNumber> searchList, Set<BankAccountNumber> targetList) {
        Set<BankAccountNumber> list = new HashSet<BankAccountNumber>();
        
        for (BankAccountNumber account : searchList) {
            if (!containsAccount(targetList, account)) {
                list.add(account);
            }
        }
        
        return list;
    }
    
    /**
     * Linear scan that treats two accounts as the same when their identifiers match ignoring case
     * after StringUtils.extractAlphaNumeric, so BankAccountNumber equality is not used and each
     * lookup costs one pass over the target set.
     */
    private boolean containsAccount(Set<BankAccountNumber> targetList, BankAccountNumber account) {
        for (BankAccountNumber targetAccount : targetList) {
            if (StringUtils.extractAlphaNumeric(targetAccount.getIdentifier()).equalsIgnoreCase(
                    StringUtils.extractAlphaNumeric(account.getIdentifier()))) {
                return true;
            }
        }
        return false;
    }

    public Set<BankAccountNumber> getMissingAccounts() {
        return missingAccounts;
    }

    public Set<BankAccountNumber> getInvalidAccounts() {
        return invalidAccounts;
    }
}
