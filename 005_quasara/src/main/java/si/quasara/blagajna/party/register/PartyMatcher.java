/*
 * Contract for comparing one stored organization with its register record and returning a typed
 * match result.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;

public interface PartyMatcher<T extends MatchResult> {

    T match(Organization organization, PartyRegisterData partyRegisterData);
}
