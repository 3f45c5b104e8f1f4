/*
 * Picks the flag reader by the current organization unit: the Croatian one when Party reports
 * Croatia, otherwise the pass-through one. Each call creates a new instance.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.party.data.common.Party;

public class OrganizationUnitSettingsOverridesProvider {

    static OrganizationUnitSettingsOverrides getInstance() {
        if (Party.isCurrentOrganizationUnitInCroatia()) {
            return new OrganizationUnitSettingsCroatianOverrides();
        }
        return new OrganizationUnitSettingsDummyOverrides();
    }
}
