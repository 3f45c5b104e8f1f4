/*
 * Subclass of AbstractBody whose only content is the NF_Storno element, holding the NfStorno that
 * VoidDocument places under its body element.
 */
package si.quasara.edavki.bon.service.dto.voiddocument;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import si.quasara.edavki.bon.service.dto.common.AbstractBody;

@XmlAccessorType(XmlAccessType.FIELD)
public class VoidBody extends AbstractBody {

    @XmlElement(name = "NF_Storno")
    private NfStorno nfStorno;

    /**
     * Kept for JAXB, which needs a no-argument constructor when unmarshalling.
     */
    protected VoidBody() {
    }

    public VoidBody(NfStorno nfStorno) {
        this.nfStorno = nfStorno;
    }

    public NfStorno getNfStorno() {
        return nfStorno;
    }

    public void setNfStorno(NfStorno nfStorno) {
        this.nfStorno = nfStorno;
    }
}
