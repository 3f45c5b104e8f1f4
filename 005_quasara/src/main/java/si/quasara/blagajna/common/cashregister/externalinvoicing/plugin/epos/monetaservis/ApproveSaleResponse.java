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
 *         &lt;element name="ApproveSaleResult" type="{http://schemas.e-pay.si/ePos/1.0/}FunctionResult"/>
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
    "approveSaleResult",
    "returnStatus",
    "exceptionMsg"
})
@XmlRootElement(name = "ApproveSaleResponse")
public class ApproveSaleResponse {

    // The outcome code. Its text must equal one of the XmlEnumValue strings on FunctionResult to
    // unmarshal into a constant.
    @XmlElement(name = "ApproveSaleResult", required = true)
    protected FunctionResult approveSaleResult;
    // Carried beside the enum result. As an int, an absent element yields 0, which looks the same
    // as an explicit 0.
    @XmlElement(name = "ReturnStatus")
    protected int returnStatus;
    // Optional; null when the service sends no message.
    @XmlElement(name = "ExceptionMsg")
    protected String exceptionMsg;

    /**
     * Gets the value of the approveSaleResult property.
     * 
     * @return
     *     possible object is
     *     {@link FunctionResult }
     *     
     */
    public FunctionResult getApproveSaleResult() {
        // May still be null if the response lacked the element, even though the schema marks it
        // required.
        return approveSaleResult;
    }

    /**
     * Sets the value of the approveSaleResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link FunctionResult }
     *     
     */
    public void setApproveSaleResult(FunctionResult value) {
        this.approveSaleResult = value;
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
