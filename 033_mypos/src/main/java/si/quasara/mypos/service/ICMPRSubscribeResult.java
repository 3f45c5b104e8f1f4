package si.quasara.mypos.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for iCMPRSubscribeResult complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="iCMPRSubscribeResult"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://schemas.datacontract.org/2004/07/iPay.Core}iCResult"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="action" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="currency" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ruid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="tid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "iCMPRSubscribeResult", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", propOrder = {
    "action",
    "code",
    "currency",
    "ruid",
    "tid"
})
public class ICMPRSubscribeResult
    extends ICResult
{

    // This field has no annotation. With field access, JAXB still binds it and takes the element
    // name from the field name, so renaming the field changes the XML element. As an Integer with
    // no wrapper, an absent element leaves it null, with no separate nil state.
    protected Integer action;
    // code is optional. A null field means the element was absent, while a wrapper with a null
    // value means it was sent as nil.
    @XmlElementRef(name = "code", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> code;
    // The currency is kept as received text. This class does not check it against any code list.
    @XmlElementRef(name = "currency", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> currency;
    @XmlElementRef(name = "ruid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruid;
    @XmlElementRef(name = "tid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tid;

    /**
     * Gets the value of the action property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getAction() {
        // May return null. Auto-unboxing the result to int without a check throws
        // NullPointerException.
        return action;
    }

    /**
     * Sets the value of the action property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setAction(Integer value) {
        // Null omits the action element when marshalling. No value can be sent as nil here.
        this.action = value;
    }

    /**
     * Gets the value of the code property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setCode(JAXBElement<String> value) {
        // The wrapper's QName must be code in the iPay.Core namespace, because the element
        // reference takes its name from the wrapper.
        this.code = value;
    }

    /**
     * Gets the value of the currency property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getCurrency() {
        return currency;
    }

    /**
     * Sets the value of the currency property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setCurrency(JAXBElement<String> value) {
        this.currency = value;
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

}
