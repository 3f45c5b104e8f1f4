/*
 * A document form driven by one order event. setEvent stores the event, loads it into the editor
 * and refreshes the buttons; updateData writes editor changes back only when the editor reports a
 * change. The document and its type come from the event only when it is a DocumentEvent, otherwise
 * null. The event itself is returned as the printable document.
 */
package si.quasara.blagajna.order.gui.edit;

import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.event.DocumentEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.sale.DocumentType;

public class EventBasedDocumentForm<EVENT extends OrderEvent, ORDER_FORM extends OrderForm> extends DocumentForm<EVENT, ORDER_FORM> {

	private EVENT event;
	
    public EventBasedDocumentForm(DocumentEventForm<EVENT> documentEventForm, ORDER_FORM orderForm) {
        super(documentEventForm, orderForm);
    }
    
    public void updateData() {
        EVENT event = this.event;
        // With no event set, nothing is written back.
        if(event == null) return;
        
        if(documentEventForm.isModified(event)) {
        	documentEventForm.updateData(event);
        }
    }
    
    public void assertFormDataValid() {
    	// Passes the event on even when none has been set.
    	documentEventForm.assertFormDataValid(event);
    }
    
    public Document getDocument() {
        return !(event instanceof DocumentEvent) ? null : event.getDocument();
    }

    public void setEvent(EVENT event) {
        this.event = event;
        documentEventForm.updateForm(event);
        updateButtons(event);
    }

    public EVENT getEvent() {
        return event;
    }
    
    public DocumentType getDocumentType() {
        return !(event instanceof DocumentEvent) ? null : ((DocumentEvent) event).getDocumentType();
    }
    
    public PrintableDocument getPrintableDocument() {
        return event;
    }
    
    private void updateButtons(EVENT selectedEvent) {
        // The buttons depend on whether an event is selected and on the editor's e-document
        // possible and enabled flags.
        buttonsPanel.updateButtons(selectedEvent != null, documentEventForm.isEDocumentPossible(),
                documentEventForm.isEDocumentEnabled());
    }
}
