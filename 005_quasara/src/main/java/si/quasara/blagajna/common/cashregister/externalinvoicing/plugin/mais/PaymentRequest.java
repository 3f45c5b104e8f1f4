/*
 * JAXB mapping of a payment request rooted at transaction, adding one payment element to whatever
 * AbstractReferenceRequest takes from the given BookRequest.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class PaymentRequest extends AbstractReferenceRequest {

    @XmlElement(name = "payment")
    private Payment payment;

    /**
     * The no-argument constructor lets JAXB instantiate the class; nothing else is set here.
     */
    public PaymentRequest() {
    }



    public PaymentRequest(BookRequest bookRequest) {
        super(bookRequest, FidelityCommand.PAYMENT);
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }


}
