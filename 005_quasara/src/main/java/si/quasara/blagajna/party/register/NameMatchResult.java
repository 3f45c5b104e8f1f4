/*
 * Match result for an organization's name; its minor-difference test removes commas from the old
 * and new names and hands both to PartyNameMatcher.namesEquals.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.util.StringUtils;

public class NameMatchResult extends MatchResult<String> {

    public NameMatchResult(Organization organization, PartyRegisterData partyRegisterData) {
        super(organization, partyRegisterData);
    }

    @Override
    public boolean isMinorDifference() {
        // With neither value set there is nothing to compare, so no difference counts as minor.
        if (!hasDifference()) {
            return false;
        }
        String name1 = StringUtils.removeSubString(getOldValue(), ",");
        String name2 = StringUtils.removeSubString(getNewValue(), ",");
        return PartyNameMatcher.namesEquals(name1, name2);
    }
}
