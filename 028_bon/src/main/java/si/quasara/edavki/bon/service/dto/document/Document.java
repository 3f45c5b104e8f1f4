/*
 * Root of the Bon21 voucher XML. JAXB writes an Envelope element that carries a fixed
 * default-namespace attribute and a body child, reading both fields directly.
 */
package si.quasara.edavki.bon.service.dto.document;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import si.quasara.edavki.bon.service.dto.common.AbstractDocument;

/**
 * The tourist voucher document; like the void document, its root element is named Envelope.
 */
@XmlRootElement(name = "Envelope")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document extends AbstractDocument {

    /**
     * Set when the object is built, so every marshalled document declares the Bon21 schema
     * namespace as a literal xmlns attribute.
     */
    @XmlAttribute(name = "xmlns")
    private String xmlns = "http://edavki.durs.si/Documents/Schemas/Bon21_1.xsd";

    /**
     * The child is named body in lower case, unlike the capitalised Data element inside it.
     */
    @XmlElement(name = "body")
    private Body body;

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }
}
