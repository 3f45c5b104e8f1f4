/*
 * Flags a bank-account mismatch between an organization and its register record. The result object
 * supplies lists of invalid and missing accounts, and only when either list is non-empty are both
 * full account lists stored as the differing values.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;

public class PartyBankAccountsMatcher implements PartyMatcher<BankAccountsMatchResult> {

    @Override
    public BankAccountsMatchResult match(Organization organization, PartyRegisterData partyRegisterData) {
        BankAccountsMatchResult result = new BankAccountsMatchResult(organization, partyRegisterData);
        boolean different = !result.getInvalidAccounts().isEmpty() || !result.getMissingAccounts().isEmpty();

        if (different) {
            result.setValueDifferent(organization.getBankAccounts(), partyRegisterData.getBankAccounts());
        }

        return result;
    }
}
