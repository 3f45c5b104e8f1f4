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
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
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
 *         &lt;element ref="{urnIPayService}ruid_original" minOccurs="0"/>
 *         &lt;element ref="{urnIPayService}amount" minOccurs="0"/>
 *         &lt;element ref="{urnIPayService}signature" minOccurs="0"/>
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
    "version",
    "login",
    "keyIndex",
    "tid",
    "ruid",
    "ruidOriginal",
    "amount",
    "signature"
})
@XmlRootElement(name = "MPRLastTxnVoid")
public class MPRLastTxnVoid {

    // This is the request wrapper for mprLastTxnVoid. propOrder fixes the sequence as version,
    // login, key_index, tid, ruid, ruid_original, amount, signature. Void is the only request here
    // that carries both ruid_original and amount, and amount comes between them and signature.
    // Reordering fields or propOrder changes what is sent. A null JAXBElement field omits the
    // element. A nil JAXBElement sends it empty. Create values through ObjectFactory so that the
    // QName inside each element names the right element in urnIPayService.
    @XmlElementRef(name = "version", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> version;
    @XmlElementRef(name = "login", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> login;
    // key_index is a plain Integer, so it can only be present or absent and never nil. A null
    // field leaves the element out.
    @XmlElement(name = "key_index")
    protected Integer keyIndex;
    @XmlElementRef(name = "tid", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tid;
    @XmlElementRef(name = "ruid", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruid;
    @XmlElementRef(name = "ruid_original", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruidOriginal;
    // amount is kept as text and is not parsed or checked here, so its format must already be what
    // the service expects.
    @XmlElementRef(name = "amount", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<String> amount;
    // The byte array inside the signature element is written as base64Binary.
    @XmlElementRef(name = "signature", namespace = "urnIPayService", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> signature;

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getVersion() {
        // This returns the held JAXBElement itself, not a copy.
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setVersion(JAXBElement<String> value) {
        // This stores the reference as given, so later changes to that JAXBElement reach the
        // request.
        this.version = value;
    }

    /**
     * Gets the value of the login property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getLogin() {
        return login;
    }

    /**
     * Sets the value of the login property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setLogin(JAXBElement<String> value) {
        this.login = value;
    }

    /**
     * Gets the value of the keyIndex property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getKeyIndex() {
        return keyIndex;
    }

    /**
     * Sets the value of the keyIndex property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setKeyIndex(Integer value) {
        this.keyIndex = value;
    }

    /**
     * Gets the value of the tid property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getTid() {
        return tid;
    }

    /**
     * Sets the value of the tid property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setTid(JAXBElement<String> value) {
        this.tid = value;
    }

    /**
     * Gets the value of the ruid property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getRuid() {
        return ruid;
    }

    /**
     * Sets the value of the ruid property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setRuid(JAXBElement<String> value) {
        this.ruid = value;
    }

    /**
     * Gets the value of the ruidOriginal property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getRuidOriginal() {
        return ruidOriginal;
    }

    /**
     * Sets the value of the ruidOriginal property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setRuidOriginal(JAXBElement<String> value) {
        this.ruidOriginal = value;
    }

    /**
     * Gets the value of the amount property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getAmount() {
        return amount;
    }

    /**
     * Sets the value of the amount property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setAmount(JAXBElement<String> value) {
        this.amount = value;
    }

    /**
     * Gets the value of the signature property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *     
     */
    public JAXBElement<byte[]> getSignature() {
        return signature;
    }

    /**
     * Sets the value of the signature property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *     
     */
    public void setSignature(JAXBElement<byte[]> value) {
        this.signature = value;
    }

}
