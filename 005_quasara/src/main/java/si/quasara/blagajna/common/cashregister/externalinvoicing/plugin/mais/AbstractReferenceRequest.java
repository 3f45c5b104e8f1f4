/*
 * Base for Fidelity requests that carry an integer reference, which JAXB marshals from the field
 * as a "reference" element.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractReferenceRequest extends FidelityRequest {

    @XmlElement(name = "reference")
    private int reference;

    public AbstractReferenceRequest() {
    }

    public AbstractReferenceRequest(FidelityCommand command) {
        super(command);
    }

    /**
     * Copies the given request's transaction counter into reference, so the new request points
     * back at that request.
     */
    public AbstractReferenceRequest(ReferenceHolderRequest request, FidelityCommand command) {
        super(command);
        reference = request.getTransactionCounter();
    }

    public int getReference() {
        return reference;
    }

    protected void setReference(int reference) {
        this.reference = reference;
    }
}
