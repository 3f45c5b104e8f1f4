/*
 * Localized policies for selling below zero stock, resolved through the key
 * NegativeStockSaleOption.<constant name>.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum NegativeStockSaleOption implements Localized {
    ALLOWED, ALLOWED_WITH_WARNING, NOT_ALLOWED;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(NegativeStockSaleOption.class.getSimpleName() + "." + name());
    }
}
