/*
 * Builds the JAXB-bound transaction message that acknowledges a void request, passing the
 * originating VoidRequest and the VOID_OK command to AbstractReferenceRequest.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class VoidOkRequest extends AbstractReferenceRequest {

    public VoidOkRequest() {
    }

    public VoidOkRequest(VoidRequest voidRequest) {
        super(voidRequest, FidelityCommand.VOID_OK);
    }
}
