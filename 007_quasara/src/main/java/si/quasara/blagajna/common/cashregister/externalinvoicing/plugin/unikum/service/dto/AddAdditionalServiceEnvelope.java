/*
 * JAXB root of the AddAdditionalService request, marshalled as an Envelope element in the SOAP 1.2
 * namespace with the body as its Body child. JAXB needs the no-argument constructor; the other
 * builds a request to send.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SOAP 1.2 envelope of the AddAdditionalService request.
 */
@XmlRootElement(name = "Envelope", namespace = SoapNamespaces.SOAP_ENVELOPE)
@XmlAccessorType(XmlAccessType.FIELD)
public class AddAdditionalServiceEnvelope extends SoapEnvelope {

    @XmlElement(name = "Body", namespace = SoapNamespaces.SOAP_ENVELOPE)
    private AddAdditionalServiceBody body;

    public AddAdditionalServiceEnvelope() {
    }

    public AddAdditionalServiceEnvelope(AddAdditionalServiceBody body) {
        this.body = body;
    }

    public AddAdditionalServiceBody getBody() {
        return body;
    }
}
