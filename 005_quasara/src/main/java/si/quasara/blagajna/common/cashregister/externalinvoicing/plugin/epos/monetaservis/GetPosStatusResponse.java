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
 *         &lt;element name="GetPosStatusResult" type="{http://schemas.e-pay.si/ePos/1.0/}FunctionResult"/>
 *         &lt;element name="PosEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "getPosStatusResult",
    "posEnabled",
    "exceptionMsg"
})
@XmlRootElement(name = "GetPosStatusResponse")
public class GetPosStatusResponse {

    // Required result code, matched against FunctionResult's XmlEnumValue strings.
    @XmlElement(name = "GetPosStatusResult", required = true)
    protected FunctionResult getPosStatusResult;
    // False both when the service sends false and when the element is missing. Read it together
    // with the result code.
    @XmlElement(name = "PosEnabled")
    protected boolean posEnabled;
    // Optional; null when not sent.
    @XmlElement(name = "ExceptionMsg")
    protected String exceptionMsg;

    /**
     * Gets the value of the getPosStatusResult property.
     * 
     * @return
     *     possible object is
     *     {@link FunctionResult }
     *     
     */
    public FunctionResult getGetPosStatusResult() {
        return getPosStatusResult;
    }

    /**
     * Sets the value of the getPosStatusResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link FunctionResult }
     *     
     */
    public void setGetPosStatusResult(FunctionResult value) {
        this.getPosStatusResult = value;
    }

    /**
     * Gets the value of the posEnabled property.
     * 
     */
    public boolean isPosEnabled() {
        return posEnabled;
    }

    /**
     * Sets the value of the posEnabled property.
     * 
     */
    public void setPosEnabled(boolean value) {
        this.posEnabled = value;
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
