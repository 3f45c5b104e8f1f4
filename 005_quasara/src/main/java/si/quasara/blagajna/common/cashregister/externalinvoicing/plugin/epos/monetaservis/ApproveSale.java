package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Transaction_ReferenceID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ReturnStatus" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="Transaction_Amount" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         &lt;element name="ExceptionMsg" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
    "transactionReferenceID",
    "returnStatus",
    "transactionAmount",
    "exceptionMsg"
})
@XmlRootElement(name = "ApproveSale")
public class ApproveSale {

    // Elements are written in the order given by propOrder above. Renaming this field means
    // updating that list as well, or JAXB rejects the class when it builds its context.
    @XmlElement(name = "Transaction_ReferenceID", required = true)
    protected String transactionReferenceID;
    // Primitive int, so it is always written and goes out as 0 if never set. A missing element
    // also reads back as 0.
    @XmlElement(name = "ReturnStatus")
    protected int returnStatus;
    // BigDecimal keeps the amount exactly as written. For example, "12.50" stays 12.50 with scale
    // 2 instead of becoming a double approximation.
    @XmlElement(name = "Transaction_Amount", required = true)
    protected BigDecimal transactionAmount;
    // Optional in the schema; a null value omits the element.
    @XmlElement(name = "ExceptionMsg")
    protected String exceptionMsg;

    /**
     * Gets the value of the transactionReferenceID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTransactionReferenceID() {
        return transactionReferenceID;
    }

    /**
     * Sets the value of the transactionReferenceID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTransactionReferenceID(String value) {
        this.transactionReferenceID = value;
    }

    /**
     * Gets the value of the returnStatus property.
     * 
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Sets the value of the returnStatus property.
     * 
     */
    public void setReturnStatus(int value) {
        this.returnStatus = value;
    }

    /**
     * Gets the value of the transactionAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    /**
     * Sets the value of the transactionAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setTransactionAmount(BigDecimal value) {
        this.transactionAmount = value;
    }

    /**
     * Gets the value of the exceptionMsg property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    /**
     * Sets the value of the exceptionMsg property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExceptionMsg(String value) {
        this.exceptionMsg = value;
    }

}
