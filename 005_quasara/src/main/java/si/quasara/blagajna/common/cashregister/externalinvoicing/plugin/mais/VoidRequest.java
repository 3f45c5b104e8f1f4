/*
 * Maps a VOID transaction message to JAXB, with a reference number taken when the object is
 * created and a BookData payload.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class VoidRequest extends FidelityRequest implements ReferenceHolderRequest {

	@XmlElement(name = "reference")
	private int reference;

	/**
	 * The BookData payload is marshalled under the element name void, not book.
	 */
	@XmlElement(name = "void")
	private BookData book;

	public VoidRequest() {
		super(FidelityCommand.VOID);
		// The reference is read from the inherited transaction counter only here, so later changes
		// to the counter do not affect this request.
		this.reference = getTransactionCounter();
	}

	@Override public int getReference() {
		return reference;
	}

	public BookData getBook() {
		return book;
	}

	public void setBook(BookData book) {
		this.book = book;
	}
}
