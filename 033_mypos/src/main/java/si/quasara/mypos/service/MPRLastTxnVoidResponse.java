package si.quasara.mypos.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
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
 *         &lt;element ref="{urnIPayService}MPRLastTxnVoidResult" minOccurs="0"/>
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
    "mprLastTxnVoidResult"
})
@XmlRootElement(name = "MPRLastTxnVoidResponse")
public class MPRLastTxnVoidResponse {

    // This is null when the response has no MPRLastTxnVoidResult element. A JAXBElement that is
    // present may still be nil, so check for nil before reading the value.
    @XmlElementRef(name = "MPRLastTxnVoidResult", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<ICMPRLastTxnVoidResult> mprLastTxnVoidResult;

    /**
     * Gets the value of the mprLastTxnVoidResult property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ICMPRLastTxnVoidResult }{@code >}
     *     
     */
    public JAXBElement<ICMPRLastTxnVoidResult> getMPRLastTxnVoidResult() {
        // Calls through the port interface receive the unwrapped result. This wrapper is filled by
        // the web service runtime when it reads the response.
        return mprLastTxnVoidResult;
    }

    /**
     * Sets the value of the mprLastTxnVoidResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ICMPRLastTxnVoidResult }{@code >}
     *     
     */
    public void setMPRLastTxnVoidResult(JAXBElement<ICMPRLastTxnVoidResult> value) {
        this.mprLastTxnVoidResult = value;
    }

}
