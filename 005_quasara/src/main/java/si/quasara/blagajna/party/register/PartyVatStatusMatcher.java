/*
 * Flags a difference when the organization's VAT liability differs from the register's, recording
 * the stored value as old and the register value as new. Only liability is compared here; the VAT
 * number itself is not checked.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;

public class PartyVatStatusMatcher implements PartyMatcher<VatStatusMatchResult> {

    @Override
    public VatStatusMatchResult match(Organization organization, PartyRegisterData partyRegisterData) {
        VatStatusMatchResult result = new VatStatusMatchResult(organization,partyRegisterData);
        if (organization.isVatLiable() != partyRegisterData.isVatLiable()) {
            result.setValueDifferent(organization.isVatLiable(),partyRegisterData.isVatLiable());
        }
        return result;
    }

}
