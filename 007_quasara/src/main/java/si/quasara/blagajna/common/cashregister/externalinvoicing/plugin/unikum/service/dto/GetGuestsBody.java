/*
 * SOAP body for the GetGuests call, which wraps the request in its namespaced element.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement()
public class GetGuestsBody extends SoapBody {

    /**
     * The namespace puts the request element in the service interface namespace.
     */
    @XmlElement(name = "GetGuests", namespace = "urn:WinRezServiceSOAPIntf-IWinRezServiceSOAP")
    private GetGuests getGuests;

    public void setGetGuests(GetGuests getGuests) {
        this.getGuests = getGuests;
    }
}
