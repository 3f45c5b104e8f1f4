/*
 * Holds one Document and its DocumentType inside a DocumentForm and hands editing to a
 * DocumentEventForm. The constructor loads the document into that form and sets the button state
 * from it. updateData writes edits back only when a document exists and the form reports a change,
 * and assertFormDataValid delegates validation to the form.
 */
package si.quasara.blagajna.order.gui.edit;

import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.sale.DocumentType;

public class DocumentBasedDocumentForm<ORDER_FORM extends OrderForm>
        extends DocumentForm<Document, ORDER_FORM> {

    private Document document;
    private DocumentType documentType;

    public DocumentBasedDocumentForm(DocumentEventForm<Document> documentEventForm,
                                     ORDER_FORM orderForm,
                                     Document document,
                                     DocumentType documentType) {

        super(documentEventForm, orderForm);

        this.document = document;
        this.documentType = documentType;

        // The event form is filled first; a null document then leaves the print and export buttons
        // disabled in updateButtons.
        documentEventForm.updateForm(document);

        updateButtons(document);
    }

    @Override
    public void updateData() {
        if(document == null) {
            return;
        }

        if(documentEventForm.isModified(document)) {
            // The returned value is not kept, so the event form must apply the changes to the
            // passed document itself.
            documentEventForm.updateData(document);
        }
    }

    public void assertFormDataValid() {
        documentEventForm.assertFormDataValid(document);
    }

    public Document getDocument() {
        return document;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public PrintableDocument getPrintableDocument() {
        // The cast throws ClassCastException if the document does not implement PrintableDocument.
        return (PrintableDocument)document;
    }

    private void updateButtons(Document selectedDocument) {
        buttonsPanel.updateButtons(selectedDocument != null,
                documentEventForm.isEDocumentPossible(),
                documentEventForm.isEDocumentEnabled());
    }
}
