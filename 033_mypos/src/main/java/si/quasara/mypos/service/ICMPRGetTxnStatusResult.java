package si.quasara.mypos.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for iCMPRGetTxnStatusResult complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="iCMPRGetTxnStatusResult"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://schemas.datacontract.org/2004/07/iPay.Core}iCResult"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="aid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="aid_name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="amount" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="auth_code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="emboss_name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="masked_pan" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="merch_address_line1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="merch_address_line2" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="merch_name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="merch_txn_date" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="merch_txn_time" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="mid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="original_method" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="payment_reference" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="reference_number" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="reference_number_type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="response_code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="rrn" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ruid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ruid_original" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ruid_original_status" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="signature_required" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="stan" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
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
@XmlType(name = "iCMPRGetTxnStatusResult", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", propOrder = {
    "aid",
    "aidName",
    "amount",
    "authCode",
    "embossName",
    "maskedPan",
    "merchAddressLine1",
    "merchAddressLine2",
    "merchName",
    "merchTxnDate",
    "merchTxnTime",
    "mid",
    "originalMethod",
    "paymentReference",
    "referenceNumber",
    "referenceNumberType",
    "responseCode",
    "rrn",
    "ruid",
    "ruidOriginal",
    "ruidOriginalStatus",
    "signatureRequired",
    "stan",
    "tid"
})
public class ICMPRGetTxnStatusResult
    extends ICResult
{

    // Every field below is an optional string held in a JAXBElement, so each may be null (element
    // absent) or carry a nil value. This class does not parse or check any of them. propOrder must
    // name each field exactly once and in schema order. A field added here without an entry makes
    // JAXB reject the class when the context is built.
    @XmlElementRef(name = "aid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> aid;
    // The XML name aid_name differs from the field name. JAXB matches on the annotation, so the
    // field can be renamed only together with its propOrder entry.
    @XmlElementRef(name = "aid_name", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> aidName;
    // The amount is kept as the text received. Nothing here converts it to a number, so any
    // parsing, and any failure on empty or malformed text, is the caller's concern.
    @XmlElementRef(name = "amount", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> amount;
    @XmlElementRef(name = "auth_code", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> authCode;
    @XmlElementRef(name = "emboss_name", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> embossName;
    @XmlElementRef(name = "masked_pan", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> maskedPan;
    @XmlElementRef(name = "merch_address_line1", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> merchAddressLine1;
    @XmlElementRef(name = "merch_address_line2", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> merchAddressLine2;
    @XmlElementRef(name = "merch_name", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> merchName;
    // Date and time arrive as two separate strings. They are not combined or validated here, and
    // either one may be missing while the other is present.
    @XmlElementRef(name = "merch_txn_date", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> merchTxnDate;
    @XmlElementRef(name = "merch_txn_time", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> merchTxnTime;
    @XmlElementRef(name = "mid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mid;
    @XmlElementRef(name = "original_method", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> originalMethod;
    @XmlElementRef(name = "payment_reference", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> paymentReference;
    @XmlElementRef(name = "reference_number", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> referenceNumber;
    // Here this element is bound as a string. ICMPRPurchaseResult binds an element of the same
    // name as Integer, so code that handles both results cannot share one accessor type.
    @XmlElementRef(name = "reference_number_type", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> referenceNumberType;
    // This is separate from the inherited status and status_msg. Both may be set on the same
    // response, and this class does not reconcile them.
    @XmlElementRef(name = "response_code", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> responseCode;
    @XmlElementRef(name = "rrn", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> rrn;
    @XmlElementRef(name = "ruid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruid;
    @XmlElementRef(name = "ruid_original", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruidOriginal;
    // ruid_original_status is optional on its own. A wrapper for it can be present even when
    // ruid_original is absent, so do not assume the two come as a pair.
    @XmlElementRef(name = "ruid_original_status", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> ruidOriginalStatus;
    // This arrives as a string, not a boolean, and is not interpreted here. It is unrelated in
    // type to the inherited signature field, which holds decoded bytes.
    @XmlElementRef(name = "signature_required", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> signatureRequired;
    @XmlElementRef(name = "stan", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> stan;
    @XmlElementRef(name = "tid", namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tid;

    /**
     * Gets the value of the aid property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getAid() {
        // Returns the stored wrapper itself, not a copy. Calling setValue on it changes this
        // result as well.
        return aid;
    }

    /**
     * Sets the value of the aid property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setAid(JAXBElement<String> value) {
        // Passing null omits the element when marshalling. To send an explicit nil element, pass a
        // JAXBElement with nil set instead. With an element reference, the marshaller takes the
        // element name from the wrapper's QName. The wrapper must therefore be named aid in the
        // iPay.Core namespace, or it is written under whatever name it carries.
        this.aid = value;
    }

    /**
     * Gets the value of the aidName property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getAidName() {
        return aidName;
    }

    /**
     * Sets the value of the aidName property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setAidName(JAXBElement<String> value) {
        // The QName rule from setAid applies here: the wrapper must carry the name aid_name, not
        // the field name aidName.
        this.aidName = value;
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
        // The value is written out verbatim. No formatting or range check is applied to the amount
        // on the way out.
        this.amount = value;
    }

    /**
     * Gets the value of the authCode property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getAuthCode() {
        return authCode;
    }

    /**
     * Sets the value of the authCode property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setAuthCode(JAXBElement<String> value) {
        this.authCode = value;
    }

    /**
     * Gets the value of the embossName property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getEmbossName() {
        return embossName;
    }

    /**
     * Sets the value of the embossName property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setEmbossName(JAXBElement<String> value) {
        this.embossName = value;
    }

    /**
     * Gets the value of the maskedPan property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getMaskedPan() {
        return maskedPan;
    }

    /**
     * Sets the value of the maskedPan property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setMaskedPan(JAXBElement<String> value) {
        this.maskedPan = value;
    }

    /**
     * Gets the value of the merchAddressLine1 property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getMerchAddressLine1() {
        return merchAddressLine1;
    }

    /**
     * Sets the value of the merchAddressLine1 property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setMerchAddressLine1(JAXBElement<String> value) {
        // The wrapper's QName must be merch_address_line1. Both address-line setters take
        // identically typed wrappers, so a wrapper built for one line and passed to the other is
        // marshalled under the first line's name.
        this.merchAddressLine1 = value;
    }

    /**
     * Gets the value of the merchAddressLine2 property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getMerchAddressLine2() {
        return merchAddressLine2;
    }

    /**
     * Sets the value of the merchAddressLine2 property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setMerchAddressLine2(JAXBElement<String> value) {
        this.merchAddressLine2 = value;
    }

    /**
     * Gets the value of the merchName property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getMerchName() {
        return merchName;
    }

    /**
     * Sets the value of the merchName property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setMerchName(JAXBElement<String> value) {
        this.merchName = value;
    }

    /**
     * Gets the value of the merchTxnDate property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getMerchTxnDate() {
        return merchTxnDate;
    }

    /**
     * Sets the value of the merchTxnDate property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setMerchTxnDate(JAXBElement<String> value) {
        // Only the wrapper's QName decides the element written. A date wrapper passed to
        // setMerchTxnTime would still be written as merch_txn_date.
        this.merchTxnDate = value;
    }

    /**
     * Gets the value of the merchTxnTime property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getMerchTxnTime() {
        return merchTxnTime;
    }

    /**
     * Sets the value of the merchTxnTime property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setMerchTxnTime(JAXBElement<String> value) {
        this.merchTxnTime = value;
    }

    /**
     * Gets the value of the mid property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getMid() {
        return mid;
    }

    /**
     * Sets the value of the mid property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setMid(JAXBElement<String> value) {
        this.mid = value;
    }

    /**
     * Gets the value of the originalMethod property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getOriginalMethod() {
        return originalMethod;
    }

    /**
     * Sets the value of the originalMethod property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setOriginalMethod(JAXBElement<String> value) {
        this.originalMethod = value;
    }

    /**
     * Gets the value of the paymentReference property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getPaymentReference() {
        return paymentReference;
    }

    /**
     * Sets the value of the paymentReference property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setPaymentReference(JAXBElement<String> value) {
        this.paymentReference = value;
    }

    /**
     * Gets the value of the referenceNumber property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getReferenceNumber() {
        return referenceNumber;
    }

    /**
     * Sets the value of the referenceNumber property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setReferenceNumber(JAXBElement<String> value) {
        this.referenceNumber = value;
    }

    /**
     * Gets the value of the referenceNumberType property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getReferenceNumberType() {
        return referenceNumberType;
    }

    /**
     * Sets the value of the referenceNumberType property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setReferenceNumberType(JAXBElement<String> value) {
        // This takes a string wrapper. An Integer obtained from ICMPRPurchaseResult must be
        // converted to text first.
        this.referenceNumberType = value;
    }

    /**
     * Gets the value of the responseCode property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getResponseCode() {
        return responseCode;
    }

    /**
     * Sets the value of the responseCode property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setResponseCode(JAXBElement<String> value) {
        this.responseCode = value;
    }

    /**
     * Gets the value of the rrn property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getRrn() {
        return rrn;
    }

    /**
     * Sets the value of the rrn property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setRrn(JAXBElement<String> value) {
        this.rrn = value;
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
        // A null argument drops ruid_original from the output, while leaving ruid and
        // ruid_original_status untouched.
        this.ruidOriginal = value;
    }

    /**
     * Gets the value of the ruidOriginalStatus property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getRuidOriginalStatus() {
        return ruidOriginalStatus;
    }

    /**
     * Sets the value of the ruidOriginalStatus property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setRuidOriginalStatus(JAXBElement<String> value) {
        this.ruidOriginalStatus = value;
    }

    /**
     * Gets the value of the signatureRequired property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getSignatureRequired() {
        return signatureRequired;
    }

    /**
     * Sets the value of the signatureRequired property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setSignatureRequired(JAXBElement<String> value) {
        // Any string is accepted. This class does not restrict signatureRequired to particular
        // values.
        this.signatureRequired = value;
    }

    /**
     * Gets the value of the stan property.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getStan() {
        return stan;
    }

    /**
     * Sets the value of the stan property.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setStan(JAXBElement<String> value) {
        this.stan = value;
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
