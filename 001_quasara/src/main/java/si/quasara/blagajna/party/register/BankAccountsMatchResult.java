/*
 * Compares an organization's bank accounts with the accounts the register holds for it and keeps
 * two sets. One holds register accounts the organization does not have; the other holds
 * organization accounts the register does not list. Both sets are computed once in the constructor
 * and then read by the diff form and the updater.
 */
package si.quasara.blagajna.party.register;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.util.StringUtils;

public class BankAccountsMatchResult extends MatchResult<Set<BankAccount>> {
    private Set<BankAccount> missingAccounts; //not present in party
    private Set<BankAccount> invalidAccounts; //no longer relevant
    /**
     * Organization accounts whose bank carries one of these SWIFT codes are never reported as
     * invalid; register accounts are not filtered by this list.
     */
    private static final List<String> IGNORED_SWIFTS;
    static {
        IGNORED_SWIFTS = new ArrayList<>();
        IGNORED_SWIFTS.add("BSLJSI2XXXX");
        IGNORED_SWIFTS.add("UJPLSI2DICL");
    }

    public BankAccountsMatchResult(Organization organization, PartyRegisterData partyRegisterData) {
        super(organization, partyRegisterData);
        // Only the organization side is filtered, so accounts at ignored banks survive when the
        // updater removes invalid accounts.
        invalidAccounts = findMissingAccounts(removeIgnoredBankAccounts(organization.getBankAccounts()), partyRegisterData.getBankAccounts());
        missingAccounts = findMissingAccounts(partyRegisterData.getBankAccounts(), organization.getBankAccounts());
    }

    private Set<BankAccount> removeIgnoredBankAccounts(Set<BankAccount> bankAccounts) {
        Set<BankAccount> bankAccountSet = new HashSet<>();
        for (BankAccount bankAccount : bankAccounts)
            if (bankAccount.getBank() == null || !IGNORED_SWIFTS.contains(bankAccount.getBank().getSwift()))
                bankAccountSet.add(bankAccount);
        return bankAccountSet;
    }

    @Override
    public boolean isMinorDifference() {
        return false;
    }

    /**
     * Returns, in a new set, the accounts of searchList that have no matching number in
     * targetList; an empty searchList yields an empty set.
     */
    private Set<BankAccount> findMissingAccounts(Set<BankAccount> searchList, Set<BankAccount> targetList) {
        Set<BankAccount> list = new HashSet<>();
        for (BankAccount account : searchList)
            if (!containsAccount(targetList, account))
                list.add(account);
        return list;
    }

    /**
     * Numbers match when their extractAlphaNumeric forms are equal ignoring case, so "ab12" and
     * "AB12" count as the same account; each lookup scans targetList linearly.
     */
    private boolean containsAccount(Set<BankAccount> targetList, BankAccount account) {
        for (BankAccount targetAccount : targetList)
            if (StringUtils.extractAlphaNumeric(targetAccount.getNumber()).equalsIgnoreCase(StringUtils.extractAlphaNumeric(account.getNumber())))
                return true;
        return false;
    }

    public Set<BankAccount> getMissingAccounts() {
        return missingAccounts;
    }

    public Set<BankAccount> getInvalidAccounts() {
        return invalidAccounts;
    }
}
