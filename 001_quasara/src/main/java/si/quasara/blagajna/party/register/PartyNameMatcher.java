/*
 * Decides whether an organization's name differs from the register. A match against either the
 * register's short name or its full name counts as equal, and the name proposed is whichever of
 * the two the organization's full-name preference selects.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.util.StringUtils;

public class PartyNameMatcher implements PartyMatcher<NameMatchResult> {
    @Override
    public NameMatchResult match(Organization organization, PartyRegisterData partyRegisterData) {
        NameMatchResult result = new NameMatchResult(organization, partyRegisterData);

        boolean useFullName = organization.isUseFullNameAtRegisterUpdates();
        String nameToMatchWith = useFullName ? partyRegisterData.getFullName() : partyRegisterData.getName();

        if (!namesEquals(organization.getName(), partyRegisterData.getName())
            && !namesEquals(organization.getName(), partyRegisterData.getFullName())) {
            result.setValueDifferent(organization.getName(), nameToMatchWith);
        }

        return result;
    }

    /**
     * Both names lose all spaces before a case-insensitive compare, and only the first has its new
     * lines turned into spaces first. So "Acme\nd.o.o." matches "ACME d.o.o.", since both reduce
     * to "Acmed.o.o." apart from case.
     */
    static boolean namesEquals(String name1, String name2) {
        name1 = StringUtils.convertNewLinesToSpaces(name1);
        name1 = StringUtils.removeSpaces(name1);
        name2 = StringUtils.removeSpaces(name2);
        return name1.equalsIgnoreCase(name2);
    }

}
