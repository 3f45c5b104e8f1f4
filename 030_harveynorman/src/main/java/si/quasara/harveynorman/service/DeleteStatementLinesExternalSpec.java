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
 *         &lt;element name="StatementLinesExternalSpec_Key" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "statementLinesExternalSpecKey"
})
@XmlRootElement(name = "Delete_StatementLinesExternalSpec")
public class DeleteStatementLinesExternalSpec {

    // This is the request's sole element and is marked required. The field still starts null, and
    // the setter accepts null or empty values without checks, so assign a key before marshalling.
    @XmlElement(name = "StatementLinesExternalSpec_Key", required = true)
    protected String statementLinesExternalSpecKey;

    /**
     * Gets the value of the statementLinesExternalSpecKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatementLinesExternalSpecKey() {
        return statementLinesExternalSpecKey;
    }

    /**
     * Sets the value of the statementLinesExternalSpecKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatementLinesExternalSpecKey(String value) {
        // Stored as given, with no trimming or format check.
        this.statementLinesExternalSpecKey = value;
    }

}
