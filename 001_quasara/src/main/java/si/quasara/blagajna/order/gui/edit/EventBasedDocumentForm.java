/*
 * Adapts the document form to an order event chosen after construction. setEvent stores the event,
 * refreshes the event form and then the buttons, and the other methods act on whatever event is
 * current. A document and a document type are exposed only when the event is a DocumentEvent;
 * otherwise both are null.
 */
package si.quasara.blagajna.order.gui.edit;

import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.event.DocumentEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.sale.DocumentType;

public class EventBasedDocumentForm<EVENT extends OrderEvent, ORDER_FORM extends OrderForm>
	extends DocumentForm<EVENT, ORDER_FORM>
{
	/**
	 * Null until setEvent is called, and it can be set back to null.
	 */
	private EVENT event;
	
	public EventBasedDocumentForm(DocumentEventForm<EVENT> orderEventForm, ORDER_FORM orderForm)
	{
		super(orderEventForm, orderForm);
	}
	
	@Override
	public void updateData()
	{
		EVENT event = this.event;
		if (event == null)
			return;
		if (documentEventForm.isModified(event))
			documentEventForm.updateData(event);
	}
	
	@Override
	public void assertFormDataValid()
	{
		// Passes the current event even when it is null.
		documentEventForm.assertFormDataValid(event);
	}
	
	@Override
	public Document getDocument()
	{
		if (!(event instanceof DocumentEvent))
			return null;
		
		return event.getDocument();
	}
	
	public void setEvent(EVENT event)
	{
		this.event = event;
		documentEventForm.updateForm(event);
		updateButtons(event);
	}
	
	public EVENT getEvent()
	{
		return event;
	}

	@Override
	public DocumentType getDocumentType()
	{
		if (!(event instanceof DocumentEvent))
			return null;
		
		DocumentEvent docEvent = (DocumentEvent) event;
		return docEvent.getDocumentType();
	}

	@Override
	public PrintableDocument getPrintableDocument()
	{
		// EVENT is used directly as a PrintableDocument, so no cast is needed.
		return event;
	}
	
	private void updateButtons(EVENT selectedEvent)
	{
		// Unlike the document-based form, there is no VAT-invoice special case and no payment-slip
		// handling.
		buttonsPanel.updateButtons(selectedEvent != null, documentEventForm.isEDocumentPossible(),
			documentEventForm.isEDocumentEnabled(), documentEventForm.isAdyenFundTransferEnabled());
	}
}
