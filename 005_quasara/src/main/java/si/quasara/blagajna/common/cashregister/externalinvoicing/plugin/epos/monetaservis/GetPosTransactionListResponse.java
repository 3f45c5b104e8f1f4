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
 *         &lt;element name="GetPosTransactionListResult" type="{http://schemas.e-pay.si/ePos/1.0/}ArrayOfTransaction4GetList" minOccurs="0"/>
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
    "getPosTransactionListResult",
    "exceptionMsg"
})
@XmlRootElement(name = "GetPosTransactionListResponse")
public class GetPosTransactionListResponse {

    // Optional wrapper, null when the element is missing. A wrapper that is present but empty
    // still gives an empty list from its getter.
    @XmlElement(name = "GetPosTransactionListResult")
    protected ArrayOfTransaction4GetList getPosTransactionListResult;
    // Optional; null when not sent.
    @XmlElement(name = "ExceptionMsg")
    protected String exceptionMsg;

    /**
     * Gets the value of the getPosTransactionListResult property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfTransaction4GetList }
     *     
     */
    public ArrayOfTransaction4GetList getGetPosTransactionListResult() {
        // May return null; check before calling getTransaction4GetList on it.
        return getPosTransactionListResult;
    }

    /**
     * Sets the value of the getPosTransactionListResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfTransaction4GetList }
     *     
     */
    public void setGetPosTransactionListResult(ArrayOfTransaction4GetList value) {
        this.getPosTransactionListResult = value;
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
