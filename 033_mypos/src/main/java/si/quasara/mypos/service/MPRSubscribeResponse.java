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
 *         &lt;element ref="{urnIPayService}MPRSubscribeResult" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "mprSubscribeResult"
})
@XmlRootElement(name = "MPRSubscribeResponse")
public class MPRSubscribeResponse {

    // This is null when the response lacks MPRSubscribeResult. A present element may still be nil,
    // so callers check both the wrapper and its value. The getter name differs from the field,
    // which does no harm because binding uses the field.
    @XmlElementRef(name = "MPRSubscribeResult", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<ICMPRSubscribeResult> mprSubscribeResult;

    /**
     * Gets the value of the mprSubscribeResult property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link ICMPRSubscribeResult }{@code >}
     */
    public JAXBElement<ICMPRSubscribeResult> getMPRSubscribeResult() {
        // Returns the held wrapper itself, not a copy.
        return mprSubscribeResult;
    }

    /**
     * Sets the value of the mprSubscribeResult property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@link ICMPRSubscribeResult }{@code >}
     */
    public void setMPRSubscribeResult(JAXBElement<ICMPRSubscribeResult> value) {
        this.mprSubscribeResult = value;
    }

}
