/*
 * Kinds of stock-value movement in a trade report; declaration order breaks ties in
 * TradeReportLine.compareTo, and only SALE, POS_SALE and DISCOUNT lower the value.
 */
package si.quasara.blagajna.inventory.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum TradeReportLineType implements Localized {
    INITIAL_VALUE,
    PRICE_CHANGE,
    SALE,
    POS_SALE,
    DISCOUNT,
    PURCHASE,
    INVENTORY_TRANSFER,
    INVETORY_DIFFERENCE;

    public String toLocalizedString() {
        return I18n.i18n("TradeReportLineType." + name());
    }

    public boolean isDecreasingValue() {
        return this == SALE || this == DISCOUNT || this == POS_SALE;
    }
}
