/*
 * Lists the sort orders for the entered-and-billed report; each constant's label is looked up
 * under the key "EnteredAndBilledReportOrder." plus its name.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum EnteredAndBilledReportOrder implements Localized {
    BY_SALES_AGENT_NAME,
    BY_MONEY_AMOUNT,
    BY_ORDERLINE_MONEY_AMOUNT,
    BY_MONEY_DIFFERENCE;


    @Override
    public String toLocalizedString() {
        return I18n.i18n("EnteredAndBilledReportOrder."+ name());
    }
}
