/*
 * Base for receipt-import actions in the edit group: it holds the receipt documents form and gives
 * subclasses two ways to show an import result, either an existing document shown alone in the
 * table and opened for editing, or a new document opened through a decorator.
 */
package si.quasara.blagajna.order.receiptimport;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.PurchaseDocumentSummary;
import si.quasara.blagajna.order.gui.ReceiptDocumentsForm;
import si.quasara.common.i18n.ActionI18n;

public abstract class ImportReceiptAction extends SuperTableAction {

	private ReceiptDocumentOrderFormDecorator receiptDocumentOrderFormDecorator;
	protected ReceiptDocumentsForm receiptDocumentsForm;

	public ImportReceiptAction(ReceiptDocumentsForm receiptDocumentsForm, ActionI18n actionI18n) {
		super(ActionGroup.EDIT, actionI18n, true, true, true, true, true);
		this.receiptDocumentsForm = receiptDocumentsForm;
	}

	protected void showEditFormForExistingDocument(ReceiptDocument receiptDocument) {
		PurchaseDocumentSummary purchaseDocumentSummary = PurchaseDocumentSummary.create(receiptDocument);
		List<PurchaseDocumentSummary> list = new ArrayList<>();
		list.add(purchaseDocumentSummary);
		// Replaces the table contents with a one-row list holding only this document before
		// opening it for editing.
		receiptDocumentsForm.updateTable(list);
		receiptDocumentsForm.handleEdit(purchaseDocumentSummary);
	}

	protected void showEditFormForNewDocument(ReceiptDocumentOrderFormDecorator decorator) {
		this.receiptDocumentOrderFormDecorator = decorator;
		receiptDocumentsForm.handleAdd(receiptDocumentOrderFormDecorator);
	}

}
