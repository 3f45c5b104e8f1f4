/*
 * Binds one fixed Document and its DocumentType to the shared document form, so the generic save,
 * validate and print operations act on that document. The constructor fills the event form from
 * the document and sets the button panel once; nothing here replaces the document later.
 * updateData writes form edits back into the document only when the event form reports a change.
 */
package si.quasara.blagajna.order.gui.edit;

import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.sale.DocumentType;

public class DocumentBasedDocumentForm<ORDER_FORM extends OrderForm> extends DocumentForm<Document, ORDER_FORM>
{
	private Document document;
	private DocumentType documentType;
	
	public DocumentBasedDocumentForm(DocumentEventForm<Document> orderEventForm, ORDER_FORM orderForm, Document document,
		DocumentType documentType)
	{
		super(orderEventForm, orderForm);
		this.document = document;
		this.documentType = documentType;
		orderEventForm.updateForm(document);
		updateButtons(document);
	}
	
	@Override
	public void updateData()
	{
		Document document = this.document;
		// With no document there is nothing to write the form's contents into.
		if (document == null)
			return;
		if (documentEventForm.isModified(document))
			documentEventForm.updateData(document);
	}
	
	@Override
	public void assertFormDataValid()
	{
		documentEventForm.assertFormDataValid(document);
	}
	
	@Override
	public Document getDocument()
	{
		return document;
	}
	
	@Override
	public DocumentType getDocumentType()
	{
		return documentType;
	}

	@Override
	public PrintableDocument getPrintableDocument()
	{
		// The cast requires the stored document to implement PrintableDocument, or a
		// ClassCastException is thrown.
		return (PrintableDocument) document;
	}
	
	private void updateButtons(Document selectedDocument)
	{
		// An invoice that is initializing a VAT invoice gets all four buttons disabled. Any other
		// document enables them from the selection and the event form's capabilities, then hands
		// over the payment-slip payment, which is null under the base default.
		if (selectedDocument instanceof Invoice && ((Invoice) selectedDocument).isInitializingVatInvoice())
			buttonsPanel.updateButtons(false, false, false, false);
		else
		{
			buttonsPanel.updateButtons(selectedDocument != null, documentEventForm.isEDocumentPossible(),
				documentEventForm.isEDocumentEnabled(), documentEventForm.isAdyenFundTransferEnabled());
			buttonsPanel.handleElectronicPaymentSlip(documentEventForm.getElectronicPaymentSlipPayment());
		}
	}
}
