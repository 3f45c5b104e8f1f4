/*
 * Shows the book-of-received-invoices report with only a date interval and organization units. The
 * separate-pages checkbox and the bottom panel are hidden, and getReportData passes just those two
 * values to BookOfReceivedInvoicesReport.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;

public class BookOfReceivedInvoicesReportForm extends DateIntervalAndOrgUnitReportForm {

    public BookOfReceivedInvoicesReportForm() {
        putClientProperty("title", I18n.i18n("BookOfReceivedInvoicesReportForm.Title", "Book of invoices"));
        setSeparatePagesCheckBoxVisible(false);
        setBottomPanelVisible(false);
    }

    @Override
    protected ReportData getReportData() {
        return new BookOfReceivedInvoicesReport(
                dateIntervalAndOrgUnitField.getDateInterval(), getSelectedOrganizationUnits()
        );
    }
}
