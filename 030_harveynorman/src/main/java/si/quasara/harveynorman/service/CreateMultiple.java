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
 *         &lt;element name="StatementHeaderExt_List" type="StatementHeaderExt_List"/>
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
    "statementHeaderExtList"
})
@XmlRootElement(name = "CreateMultiple")
public class CreateMultiple {

    // Required by the schema, but the field starts null and the setter takes null without
    // complaint. A list wrapper has to be assigned before the CreateMultiple request is
    // marshalled.
    @XmlElement(name = "StatementHeaderExt_List", required = true)
    protected StatementHeaderExtList statementHeaderExtList;

    /**
     * Gets the value of the statementHeaderExtList property.
     * 
     * @return
     *     possible object is
     *     {@link StatementHeaderExtList }
     *     
     */
    public StatementHeaderExtList getStatementHeaderExtList() {
        // Returns the held wrapper itself, not a copy, so entries changed through it change this
        // request.
        return statementHeaderExtList;
    }

    /**
     * Sets the value of the statementHeaderExtList property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatementHeaderExtList }
     *     
     */
    public void setStatementHeaderExtList(StatementHeaderExtList value) {
        this.statementHeaderExtList = value;
    }

}
