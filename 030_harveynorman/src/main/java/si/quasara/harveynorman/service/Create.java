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
@XmlRootElement(name = "Create")
public class Create {

    // Marked required for the schema, yet nothing enforces it here. The field starts null and the
    // setter accepts null, so callers must assign a header before the Create request is
    // marshalled.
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
        // Hands back the held object itself, not a copy, so edits to it change this request.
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
