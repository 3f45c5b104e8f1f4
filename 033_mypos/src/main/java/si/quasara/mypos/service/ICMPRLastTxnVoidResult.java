package si.quasara.mypos.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for iCMPRLastTxnVoidResult complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="iCMPRLastTxnVoidResult"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://schemas.datacontract.org/2004/07/iPay.Core}iCResult"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="amount" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ruid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ruid_original" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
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
@XmlType(name = "iCMPRLastTxnVoidResult", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", propOrder = {
    "amount",
    "ruid",
    "ruidOriginal",
    "tid"
})
public class ICMPRLastTxnVoidResult
    extends ICResult
{

    // The amount stays as text. Nothing here parses it or rejects empty or malformed content.
    @XmlElementRef(name = "amount", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> amount;
    @XmlElementRef(name = "ruid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruid;
    // The XML name ruid_original differs from the Java name in propOrder. Rename both together, or
    // the JAXB context fails to build.
    @XmlElementRef(name = "ruid_original", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruidOriginal;
    @XmlElementRef(name = "tid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tid;

    /**
     * Gets the value of the amount property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getAmount() {
        // Returns null when the element was absent, and a wrapper with a null value when it was
        // sent as nil. Both cases need handling before the amount is read.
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
        // The marshaller writes the element under the wrapper's own QName, so the wrapper must be
        // named amount in the iPay.Core namespace. Null omits the element entirely.
        this.amount = value;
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
