package si.quasara.mypos.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for iCMPRRefundResult complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="iCMPRRefundResult"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://schemas.datacontract.org/2004/07/iPay.Core}iCResult"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="amount" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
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
@XmlType(name = "iCMPRRefundResult", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", propOrder = {
    "amount",
    "ruid",
    "tid"
})
public class ICMPRRefundResult
    extends ICResult
{

    // The amount is text and is not parsed here. The absent case (null field) and the nil case
    // (null wrapper value) both need handling.
    @XmlElementRef(name = "amount", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> amount;
    @XmlElementRef(name = "ruid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruid;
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
        // Returns the stored wrapper itself, so changes made through it affect this result.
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
        // The marshaller uses the wrapper's QName, not the field name. A null argument omits the
        // element.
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
