/*
 * Root Envelope element: an xmlns attribute and a body element holding VoidBody, which nests
 * NfStorno and then RefDocument.
 */
package si.quasara.edavki.bon.service.dto.voiddocument;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import si.quasara.edavki.bon.service.dto.common.AbstractDocument;

@XmlRootElement(name = "Envelope")
@XmlAccessorType(XmlAccessType.FIELD)
public class VoidDocument extends AbstractDocument {

    /**
     * Written as an ordinary attribute named xmlns, and every new instance starts with the same
     * fixed schema string.
     */
    @XmlAttribute(name = "xmlns")
    private String xmlns = "http://edavki.durs.si/Documents/Schemas/NF_Storno_1.xsd";

    @XmlElement(name = "body")
    private VoidBody body;

    public VoidBody getBody() {
        return body;
    }

    public void setBody(VoidBody body) {
        this.body = body;
    }
}
