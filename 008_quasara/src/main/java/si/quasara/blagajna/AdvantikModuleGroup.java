/*
 * Categories for application modules. Each constant's display text comes from the i18n key
 * "AdvantikModuleGroup." followed by the constant's name.
 */
package si.quasara.blagajna;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum AdvantikModuleGroup implements Localized {
    BASIC,
    INVENTORY,
    EXPORT,
    EXTERNAL_PROGRAMS,
    MNZ,
    RETAIL,
    INVOICING,
    FOOD_SERVICE,
    OTHER,
    QUASARA,
    DEPRECATED;

    public String toLocalizedString() {
        return I18n.i18n("AdvantikModuleGroup." + name());
    }
}
