/*
 * Two price kinds, whose localized text is looked up under "PriceType." plus the constant name,
 * for example PriceType.SALE_PRICES.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PriceType implements Localized {

    SALE_PRICES, PURCHASE_PRICES;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("PriceType." + name());
    }
}
