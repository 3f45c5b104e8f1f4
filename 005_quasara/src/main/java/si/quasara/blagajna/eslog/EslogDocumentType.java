/*
 * Maps a document to its eSLOG document type code: an Invoice becomes CREDIT_NOTE or INVOICE
 * depending on isCreditNote, a Quotation becomes QUOTATION, and any other class is rejected;
 * getXmlValue renders the code as decimal text, e.g. INVOICE gives "380".
 */
package si.quasara.blagajna.eslog;

import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Quotation;

public enum EslogDocumentType {
	/** računi */
	INVOICE(380),

	/** Ponudbe */
	QUOTATION(325),

	/** Dobropis */
	CREDIT_NOTE(83);

	private int xmlValue;

	EslogDocumentType(int xmlValue) {
		this.xmlValue = xmlValue;
	}

	public String getXmlValue() {
		return String.valueOf(xmlValue);
	}

	public static EslogDocumentType getType(Document document) {
		if (document instanceof Invoice) {
			if (((Invoice) document).isCreditNote()) {
				return CREDIT_NOTE;
			} else {
				return INVOICE;
			}
		} else if (document instanceof Quotation) {
			return QUOTATION;
		} else {
			// A null document fails both instanceof checks and lands here, where getClass() throws
			// NullPointerException instead.
			throw new IllegalArgumentException(document.getClass()
					+ " not supported.");
		}
	}
}
