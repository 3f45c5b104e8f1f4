/*
 * Reports a name difference only when the stored name matches neither the register's short name
 * nor its full name. The value reported as new follows the organization's full-name preference.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.util.StringUtils;

public class PartyNameMatcher implements PartyMatcher<NameMatchResult> {

    @Override
    public NameMatchResult match(Organization organization, PartyRegisterData partyRegisterData) {
        NameMatchResult result = new NameMatchResult(organization,partyRegisterData);
        boolean useFullName = organization.useFullNameAtRegisterUpdates();
        String nameToMatchWith = useFullName ? partyRegisterData.getFullName() : partyRegisterData.getName();
        // Example: a stored name "Acme Ltd" with register short name "ACME LTD" gives no
        // difference, even if the full name differs and the preference points at the full name.
        if (!namesEquals(organization.getName(), partyRegisterData.getName()) && !namesEquals(organization.getName(), partyRegisterData.getFullName())) {
            result.setValueDifferent(organization.getName(),nameToMatchWith);
        }
        return result;
    }


    /**
     * Only name1 has new lines turned into spaces before StringUtils.removeSpaces; both names are
     * then compared ignoring case.
     */
    static boolean namesEquals(String name1, String name2) {
        name1 = StringUtils.convertNewLinesToSpaces(name1);
        name1 = StringUtils.removeSpaces(name1);
        name2 = StringUtils.removeSpaces(name2);
        return name1.equalsIgnoreCase(name2);
    }
}
