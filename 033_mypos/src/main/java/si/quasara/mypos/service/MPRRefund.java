package si.quasara.mypos.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         &lt;element ref="{urnIPayService}version" minOccurs="0"/>
 *         &lt;element ref="{urnIPayService}login" minOccurs="0"/>
 *         &lt;element name="key_index" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element ref="{urnIPayService}tid" minOccurs="0"/>
 *         &lt;element ref="{urnIPayService}ruid" minOccurs="0"/>
 *         &lt;element ref="{urnIPayService}amount" minOccurs="0"/>
 *         &lt;element ref="{urnIPayService}signature" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "version",
        "login",
        "keyIndex",
        "tid",
        "ruid",
        "amount",
        "signature"
})
@XmlRootElement(name = "MPRRefund")
public class MPRRefund {

    // Fields bind directly, so each name must stay listed in propOrder or the JAXB context fails
    // to build. The wrapper's QName must be {urnIPayService}version. A null wrapper omits the
    // element, while a nil wrapper writes an explicit nil.
    @XmlElementRef(name = "version", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> version;
    // Omitted when null. The annotation marks it optional, matching minOccurs=0 in the schema.
    @XmlElementRef(name = "login", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> login;
    // A plain Integer bound as key_index in the package namespace. Null omits it, and nil cannot
    // be expressed.
    @XmlElement(name = "key_index")
    protected Integer keyIndex;
    // Element order on the wire follows propOrder, not the order of these declarations. Moving a
    // field here changes nothing, but editing propOrder does.
    @XmlElementRef(name = "tid", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tid;
    @XmlElementRef(name = "ruid", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruid;
    // Held as text, so no numeric format or rounding is applied before sending.
    @XmlElementRef(name = "amount", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> amount;
    // Encoded by JAXB as base64 text and written last, per propOrder.
    @XmlElementRef(name = "signature", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> signature;

    /**
     * Gets the value of the version property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getVersion() {
        // Returns the held wrapper, not a copy, so changes through setValue affect this request.
        return version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setVersion(JAXBElement<String> value) {
        this.version = value;
    }

    /**
     * Gets the value of the login property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getLogin() {
        return login;
    }

    /**
     * Sets the value of the login property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setLogin(JAXBElement<String> value) {
        this.login = value;
    }

    /**
     * Gets the value of the keyIndex property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getKeyIndex() {
        return keyIndex;
    }

    /**
     * Sets the value of the keyIndex property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setKeyIndex(Integer value) {
        this.keyIndex = value;
    }

    /**
     * Gets the value of the tid property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getTid() {
        return tid;
    }

    /**
     * Sets the value of the tid property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setTid(JAXBElement<String> value) {
        this.tid = value;
    }

    /**
     * Gets the value of the ruid property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getRuid() {
        return ruid;
    }

    /**
     * Sets the value of the ruid property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setRuid(JAXBElement<String> value) {
        this.ruid = value;
    }

    /**
     * Gets the value of the amount property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getAmount() {
        return amount;
    }

    /**
     * Sets the value of the amount property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setAmount(JAXBElement<String> value) {
        this.amount = value;
    }

    /**
     * Gets the value of the signature property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@code byte[]}{@code >}
     */
    public JAXBElement<byte[]> getSignature() {
        return signature;
    }

    /**
     * Sets the value of the signature property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@code byte[]}{@code >}
     */
    public void setSignature(JAXBElement<byte[]> value) {
        // The array is stored by reference, so modifying it after this call changes what is
        // marshalled.
        this.signature = value;
    }

}
