/*
 * JAXB root of the GetGuests request, marshalled as an Envelope element in the SOAP 1.2 namespace
 * with the body as its Body child. The no-argument constructor serves JAXB; the other builds a
 * request.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SOAP 1.2 envelope of the GetGuests request.
 */
@XmlRootElement(name = "Envelope", namespace = SoapNamespaces.SOAP_ENVELOPE)
@XmlAccessorType(XmlAccessType.FIELD)
public class GetGuestsEnvelope extends SoapEnvelope {

    @XmlElement(name = "Body", namespace = SoapNamespaces.SOAP_ENVELOPE)
    private GetGuestsBody body;

    public GetGuestsEnvelope() {
    }

    public GetGuestsEnvelope(GetGuestsBody body) {
        this.body = body;
    }

    public GetGuestsBody getBody() {
        return body;
    }
}
