/*
 * Time intervals a product-type sale report can group by, each labelled by an i18n key built from
 * its constant name.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum  ProductTypeSaleReportGroupIntervals implements Localized {

    NONE,
    BY_DAYS,
    BY_MONTHS,
    BY_YEARS;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("ProductTypeSaleReportGroupIntervals." + name());
    }
}
