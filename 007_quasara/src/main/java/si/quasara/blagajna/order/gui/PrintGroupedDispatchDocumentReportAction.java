/*
 * Adds a file-group table action that builds an orders-without-invoice report for the dispatch
 * documents selected in the form's super table and shows it. The selected summaries are turned
 * into order ids and paired with the date interval from the form's filter. The report data is then
 * shown and closed. The action is enabled only when at least one row is selected and all selected
 * summaries share the same purchaser.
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
import si.quasara.blagajna.order.gui.edit.OrdersWithoutInvoiceReportDataSource;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.JasperUtils;

/**
 * An action for printing a report of all dispatch documents that are selected in a super table, grouped by receiver.
 */
class PrintGroupedDispatchDocumentReportAction extends SuperTableAction {
	private IssuedDispatchDocumentsForm issuedDispatchDocumentsForm;

	public PrintGroupedDispatchDocumentReportAction(IssuedDispatchDocumentsForm issuedDispatchDocumentsForm) {
		super(ActionGroup.FILE, I18n.actionI18n("GroupInvoicesForm.ReportButton", "Report by receiver", "", "Prepare report of all dispatch documents grouped by receiver"),
				true, false, true);
		this.issuedDispatchDocumentsForm = issuedDispatchDocumentsForm;
	}

	@Override
	public void performAction(ActionEvent event) {
		prepareReport(IssuedDispatchDocumentsForm.getSelectedDocumentSummaries(issuedDispatchDocumentsForm.getSuperTable()));
	}

	private void prepareReport(List<DocumentSummary> documentSummaries) {
		ReportData reportData = new OrdersWithoutInvoiceReport(new OrdersWithoutInvoiceReportDataSource(
				DocumentSummary.getOrderIds(documentSummaries), getSelectedDateIntervalInFilter()));
		try {
			// The report data is closed in finally, so it is released even when showing the report
			// throws.
			JasperUtils.showReport(issuedDispatchDocumentsForm, reportData);
		} finally {
			reportData.close();
		}
	}

	private DateTimeInterval getSelectedDateIntervalInFilter() {
		return issuedDispatchDocumentsForm.getFilter().getDateInterval();
	}

	@Override
	protected boolean shouldBeEnabled(JSuperTable superTable) {
		// The emptiness check runs first, so the purchaser comparison is skipped when nothing is
		// selected.
		return !superTable.getSelectedObjects().isEmpty()
				&& DocumentSummary.isSamePurchaserOnAllDocumentSummaries(
						IssuedDispatchDocumentsForm.getSelectedDocumentSummaries(superTable));
	}
}
