/*
 * Localized choices for selecting an order variant, resolved through the key
 * OrderVariantSelectionOption.<constant name>; renaming a constant changes its key.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum OrderVariantSelectionOption implements Localized {
    FIXED, SLECTION_MANDATORY, SELECTION_OPTIONAL;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(OrderVariantSelectionOption.class.getSimpleName() + "." + name());
    }
}
