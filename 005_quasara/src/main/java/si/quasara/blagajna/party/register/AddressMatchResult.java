/*
 * Match result for an organization's geographic address against register data; isMinorDifference
 * always returns false, so no address difference is classed as minor.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;

public class AddressMatchResult extends MatchResult<GeographicAddress> {

    public AddressMatchResult(Organization organization, PartyRegisterData partyRegisterData) {
        super(organization, partyRegisterData);
    }
    
    @Override
    public boolean isMinorDifference() {
        return false;
    }
}
