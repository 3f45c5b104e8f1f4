/*
 * Localized business types of an organization unit, resolved through the key
 * OrganizationUnitBusinessType.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum OrganizationUnitBusinessType implements Localized {
    RESTAURANT, STORE;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(OrganizationUnitBusinessType.class.getSimpleName() + "." + name());
    }
}
