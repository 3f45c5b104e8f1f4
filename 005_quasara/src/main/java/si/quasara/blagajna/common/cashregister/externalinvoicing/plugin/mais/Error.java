/*
 * Holds the code and description that JAXB reads from a Fidelity error response by field access;
 * with getters only, the values here come from unmarshalling.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The error element of a Fidelity error response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Error {

    /**
     * The XML element names differ from the field names, so each field names its element
     * explicitly.
     */
    @XmlElement(name = "error_code")
    private int errorCode;

    @XmlElement(name = "description")
    private String description;

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
