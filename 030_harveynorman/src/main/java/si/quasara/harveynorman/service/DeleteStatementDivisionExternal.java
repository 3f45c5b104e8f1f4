package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StatementDivisionExternal_Key" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "statementDivisionExternalKey"
})
@XmlRootElement(name = "Delete_StatementDivisionExternal")
public class DeleteStatementDivisionExternal {

    // This key is required by the schema and is the request's sole element. It starts null, and
    // nothing here rejects null or empty values, so callers must supply a key before marshalling.
    @XmlElement(name = "StatementDivisionExternal_Key", required = true)
    protected String statementDivisionExternalKey;

    /**
     * Gets the value of the statementDivisionExternalKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatementDivisionExternalKey() {
        return statementDivisionExternalKey;
    }

    /**
     * Sets the value of the statementDivisionExternalKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatementDivisionExternalKey(String value) {
        // Stored exactly as passed, with no trimming or validation.
        this.statementDivisionExternalKey = value;
    }

}
