/*
 * Decides, for a document imported from a supplier, whether it is already stored as a receipt
 * document. It then opens either the stored document or a new one in the edit form. A document is
 * found by resolving the supplier from its VAT id and then looking up the document number for that
 * supplier. Each lookup runs in its own Hibernate session, which is closed in a finally block.
 * When the supplier is unknown, the document is treated as new.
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
	 * A null result is treated by getReceiptDocument as an unknown supplier.
	 */
	public static Party getSupplier(AbstractImportDocument document, Session session) {
		return PartyDAO.getInstance(session).findByVatId(document.getSupplierVatId());
	}

	public void openDocumentInEditForm(AbstractImportDocument document) {
		// For an existing document the user must confirm; answering anything but YES opens
		// nothing. A new document is wrapped in ImportDocumentOrderFormDecorator before it reaches
		// the edit form.
		if (documentExists(document)) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
					receiptDocumentsForm,
					I18n.i18n("TalvaVio.OpenExistingDocument.Message",
							"This document already exists. Would you like to open existing document?"),
					I18n.i18n("TalvaVio.OpenExistingDocument.Title", "Open existing document?"),
					MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE);
			if (answer == MgOptionPaneAnswer.YES) {
				showEditFormForExistingDocument(document);
			}

		} else {
			showEditFormForNewDocument(new ImportDocumentOrderFormDecorator(document));
		}
	}

	public boolean documentExists(AbstractImportDocument document) {
		// The existence check and the later opening use separate sessions, so the document is
		// looked up twice when it exists.
		Session session = HibernateUtils.createSession();
		try {
			return getReceiptDocument(session, document) != null;
		} finally {
			session.close();
		}
	}

	void showEditFormForExistingDocument(AbstractImportDocument document) {
		Session session = HibernateUtils.createSession();
		try {
			// This calls the overload that takes the found ReceiptDocument. The session is closed
			// only after that call returns.
			showEditFormForExistingDocument(getReceiptDocument(session, document));
		} finally {
			session.close();
		}
	}

	private ReceiptDocument getReceiptDocument(Session session, AbstractImportDocument document) {
		// Check if supplier exists.
		Party supplier = getSupplier(document, session);
		// Without a known supplier no stored document can match, so null here means the document
		// does not exist.
		if (supplier == null) {
			return null;
		}
		// Check whether document is already entered in database.
		return ReceiptDocumentForm.findReceiptDocument(document.getDocumentNumber(),
				supplier, session);
	}

}
