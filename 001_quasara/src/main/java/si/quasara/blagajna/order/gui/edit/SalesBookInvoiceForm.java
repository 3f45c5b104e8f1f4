package si.quasara.blagajna.order.gui.edit;

/**
 * Sales orders whose invoices are entered from the pre-numbered paper sales book, written while
 * invoices could not be fiscalised: the order form asks for the book's set, serial and invoice
 * numbers and issues the invoice as a sales book invoice.
 */
public class SalesBookInvoiceForm extends SalesOrdersForm {

	@Override
	protected SalesOrderForm createEditForm() {
		SalesOrderForm salesOrderForm = super.createEditForm();
		salesOrderForm.setSalesBookMode(true);
		return salesOrderForm;
	}
}
