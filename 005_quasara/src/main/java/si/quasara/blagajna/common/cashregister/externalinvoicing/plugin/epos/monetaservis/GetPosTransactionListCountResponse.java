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
 *         &lt;element name="GetPosTransactionListCountResult" type="{http://www.w3.org/2001/XMLSchema}int"/>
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
    "getPosTransactionListCountResult",
    "exceptionMsg"
})
@XmlRootElement(name = "GetPosTransactionListCountResponse")
public class GetPosTransactionListCountResponse {

    // Primitive int, so a missing element reads back as 0, indistinguishable from a count of zero.
    @XmlElement(name = "GetPosTransactionListCountResult")
    protected int getPosTransactionListCountResult;
    // Optional; null when the service sends no message.
    @XmlElement(name = "ExceptionMsg")
    protected String exceptionMsg;

    /**
     * Gets the value of the getPosTransactionListCountResult property.
     * 
     */
    public int getGetPosTransactionListCountResult() {
        return getPosTransactionListCountResult;
    }

    /**
     * Sets the value of the getPosTransactionListCountResult property.
     * 
     */
    public void setGetPosTransactionListCountResult(int value) {
        this.getPosTransactionListCountResult = value;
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
