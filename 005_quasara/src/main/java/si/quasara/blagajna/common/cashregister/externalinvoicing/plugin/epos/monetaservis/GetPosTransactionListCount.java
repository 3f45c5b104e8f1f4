package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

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
 *         &lt;element name="Transaction_Filter" type="{http://schemas.e-pay.si/ePos/1.0/}Transaction_Filter" minOccurs="0"/>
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
    "transactionFilter",
    "exceptionMsg"
})
@XmlRootElement(name = "GetPosTransactionListCount")
public class GetPosTransactionListCount {

    // Same optional filter type as the list request; a null value omits it from this request.
    @XmlElement(name = "Transaction_Filter")
    protected TransactionFilter transactionFilter;
    // Optional; null leaves the element out.
    @XmlElement(name = "ExceptionMsg")
    protected String exceptionMsg;

    /**
     * Gets the value of the transactionFilter property.
     * 
     * @return
     *     possible object is
     *     {@link TransactionFilter }
     *     
     */
    public TransactionFilter getTransactionFilter() {
        // Returns null when no filter was set or received.
        return transactionFilter;
    }

    /**
     * Sets the value of the transactionFilter property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransactionFilter }
     *     
     */
    public void setTransactionFilter(TransactionFilter value) {
        this.transactionFilter = value;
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
