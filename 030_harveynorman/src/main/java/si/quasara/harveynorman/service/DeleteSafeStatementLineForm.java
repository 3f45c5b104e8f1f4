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
 *         &lt;element name="SafeStatementLineForm_Key" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "safeStatementLineFormKey"
})
@XmlRootElement(name = "Delete_SafeStatementLineForm")
public class DeleteSafeStatementLineForm {

    // This is the only content of the request and is required by the schema. The field starts
    // null, and the setter takes null or empty strings without checks, so set a key before
    // marshalling.
    @XmlElement(name = "SafeStatementLineForm_Key", required = true)
    protected String safeStatementLineFormKey;

    /**
     * Gets the value of the safeStatementLineFormKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSafeStatementLineFormKey() {
        return safeStatementLineFormKey;
    }

    /**
     * Sets the value of the safeStatementLineFormKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSafeStatementLineFormKey(String value) {
        // Stored as given, with no trimming or format check.
        this.safeStatementLineFormKey = value;
    }

}
