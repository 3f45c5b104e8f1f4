/*
 * Wraps one RefDocument as the refDocument child; JAXB binds the field itself, and VoidBody nests
 * this object as NF_Storno.
 */
package si.quasara.edavki.bon.service.dto.voiddocument;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class NfStorno {

    @XmlElement(name = "refDocument")
    private RefDocument refDocument;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    protected NfStorno() {
    }

    public NfStorno(RefDocument refDocument) {
        this.refDocument = refDocument;
    }

    public RefDocument getRefDocument() {
        return refDocument;
    }

    public void setRefDocument(RefDocument refDocument) {
        this.refDocument = refDocument;
    }
}
