/*
 * Table-and-edit screen of DocumentLineSummary rows. The JSuperTable takes its columns from
 * createTableColumnProviders, the DocumentLinesFilterForm limits the search to invoices, dispatch
 * documents, quotations and sales orders, and createEditForm supplies the editor for a row. Each
 * column reads a property path of the summary, and the first three read it through
 * extendedDocumentSummary.
 */
package si.quasara.blagajna.order.gui;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.SortOrder;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.gui.edit.DocumentLinesFilterForm;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Lines of the documents the filter finds, one row per line. A line is edited in an
 * InvoiceLineForm; the edited values stay on the line, next to the original ones.
 */
public class InvoiceLinesForm extends JTableAndEditForm<InvoiceLineForm, DocumentLineSummary> {

	public InvoiceLinesForm() {
		// The four boolean flags are passed to JTableAndEditForm unchanged; what they switch is
		// set by that class.
		super(I18n.i18n("InvoiceLinesForm.Title", "Document lines"),
				new JSuperTable(createTableColumnProviders()),
				new DocumentLinesFilterForm(Arrays.asList(DocumentType.INVOICE, DocumentType.DISPATCH_DOCUMENT,
						DocumentType.QUOTATION, DocumentType.SALES_ORDER)),
				false, false, true, false);
	}

	@Override
	protected InvoiceLineForm createEditForm() {
		// Each edit form receives its own new Hibernate session created here, and nothing in this
		// class closes it.
		return new InvoiceLineForm(HibernateUtils.createSession());
	}

	private static List<? extends TableColumnProvider> createTableColumnProviders() {
		// Columns appear in this order. The date column is the only one given a sort order,
		// descending, and the three Money columns are made summable, while the quantity columns
		// are not.
		return Arrays.asList(
				new PropertyPathTableColumnProvider("documentNumber",
						I18n.i18n("InvoiceLinesForm.DocumentNumber", "Document"),
						DocumentNumber.class, "extendedDocumentSummary.documentNumber"),
				new PropertyPathTableColumnProvider("documentTimestamp",
						I18n.i18n("InvoiceLinesForm.DocumentTimestamp", "Date"),
						Date.class, "extendedDocumentSummary.documentTimestamp", SortOrder.DESCENDING),
				new PropertyPathTableColumnProvider("purchaserName",
						I18n.i18n("InvoiceLinesForm.Purchaser", "Purchaser"),
						String.class, "extendedDocumentSummary.purchaserName"),
				new PropertyPathTableColumnProvider("productTypeGroupName",
						I18n.i18n("InvoiceLinesForm.ProductTypeGroup", "Group"),
						String.class, "productTypeGroupName"),
				new PropertyPathTableColumnProvider("productName",
						I18n.i18n("InvoiceLinesForm.ProductName", "Product"),
						String.class, "productName"),
				new PropertyPathTableColumnProvider("oldQuantity",
						I18n.i18n("InvoiceLinesForm.OldQuantity", "Quantity"),
						Quantity.class, "oldQuantity"),
				new PropertyPathTableColumnProvider("newQuantity",
						I18n.i18n("InvoiceLinesForm.NewQuantity", "New quantity"),
						Quantity.class, "newQuantity"),
				new PropertyPathTableColumnProvider("oldTotalGrossPrice",
						I18n.i18n("InvoiceLinesForm.OldTotalGrossPrice", "Amount"),
						Money.class, "oldTotalGrossPrice").makeSummable(),
				new PropertyPathTableColumnProvider("newTotalGrossPrice",
						I18n.i18n("InvoiceLinesForm.NewTotalGrossPrice", "New amount"),
						Money.class, "newTotalGrossPrice").makeSummable(),
				new PropertyPathTableColumnProvider("grossTotalDifference",
						I18n.i18n("InvoiceLinesForm.GrossTotalDifference", "Difference"),
						Money.class, "grossTotalDifference").makeSummable()
		);
	}
}
