package si.quasara.blagajna.order.gui.edit;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.DocumentNumber;

/**
 * Document form of a credit note, the invoice of an order with a negative total. It is issued
 * without payment terms; "serve as dispatch document" returns the goods to the inventory. A credit
 * note already issued is edited as an invoice.
 */
public class CreditNoteForm extends InvoiceForm {

	public CreditNoteForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
		super(salesOrderForm, isAddMode);
	}

	@Override
	public Invoice updateData(Invoice data) {
		if (data != null) {
			return super.updateData(data);
		}
		InvoiceFieldsForm fields = getInvoiceFieldsForm();
		DocumentNumber creditNoteNumber = fields.isNumberEntered() ? fields.getInvoiceNumber() : null;
		Invoice creditNote = getSalesOrder().issueCreditNote(fields.getInvoiceDate(), creditNoteNumber,
				fields.getDispatchDateInterval(), null, fields.getDescription(), fields.isServeAsDispatchDocument());
		creditNote.recalculateTotals();
		return creditNote;
	}
}
