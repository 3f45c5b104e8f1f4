/*
 * Reports a bank account difference when the match result lists any invalid or missing accounts,
 * recording the organization's accounts as old and the register's account numbers as new.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;

public class PartyBankAccountsMatcher implements PartyMatcher<BankAccountsMatchResult> {

    @Override
    public BankAccountsMatchResult match(Organization organization, PartyRegisterData partyRegisterData) {
        boolean different;
        BankAccountsMatchResult result = new BankAccountsMatchResult(organization,partyRegisterData);
        // The comparison itself lives in BankAccountsMatchResult; this matcher only reads its two
        // lists.
        different = !result.getInvalidAccounts().isEmpty() || !result.getMissingAccounts().isEmpty();
        if (different) {
            result.setValueDifferent(organization.getBankAccounts(),partyRegisterData.getBankAccountNumbers());
        }
        return result;
    }
}
