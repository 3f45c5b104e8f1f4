/*
 * Supplies a new dummy overrides instance on every package-private getInstance call.
 */
package si.quasara.blagajna.common.workstation.data;

public class OrganizationUnitSettingsOverridesProvider {

    static OrganizationUnitSettingsOverrides getInstance() {
        return new OrganizationUnitSettingsDummyOverrides();
    }
}
