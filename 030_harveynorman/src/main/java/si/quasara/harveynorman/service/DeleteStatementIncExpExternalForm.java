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
 *         &lt;element name="StatementIncExpExternalForm_Key" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "statementIncExpExternalFormKey"
})
@XmlRootElement(name = "Delete_StatementIncExpExternalForm")
public class DeleteStatementIncExpExternalForm {

    // This is the request's only element and is required by the schema. It still starts null, and
    // the setter accepts null or empty strings, so a key must be assigned before marshalling.
    @XmlElement(name = "StatementIncExpExternalForm_Key", required = true)
    protected String statementIncExpExternalFormKey;

    /**
     * Gets the value of the statementIncExpExternalFormKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatementIncExpExternalFormKey() {
        return statementIncExpExternalFormKey;
    }

    /**
     * Sets the value of the statementIncExpExternalFormKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatementIncExpExternalFormKey(String value) {
        // Stored as given, with no trimming or format check applied.
        this.statementIncExpExternalFormKey = value;
    }

}
