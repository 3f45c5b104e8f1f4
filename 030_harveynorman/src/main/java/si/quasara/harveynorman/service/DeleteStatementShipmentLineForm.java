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
 *         &lt;element name="StatementShipmentLineForm_Key" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "statementShipmentLineFormKey"
})
@XmlRootElement(name = "Delete_StatementShipmentLineForm")
public class DeleteStatementShipmentLineForm {

    // This is required by the schema and is the request's only element. The field begins null, and
    // the setter accepts null or empty values unchecked, so assign a key before marshalling.
    @XmlElement(name = "StatementShipmentLineForm_Key", required = true)
    protected String statementShipmentLineFormKey;

    /**
     * Gets the value of the statementShipmentLineFormKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatementShipmentLineFormKey() {
        return statementShipmentLineFormKey;
    }

    /**
     * Sets the value of the statementShipmentLineFormKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatementShipmentLineFormKey(String value) {
        // Stored as given, with no trimming or format check.
        this.statementShipmentLineFormKey = value;
    }

}
