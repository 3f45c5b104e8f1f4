/*
 * Localized rules for whether a service point must, may or cannot be chosen, resolved through the
 * key ServicePointSelectionOption.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ServicePointSelectionOption implements Localized {
    MANDATORY, OPTIONAL, NOT_POSSIBLE;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(ServicePointSelectionOption.class.getSimpleName() + "." + name());
    }
}
