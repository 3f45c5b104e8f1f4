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
 *         &lt;element name="StatementHeaderExt" type="StatementHeaderExt"/>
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
    "statementHeaderExt"
})
@XmlRootElement(name = "Create_Result")
public class CreateResult {

    // This is the reply to Create. It stays null if the service's answer carries no header, since
    // the required flag alone does not reject such a document when unmarshalling.
    @XmlElement(name = "StatementHeaderExt", required = true)
    protected StatementHeaderExt statementHeaderExt;

    /**
     * Gets the value of the statementHeaderExt property.
     * 
     * @return
     *     possible object is
     *     {@link StatementHeaderExt }
     *     
     */
    public StatementHeaderExt getStatementHeaderExt() {
        // Returns the held object itself, so edits to it change this result.
        return statementHeaderExt;
    }

    /**
     * Sets the value of the statementHeaderExt property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatementHeaderExt }
     *     
     */
    public void setStatementHeaderExt(StatementHeaderExt value) {
        this.statementHeaderExt = value;
    }

}
