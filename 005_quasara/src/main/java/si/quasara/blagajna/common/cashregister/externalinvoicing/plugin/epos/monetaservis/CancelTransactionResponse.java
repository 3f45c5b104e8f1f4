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
 *         &lt;element name="CancelTransactionResult" type="{http://schemas.e-pay.si/ePos/1.0/}FunctionResult"/>
 *         &lt;element name="ReturnStatus" type="{http://www.w3.org/2001/XMLSchema}int"/>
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
    "cancelTransactionResult",
    "returnStatus",
    "exceptionMsg"
})
@XmlRootElement(name = "CancelTransactionResponse")
public class CancelTransactionResponse {

    // Result code. The text must match a FunctionResult XmlEnumValue string exactly, case
    // included.
    @XmlElement(name = "CancelTransactionResult", required = true)
    protected FunctionResult cancelTransactionResult;
    // An absent element reads back as 0, the same as an explicit 0.
    @XmlElement(name = "ReturnStatus")
    protected int returnStatus;
    // Optional text; null when not sent.
    @XmlElement(name = "ExceptionMsg")
    protected String exceptionMsg;

    /**
     * Gets the value of the cancelTransactionResult property.
     * 
     * @return
     *     possible object is
     *     {@link FunctionResult }
     *     
     */
    public FunctionResult getCancelTransactionResult() {
        // Can be null if the response omitted the element, despite the required flag.
        return cancelTransactionResult;
    }

    /**
     * Sets the value of the cancelTransactionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link FunctionResult }
     *     
     */
    public void setCancelTransactionResult(FunctionResult value) {
        this.cancelTransactionResult = value;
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
