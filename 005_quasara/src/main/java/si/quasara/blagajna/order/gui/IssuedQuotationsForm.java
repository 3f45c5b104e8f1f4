/*
 * Lists issued quotation summaries in the shared document summaries form, and for printing or
 * exporting the actual documents it loads each selected quotation by id from the Hibernate session
 * it is given.
 */
package si.quasara.blagajna.order.gui;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.printabledocument.PrintableQuotation;
import si.quasara.blagajna.sale.DocumentType;

public class IssuedQuotationsForm extends DocumentSummariesForm {
	
	public IssuedQuotationsForm() {
		super(I18n.i18n("IssuedQuotationsForm.Title", "Issued quotations"), DocumentType.QUOTATION);
		enablePrintAndExportActualDocumentsOption();
	}

	@Override
	protected PrintableQuotation getPrintableDocument(Session session, long documentId) {
		return (Quotation) session.load(Quotation.class, documentId);
	}

}
