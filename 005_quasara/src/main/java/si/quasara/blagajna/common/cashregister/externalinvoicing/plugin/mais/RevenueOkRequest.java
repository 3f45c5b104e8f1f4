/*
 * Builds the JAXB-bound transaction message that acknowledges a revenue request, handing the
 * originating RevenueRequest and the REVENUE_OK command to AbstractReferenceRequest.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class RevenueOkRequest extends AbstractReferenceRequest {

    /**
     * JAXB needs this no-argument constructor to unmarshal an incoming message.
     */
    public RevenueOkRequest() {
    }

    public RevenueOkRequest(RevenueRequest revenueRequest) {
        super(revenueRequest, FidelityCommand.REVENUE_OK);
    }
}
