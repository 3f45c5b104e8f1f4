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
 *         &lt;element name="GetPosResult" type="{http://schemas.e-pay.si/ePos/1.0/}PosDataObject" minOccurs="0"/>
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
    "getPosResult",
    "exceptionMsg"
})
@XmlRootElement(name = "GetPosResponse")
public class GetPosResponse {

    // Optional in the schema, so this is null whenever the service returns no data. Check it
    // before use.
    @XmlElement(name = "GetPosResult")
    protected PosDataObject getPosResult;
    // Optional; null when the element is absent.
    @XmlElement(name = "ExceptionMsg")
    protected String exceptionMsg;

    /**
     * Gets the value of the getPosResult property.
     * 
     * @return
     *     possible object is
     *     {@link PosDataObject }
     *     
     */
    public PosDataObject getGetPosResult() {
        // May return null; see the field above.
        return getPosResult;
    }

    /**
     * Sets the value of the getPosResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link PosDataObject }
     *     
     */
    public void setGetPosResult(PosDataObject value) {
        this.getPosResult = value;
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
