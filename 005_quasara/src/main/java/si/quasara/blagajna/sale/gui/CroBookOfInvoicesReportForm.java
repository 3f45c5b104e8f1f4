/*
 * Date-interval and organisation-unit report form for the book of invoices. It hides the
 * separate-pages checkbox and the bottom panel, and builds the report from the chosen interval and
 * units.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;

public class CroBookOfInvoicesReportForm extends DateIntervalAndOrgUnitReportForm {

    public CroBookOfInvoicesReportForm() {

        putClientProperty("title", I18n.i18n("BookOfInvoicesReportForm.Title", "Book of invoices"));
        setSeparatePagesCheckBoxVisible(false);
        setBottomPanelVisible(false);
    }

    @Override
    protected ReportData getReportData() {
        return new CroBookOfInvoicesReport(dateIntervalAndOrgUnitField.getDateInterval(), getSelectedOrganizationUnits());
    }

}
