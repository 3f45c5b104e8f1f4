package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class BookOkRequest extends AbstractReferenceRequest {
    public BookOkRequest() {
    }

    /** Creates request from prior book request.
     *
     * @param bookRequest book request to create book ok request from
     */
    public BookOkRequest(BookRequest bookRequest) {
        // Built from the book request so the closing packet belongs to that same booking.
        super(bookRequest, FidelityCommand.BOOK_OK);
    }
}
