/*
 * Prints a list of cancelled invoices, each paired with the invoice that replaced it, on a POS
 * printer. Rows come from the data source inherited from ZPrint. Each row produces one block: the
 * cancelled invoice's number, its item lines, an optional reason and its total, then a separator
 * and the new invoice's number, item lines and total. All printing happens in the constructor.
 */
package si.quasara.blagajna.sale.report;

import java.math.BigDecimal;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.util.DraftDataSource;
import si.quasara.common.util.StringUtils;

public class CancelledInvoicesReportPrint extends ZPrint {

	public CancelledInvoicesReportPrint(
			Map<String, Object> parameters, JRDataSource dataSource, PosPrinter printer) {

		super(parameters, dataSource, printer);

		try {
			// The heading is printed once, before any rows, so it appears even when the data
			// source is empty.
			printer.printMultilineCenter(I18n.i18n("DraftCancelledInvoicesReport.DeletedInvoices", "Deleted invoices:") + " ");

			while ( myDataSource.next() ) {
				printer.printSingleLine();

				printer.println(I18n.i18n("DraftCancelledInvoicesReport.CancelledInvoice", "Storniran račun:") + " " + myDataSource.getFieldValue("cancelledInvoiceNumber"));

				printSubReport(myDataSource, "CancelledSubReportData");
				// The reason line is printed only when the reason is neither null nor empty.
				if (! StringUtils.isEmptyOrNull((String) myDataSource.getFieldValue("cancelledInvoiceReason")) ) {
					printer.println(I18n.i18n("DraftCancelledInvoicesReport.Reason", "Opomba:") + " " + myDataSource.getFieldValue("cancelledInvoiceReason"));
				}
				printer.println(I18n.i18n("DraftCancelledInvoicesReport.Total", "Znesek:") + " " + myDataSource.getFieldValue("cancelledInvoiceTotal"));

				printer.printSingleLine();

				printer.println(I18n.i18n("DraftCancelledInvoicesReport.NewInvoice", "Nov račun:") + " " + myDataSource.getFieldValue("okInvoiceNumber"));
				printSubReport(myDataSource, "OkSubReportData");
				// The new invoice's total line is skipped when the field equals the empty string.
				if (! "".equals(myDataSource.getFieldValue("okInvoiceTotal")) ) {
					printer.println(I18n.i18n("DraftCancelledInvoicesReport.Total", "Znesek:") + " " + myDataSource.getFieldValue("okInvoiceTotal"));
				}
			}
		} catch (JRException e) {
			// JRException is wrapped in an unchecked exception, so the constructor declares no
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints one line per item of a nested data source held in the given field. The product name
	 * goes on the left and "quantity x metric" on the right. A null field prints nothing.
	 */
	private void printSubReport(DraftDataSource myDataSource, String dataSourceFieldName) throws JRException {
		Object fieldValue = myDataSource.getFieldValue(dataSourceFieldName);
		if (fieldValue != null) {
			DraftDataSource dataSource = new DraftDataSource((JRDataSource) fieldValue);
			while (dataSource.next()) {
				printer.printlnLeftRight(
						dataSource.getFieldValue("productName").toString(),
						I18n.i18n((BigDecimal) dataSource.getFieldValue("quantityAmount"))
								+ " x "
								+ dataSource.getFieldValue("quantityMetric").toString()
				);
			}
		}
	}

}
