package si.quasara.mypos.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urnIPayService}MPRPurchaseResult" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "mprPurchaseResult"
})
@XmlRootElement(name = "MPRPurchaseResponse")
public class MPRPurchaseResponse {

    // This is null when the response has no MPRPurchaseResult element. A present element can still
    // be nil, so callers check both the wrapper and its value. The getter name differs from the
    // field, which does no harm because binding uses the field.
    @XmlElementRef(name = "MPRPurchaseResult", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<ICMPRPurchaseResult> mprPurchaseResult;

    /**
     * Gets the value of the mprPurchaseResult property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link ICMPRPurchaseResult }{@code >}
     */
    public JAXBElement<ICMPRPurchaseResult> getMPRPurchaseResult() {
        // Returns the held wrapper itself, not a copy.
        return mprPurchaseResult;
    }

    /**
     * Sets the value of the mprPurchaseResult property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@link ICMPRPurchaseResult }{@code >}
     */
    public void setMPRPurchaseResult(JAXBElement<ICMPRPurchaseResult> value) {
        this.mprPurchaseResult = value;
    }

}
