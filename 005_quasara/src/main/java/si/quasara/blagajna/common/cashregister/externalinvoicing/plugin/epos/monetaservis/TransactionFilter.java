package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for Transaction_Filter complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Transaction_Filter">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ExtensionData" type="{http://schemas.e-pay.si/ePos/1.0/}ExtensionDataObject" minOccurs="0"/>
 *         &lt;element name="DateTimeFrom" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="DateTimeTo" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="POS_UserName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Page" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="PageSize" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="TransactionID" type="{http://schemas.e-pay.si/ePos/1.0/}ArrayOfstring" minOccurs="0"/>
 *         &lt;element name="TransactionReferenceID" type="{http://schemas.e-pay.si/ePos/1.0/}ArrayOfstring" minOccurs="0"/>
 *         &lt;element name="TransactionState" type="{http://schemas.e-pay.si/ePos/1.0/}TransStatus"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Transaction_Filter", propOrder = {
    "extensionData",
    "dateTimeFrom",
    "dateTimeTo",
    "posUserName",
    "page",
    "pageSize",
    "transactionID",
    "transactionReferenceID",
    "transactionState"
})
public class TransactionFilter {

    // JAXB serializes these fields in propOrder order. The schema demands this exact sequence, so
    // do not reorder fields without reordering propOrder.
    @XmlElement(name = "ExtensionData")
    protected ExtensionDataObject extensionData;
    // DateTimeFrom and DateTimeTo are required by the schema. A filter should have both set before
    // it is sent.
    @XmlElement(name = "DateTimeFrom", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTimeFrom;
    @XmlElement(name = "DateTimeTo", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTimeTo;
    // The wire name contains an underscore, POS_UserName, while the accessors are getPOSUserName
    // and setPOSUserName.
    @XmlElement(name = "POS_UserName")
    protected String posUserName;
    // Page and PageSize are primitives, so they are always sent. Left unset, both go out as 0.
    @XmlElement(name = "Page")
    protected int page;
    @XmlElement(name = "PageSize")
    protected int pageSize;
    // A null list leaves the element out entirely. An empty ArrayOfString writes an empty element,
    // and these are different requests on the wire.
    @XmlElement(name = "TransactionID")
    protected ArrayOfString transactionID;
    @XmlElement(name = "TransactionReferenceID")
    protected ArrayOfString transactionReferenceID;
    // The schema requires a state, so every filter carries exactly one TransStatus value. There is
    // no null-means-any form in the schema.
    @XmlElement(name = "TransactionState", required = true)
    protected TransStatus transactionState;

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
     * Gets the value of the dateTimeFrom property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateTimeFrom() {
        return dateTimeFrom;
    }

    /**
     * Sets the value of the dateTimeFrom property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateTimeFrom(XMLGregorianCalendar value) {
        this.dateTimeFrom = value;
    }

    /**
     * Gets the value of the dateTimeTo property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateTimeTo() {
        return dateTimeTo;
    }

    /**
     * Sets the value of the dateTimeTo property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateTimeTo(XMLGregorianCalendar value) {
        this.dateTimeTo = value;
    }

    /**
     * Gets the value of the posUserName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPOSUserName() {
        return posUserName;
    }

    /**
     * Sets the value of the posUserName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPOSUserName(String value) {
        this.posUserName = value;
    }

    /**
     * Gets the value of the page property.
     * 
     */
    public int getPage() {
        return page;
    }

    /**
     * Sets the value of the page property.
     * 
     */
    public void setPage(int value) {
        this.page = value;
    }

    /**
     * Gets the value of the pageSize property.
     * 
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets the value of the pageSize property.
     * 
     */
    public void setPageSize(int value) {
        this.pageSize = value;
    }

    /**
     * Gets the value of the transactionID property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfString }
     *     
     */
    public ArrayOfString getTransactionID() {
        return transactionID;
    }

    /**
     * Sets the value of the transactionID property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfString }
     *     
     */
    public void setTransactionID(ArrayOfString value) {
        this.transactionID = value;
    }

    /**
     * Gets the value of the transactionReferenceID property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfString }
     *     
     */
    public ArrayOfString getTransactionReferenceID() {
        return transactionReferenceID;
    }

    /**
     * Sets the value of the transactionReferenceID property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfString }
     *     
     */
    public void setTransactionReferenceID(ArrayOfString value) {
        this.transactionReferenceID = value;
    }

    /**
     * Gets the value of the transactionState property.
     * 
     * @return
     *     possible object is
     *     {@link TransStatus }
     *     
     */
    public TransStatus getTransactionState() {
        return transactionState;
    }

    /**
     * Sets the value of the transactionState property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransStatus }
     *     
     */
    public void setTransactionState(TransStatus value) {
        this.transactionState = value;
    }

}
