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
 *         &lt;element ref="{urnIPayService}MPRCancelResult" minOccurs="0"/>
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
    "mprCancelResult"
})
@XmlRootElement(name = "MPRCancelResponse")
public class MPRCancelResponse {

    // This is null when the response has no MPRCancelResult element. A JAXBElement that is present
    // may still be nil, so check it before reading the value.
    @XmlElementRef(name = "MPRCancelResult", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<ICMPRCancelResult> mprCancelResult;

    /**
     * Gets the value of the mprCancelResult property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ICMPRCancelResult }{@code >}
     *     
     */
    public JAXBElement<ICMPRCancelResult> getMPRCancelResult() {
        // Calls through the port interface receive the unwrapped result. This wrapper is filled by
        // the web service runtime.
        return mprCancelResult;
    }

    /**
     * Sets the value of the mprCancelResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ICMPRCancelResult }{@code >}
     *     
     */
    public void setMPRCancelResult(JAXBElement<ICMPRCancelResult> value) {
        this.mprCancelResult = value;
    }

}
