package si.quasara.mypos.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for iCMPRCancelResult complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="iCMPRCancelResult"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://schemas.datacontract.org/2004/07/iPay.Core}iCResult"&gt;
 *       &lt;sequence&gt;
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
@XmlType(name = "iCMPRCancelResult", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", propOrder = {
    "ruid",
    "ruidOriginal",
    "tid"
})
public class ICMPRCancelResult
    extends ICResult
{

    // The JAXBElement wrapper separates two cases. A null field means the ruid element was absent.
    // A wrapper whose value is null stands for an element that was present but nil. Callers must
    // check both cases before reading the string.
    @XmlElementRef(name = "ruid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruid;
    // The XML name is ruid_original, but propOrder lists the Java field name ruidOriginal. Rename
    // the field and its propOrder entry together, or the JAXB context fails to build.
    @XmlElementRef(name = "ruid_original", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruidOriginal;
    // These three elements follow the inherited iCResult elements in the XML, because this type
    // extends that base. propOrder orders only the fields declared in this class.
    @XmlElementRef(name = "tid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tid;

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
