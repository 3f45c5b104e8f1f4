/*
 * Base action that opens an imported supplier document as a receipt document. It finds the
 * supplier by VAT id and looks for an existing receipt with the same document number for that
 * supplier. If one exists, it asks the user whether to open it; otherwise it opens a new edit form
 * with a decorator that imports the document's lines. Each database lookup opens and closes its
 * own Hibernate session.
 */
package si.quasara.blagajna.order;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.ReceiptDocumentsForm;
import si.quasara.blagajna.order.gui.edit.ReceiptDocumentForm;
import si.quasara.blagajna.order.receiptimport.ImportReceiptAction;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.ActionI18n;
import si.quasara.common.i18n.I18n;

public abstract class ImportDocumentAction extends ImportReceiptAction {

    public ImportDocumentAction(ReceiptDocumentsForm receiptDocumentsForm, ActionI18n actionI18n) {
        super(receiptDocumentsForm, actionI18n);
    }

    /**
     * The VAT id is tried as given first, then with an "SI" prefix when it does not already start
     * with one; for example "12345678" falls back to "SI12345678".
     */
    public static Party getSupplier(AbstractImportDocument document, Session session) {
        Party supplier = PartyDAO.getInstance(session).findByVatId(document.getSupplierVatId());
        if (supplier == null && !document.getSupplierVatId().startsWith("SI")) {
            supplier = PartyDAO.getInstance(session).findByVatId("SI" + document.getSupplierVatId());
        }
        return supplier;
    }

    public void openDocumentInEditForm(AbstractImportDocument document) {
        // An existing receipt is opened only when the user answers yes; any other answer opens
        // nothing and does not create a new document.
        if (documentExists(document)) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                receiptDocumentsForm,
                I18n.i18n("TalvaVio.OpenExistingDocument.Message", "This document already exists. Would you like to open existing document?"),
                I18n.i18n("TalvaVio.OpenExistingDocument.Title", "Open existing document?"),
                MgOptionPane.OptionType.YES_NO_OPTION,
                MgOptionPane.MessageType.QUESTION_MESSAGE);
            if (answer == MgOptionPaneAnswer.YES) {
                showEditFormForExistingDocument(document);
            }
        } else {
            // The decorator fills the header and lines from the imported document once the new
            // form has been updated.
            showEditFormForNewDocument(new ImportDocumentOrderFormDecorator(document));
        }
    }

    /**
     * Gives false when the supplier is unknown, so documents from unknown suppliers always open as
     * new receipts.
     */
    public boolean documentExists(AbstractImportDocument document) {
        Session session = HibernateUtils.createSession();
        try {
            return getReceiptDocument(session, document) != null;
        } finally {
            session.close();
        }
    }

    /**
     * Repeats the lookup in a new session that stays open only while the overload taking the found
     * receipt runs.
     */
    void showEditFormForExistingDocument(AbstractImportDocument document) {
        Session session = HibernateUtils.createSession();
        try {
            showEditFormForExistingDocument(getReceiptDocument(session, document));
        } finally {
            session.close();
        }
    }

    /**
     * Null when no supplier matches; otherwise the receipt is matched by document number together
     * with that supplier.
     */
    private ReceiptDocument getReceiptDocument(Session session, AbstractImportDocument document) {
        Party supplier = getSupplier(document, session);
        if (supplier == null) {
            return null;
        }
        return ReceiptDocumentForm.findReceiptDocument(document.getDocumentNumber(), supplier, session);
    }

}
