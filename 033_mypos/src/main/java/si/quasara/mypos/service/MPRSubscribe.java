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
 *         &lt;element ref="{urnIPayService}currency" minOccurs="0"/>
 *         &lt;element name="action" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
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
        "currency",
        "action",
        "signature"
})
@XmlRootElement(name = "MPRSubscribe")
public class MPRSubscribe {

    // Fields bind directly, so each name must stay listed in propOrder or the JAXB context fails
    // to build. The wrapper's QName must be {urnIPayService}version. A null wrapper omits the
    // element, while a nil wrapper writes an explicit nil.
    @XmlElementRef(name = "version", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> version;
    @XmlElementRef(name = "login", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> login;
    // A plain Integer bound as key_index in the package namespace. Null omits it, and nil cannot
    // be expressed.
    @XmlElement(name = "key_index")
    protected Integer keyIndex;
    // Element order follows propOrder, not declaration order. Editing propOrder changes where the
    // element appears in the sequence.
    @XmlElementRef(name = "tid", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tid;
    @XmlElementRef(name = "ruid", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruid;
    // Currency is sent as free text. Nothing here checks it against any list of codes.
    @XmlElementRef(name = "currency", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> currency;
    // With no annotation, the element takes the field's own name, action, qualified by the package
    // namespace. Renaming the field renames the element. Null omits it.
    protected Integer action;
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
     * Gets the value of the currency property.
     *
     * @return possible object is
     * {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public JAXBElement<String> getCurrency() {
        return currency;
    }

    /**
     * Sets the value of the currency property.
     *
     * @param value allowed object is
     *              {@link javax.xml.bind.JAXBElement }{@code <}{@link String }{@code >}
     */
    public void setCurrency(JAXBElement<String> value) {
        this.currency = value;
    }

    /**
     * Gets the value of the action property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getAction() {
        return action;
    }

    /**
     * Sets the value of the action property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setAction(Integer value) {
        this.action = value;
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
