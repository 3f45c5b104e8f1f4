/*
 * Match result for VAT liability with Boolean old and new values. It never reports a minor
 * difference, so VAT changes are never applied automatically and always wait for the user.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;

public class VatStatusMatchResult extends MatchResult<Boolean> {

    public VatStatusMatchResult(Organization organization, PartyRegisterData partyRegisterData) {
        super(organization,partyRegisterData);
    }

    @Override
    public boolean isMinorDifference() {
        return false;
    }


}
