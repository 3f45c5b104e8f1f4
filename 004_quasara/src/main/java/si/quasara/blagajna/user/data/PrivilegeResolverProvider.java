/*
 * Returns the Croatian resolver when the current organization unit is in Croatia and the default
 * one otherwise, creating a new instance on each call.
 */
package si.quasara.blagajna.user.data;

import si.quasara.blagajna.party.data.common.Party;

class PrivilegeResolverProvider {

    static PrivilegeResolver getInstance() {
        if (Party.isCurrentOrganizationUnitInCroatia())
            return new CroatianPrivilegeResolver();
        else
            return new DefaultPrivilegeResolver();
    }
}
