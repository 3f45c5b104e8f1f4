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
 *         &lt;element name="StatementLinesExternal_Key" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "statementLinesExternalKey"
})
@XmlRootElement(name = "Delete_StatementLinesExternal")
public class DeleteStatementLinesExternal {

    // This is required by the schema and is the only content sent. The field begins null, and the
    // setter accepts null or empty strings unchecked, so set the key before marshalling.
    @XmlElement(name = "StatementLinesExternal_Key", required = true)
    protected String statementLinesExternalKey;

    /**
     * Gets the value of the statementLinesExternalKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatementLinesExternalKey() {
        return statementLinesExternalKey;
    }

    /**
     * Sets the value of the statementLinesExternalKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatementLinesExternalKey(String value) {
        // Stored exactly as given, with no trimming or validation.
        this.statementLinesExternalKey = value;
    }

}
