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
 *         &lt;element ref="{urnIPayService}reference_number" minOccurs="0"/>
 *         &lt;element name="reference_number_type" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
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
        "referenceNumber",
        "referenceNumberType",
        "signature"
})
@XmlRootElement(name = "MPRPurchase")
public class MPRPurchase {

    // Binding goes through the fields directly, so getters and setters run no checks. Each field
    // name must also appear in propOrder, or building the JAXB context fails. The wrapper's QName
    // must be {urnIPayService}version to match this reference.
    @XmlElementRef(name = "version", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> version;
    // A null wrapper leaves login out of the message entirely. A wrapper marked nil writes an
    // explicit nil element instead.
    @XmlElementRef(name = "login", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> login;
    // This is a plain Integer, not a wrapper. Null omits key_index, and nil cannot be sent. The
    // namespace comes from the package default, not from this annotation.
    @XmlElement(name = "key_index")
    protected Integer keyIndex;
    @XmlElementRef(name = "tid", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tid;
    @XmlElementRef(name = "ruid", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruid;
    // The amount is carried as text, so no numeric format or rounding is applied here. The string
    // is sent exactly as set.
    @XmlElementRef(name = "amount", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> amount;
    // Elements are written in propOrder sequence, not declaration order. This one must stay after
    // amount and before reference_number_type to match the schema sequence.
    @XmlElementRef(name = "reference_number", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> referenceNumber;
    // Written as reference_number_type in the package namespace. Null omits it.
    @XmlElement(name = "reference_number_type")
    protected Integer referenceNumberType;
    // JAXB encodes byte[] as base64 text in the XML.
    @XmlElementRef(name = "signature", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> signature;

    /**
     * Gets the value of the version property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getVersion() {
        // Returns the held wrapper itself, not a copy, so changing its value through setValue
        // changes this request.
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
     * Gets the value of the referenceNumber property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getReferenceNumber() {
        return referenceNumber;
    }

    /**
     * Sets the value of the referenceNumber property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setReferenceNumber(JAXBElement<String> value) {
        this.referenceNumber = value;
    }

    /**
     * Gets the value of the referenceNumberType property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getReferenceNumberType() {
        return referenceNumberType;
    }

    /**
     * Sets the value of the referenceNumberType property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setReferenceNumberType(Integer value) {
        this.referenceNumberType = value;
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
        // The array is stored by reference, so later changes to it alter the signature that gets
        // marshalled.
        this.signature = value;
    }

}
