/*
 * Request that carries the BOOK command with a BookData payload; FidelityApi sends it ahead of the
 * article, payment and BookOk packets built from it.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class BookRequest extends AbstractReferenceRequest implements ReferenceHolderRequest {

    @XmlElement(name = "book")
    private BookData book;

    public BookRequest() {
        super(FidelityCommand.BOOK);
        // A new booking uses its own transaction counter as its reference.
        setReference(getTransactionCounter());
    }

    /** Creates request from prior established request.
     *
     * @param referenceRequest request to create request from
     */
    public BookRequest(ReferenceHolderRequest referenceRequest) {
        // FidelityApi uses this form to chain a booking to a revenue request.
        super(referenceRequest, FidelityCommand.BOOK);
    }

    public BookData getBook() {
        return book;
    }

    public void setBook(BookData book) {
        this.book = book;
    }
}
