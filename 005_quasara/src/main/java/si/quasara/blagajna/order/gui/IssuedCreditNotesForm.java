/*
 * Lists issued credit notes by querying invoice-type documents narrowed to the credit-note invoice
 * type. It turns on printing and exporting of the actual documents and loads each one by id as an
 * Invoice when it is printed.
 */
package si.quasara.blagajna.order.gui;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.sale.DocumentType;

public class IssuedCreditNotesForm extends DocumentSummariesForm {

    public IssuedCreditNotesForm() {
        super(I18n.i18n("IssuedCreditNotesForm.Title", "Issued credit notes"), DocumentType.INVOICE);
        enablePrintAndExportActualDocumentsOption();
        setInvoiceType(DocumentType.InvoiceType.CREDIT_NOTE);
    }

    protected Invoice getPrintableDocument(Session session, long documentId) {
        return (Invoice) session.load(Invoice.class, documentId);
    }

}
