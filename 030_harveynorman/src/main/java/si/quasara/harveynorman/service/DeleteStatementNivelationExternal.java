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
 *         &lt;element name="StatementNivelationExternal_Key" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "statementNivelationExternalKey"
})
@XmlRootElement(name = "Delete_StatementNivelationExternal")
public class DeleteStatementNivelationExternal {

    // This key is required by the schema and is the only element sent. It starts null, and nothing
    // here rejects null or empty strings, so callers must set it before marshalling.
    @XmlElement(name = "StatementNivelationExternal_Key", required = true)
    protected String statementNivelationExternalKey;

    /**
     * Gets the value of the statementNivelationExternalKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatementNivelationExternalKey() {
        return statementNivelationExternalKey;
    }

    /**
     * Sets the value of the statementNivelationExternalKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatementNivelationExternalKey(String value) {
        // Stored exactly as passed, with no trimming or validation.
        this.statementNivelationExternalKey = value;
    }

}
