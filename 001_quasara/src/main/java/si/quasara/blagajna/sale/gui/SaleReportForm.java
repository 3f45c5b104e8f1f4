/*
 * A sale report form with a translated title and a bottom-panel update that does nothing.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;

public class SaleReportForm extends AbstractSaleReportForm {
    @Override
    public String getTitle() {
        return I18n.i18n("SaleReportForm.Title", "Sale report form");
    }

    @Override
    public void updateBottomPanel() {
    }

}
