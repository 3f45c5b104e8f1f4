package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for StatusObject complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="StatusObject">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ExtensionData" type="{http://schemas.e-pay.si/ePos/1.0/}ExtensionDataObject" minOccurs="0"/>
 *         &lt;element name="AcquirerName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Amount" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="CardType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ErrorCode" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="ErrorDescription" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="IssuerName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="LastAccess" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="MpCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ReferenceID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="TID" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="Vcn" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatusObject", propOrder = {
    "extensionData",
    "acquirerName",
    "amount",
    "cardType",
    "errorCode",
    "errorDescription",
    "issuerName",
    "lastAccess",
    "mpCode",
    "referenceID",
    "status",
    "tid",
    "vcn"
})
public class StatusObject {

    // Because field access is used, JAXB binds these fields directly and never calls the getters
    // or setters. The propOrder entries are these Java field names, not the XML element names.
    // Their order must follow the schema sequence, or the output will not match it.
    @XmlElement(name = "ExtensionData")
    protected ExtensionDataObject extensionData;
    @XmlElement(name = "AcquirerName")
    protected String acquirerName;
    // The amount travels as free text, not as a number, so any parsing or formatting is up to the
    // caller.
    @XmlElement(name = "Amount")
    protected String amount;
    @XmlElement(name = "CardType")
    protected String cardType;
    // A primitive int is always written, even when it was never set. An ErrorCode missing from a
    // response reads as 0, which looks the same as a real 0.
    @XmlElement(name = "ErrorCode")
    protected int errorCode;
    @XmlElement(name = "ErrorDescription")
    protected String errorDescription;
    @XmlElement(name = "IssuerName")
    protected String issuerName;
    // LastAccess is required but nillable, so a null here is written as an empty element marked
    // xsi:nil rather than left out. A nil in a response comes back as null.
    @XmlElement(name = "LastAccess", required = true, nillable = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastAccess;
    @XmlElement(name = "MpCode")
    protected String mpCode;
    @XmlElement(name = "ReferenceID")
    protected String referenceID;
    // Status is a plain int on the wire here, not the TransStatus enumeration used by the
    // transaction types. An absent element reads as 0.
    @XmlElement(name = "Status")
    protected int status;
    // The element name is TID, but the accessors are getTID and setTID, while the propOrder entry
    // is the field name tid.
    @XmlElement(name = "TID")
    protected int tid;
    @XmlElement(name = "Vcn")
    protected String vcn;

    /**
     * Gets the value of the extensionData property.
     * 
     * @return
     *     possible object is
     *     {@link ExtensionDataObject }
     *     
     */
    public ExtensionDataObject getExtensionData() {
        return extensionData;
    }

    /**
     * Sets the value of the extensionData property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExtensionDataObject }
     *     
     */
    public void setExtensionData(ExtensionDataObject value) {
        this.extensionData = value;
    }

    /**
     * Gets the value of the acquirerName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAcquirerName() {
        return acquirerName;
    }

    /**
     * Sets the value of the acquirerName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAcquirerName(String value) {
        this.acquirerName = value;
    }

    /**
     * Gets the value of the amount property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAmount() {
        return amount;
    }

    /**
     * Sets the value of the amount property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAmount(String value) {
        this.amount = value;
    }

    /**
     * Gets the value of the cardType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * Sets the value of the cardType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCardType(String value) {
        this.cardType = value;
    }

    /**
     * Gets the value of the errorCode property.
     * 
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the value of the errorCode property.
     * 
     */
    public void setErrorCode(int value) {
        this.errorCode = value;
    }

    /**
     * Gets the value of the errorDescription property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Sets the value of the errorDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorDescription(String value) {
        this.errorDescription = value;
    }

    /**
     * Gets the value of the issuerName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIssuerName() {
        return issuerName;
    }

    /**
     * Sets the value of the issuerName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIssuerName(String value) {
        this.issuerName = value;
    }

    /**
     * Gets the value of the lastAccess property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getLastAccess() {
        return lastAccess;
    }

    /**
     * Sets the value of the lastAccess property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setLastAccess(XMLGregorianCalendar value) {
        this.lastAccess = value;
    }

    /**
     * Gets the value of the mpCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMpCode() {
        return mpCode;
    }

    /**
     * Sets the value of the mpCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMpCode(String value) {
        this.mpCode = value;
    }

    /**
     * Gets the value of the referenceID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReferenceID() {
        return referenceID;
    }

    /**
     * Sets the value of the referenceID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReferenceID(String value) {
        this.referenceID = value;
    }

    /**
     * Gets the value of the status property.
     * 
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     */
    public void setStatus(int value) {
        this.status = value;
    }

    /**
     * Gets the value of the tid property.
     * 
     */
    public int getTID() {
        return tid;
    }

    /**
     * Sets the value of the tid property.
     * 
     */
    public void setTID(int value) {
        this.tid = value;
    }

    /**
     * Gets the value of the vcn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVcn() {
        return vcn;
    }

    /**
     * Sets the value of the vcn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVcn(String value) {
        this.vcn = value;
    }

}
