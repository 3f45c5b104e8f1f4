/*
 * Forms the SOAP body for AddAdditionalService, holding the request and the full service entries
 * whose ids the request's href items point to.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement()
public class AddAdditionalServiceBody extends SoapBody {

    /**
     * Marshals the full service entries as TAdditionalService elements beside the request.
     */
    @XmlElement(name = "AddAdditionalService",namespace = "urn:WinRezServiceSOAPIntf-IWinRezServiceSOAP")
    private AddAdditionalService addAdditionalService;

    @XmlElement(name = "TAdditionalService", namespace = "urn:WinRezServiceSOAPIntf")
    private List<AdditionalService> additionalServices = new ArrayList<>();

    /**
     * Links the request to this body's list, so services added before or after this call are all
     * referenced. A null argument fails here.
     */
    public void setAddAdditionalService(AddAdditionalService addAdditionalService) {
        this.addAdditionalService = addAdditionalService;
        this.addAdditionalService.setAdditionalServiceList(additionalServices);
    }

    public void addAdditionalService(AdditionalService additionalService) {
        additionalServices.add(additionalService);
    }
}
