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
 *         &lt;element ref="{urnIPayService}MPRGetTxnStatusResult" minOccurs="0"/>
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
    "mprGetTxnStatusResult"
})
@XmlRootElement(name = "MPRGetTxnStatusResponse")
public class MPRGetTxnStatusResponse {

    // This is null when the response has no MPRGetTxnStatusResult element. A JAXBElement that is
    // present can still be nil, so test for nil before reading the value.
    @XmlElementRef(name = "MPRGetTxnStatusResult", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<ICMPRGetTxnStatusResult> mprGetTxnStatusResult;

    /**
     * Gets the value of the mprGetTxnStatusResult property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ICMPRGetTxnStatusResult }{@code >}
     *     
     */
    public JAXBElement<ICMPRGetTxnStatusResult> getMPRGetTxnStatusResult() {
        // Calls through the port interface receive the unwrapped result. This wrapper is filled by
        // the web service runtime when it reads the response.
        return mprGetTxnStatusResult;
    }

    /**
     * Sets the value of the mprGetTxnStatusResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ICMPRGetTxnStatusResult }{@code >}
     *     
     */
    public void setMPRGetTxnStatusResult(JAXBElement<ICMPRGetTxnStatusResult> value) {
        this.mprGetTxnStatusResult = value;
    }

}
