/*
 * A File action on the issued dispatch documents table that prints a report grouped by receiver.
 * It collects the order ids of the selected summaries, pairs them with the filter's date interval
 * in an OrdersWithoutInvoiceReport, and shows that report through JasperUtils. The action is
 * enabled only when at least one row is selected and every selected summary has the same
 * purchaser.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.order.gui.edit.OrdersWithoutInvoiceReport;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.JasperUtils;

class PrintGroupedDispatchDocumentReportAction extends SuperTableAction {
    private IssuedDispatchDocumentsForm issuedDispatchDocumentsForm;

    public PrintGroupedDispatchDocumentReportAction(IssuedDispatchDocumentsForm issuedDispatchDocumentsForm) {
        super(ActionGroup.FILE,
                I18n.actionI18n("GroupInvoicesForm.ReportButton", "Report by receiver", "", "Prepare report of all dispatch documents grouped by receiver"),
                true, false, true);
        this.issuedDispatchDocumentsForm = issuedDispatchDocumentsForm;
    }

    @Override
    public void performAction(ActionEvent e) {
        // The selection is read from the form's table at the moment the action fires, not cached.
        prepareReport(IssuedDispatchDocumentsForm.getSelectedDocumentSummaries(issuedDispatchDocumentsForm.getSuperTable()));
    }

    private void prepareReport(List<DocumentSummary> documentSummaries) {
        ReportData reportData = new OrdersWithoutInvoiceReport(
                DocumentSummary.getOrderIds(documentSummaries), getSelectedDateIntervalInFilter());
        try {
            JasperUtils.showReport(issuedDispatchDocumentsForm, reportData);
        } finally {
            reportData.close();
        }
    }

    private DateTimeInterval getSelectedDateIntervalInFilter() {
        return issuedDispatchDocumentsForm.getFilter().getDateInterval();
    }

    @Override
    protected boolean shouldBeEnabled(JSuperTable table) {
        // The isEmpty check comes first, so the purchaser comparison runs only when something is
        // selected.
        return !table.getSelectedObjects().isEmpty() &&
            DocumentSummary.isSamePurchaserOnAllDocumentSummaries(IssuedDispatchDocumentsForm.getSelectedDocumentSummaries(table));
    }

}
