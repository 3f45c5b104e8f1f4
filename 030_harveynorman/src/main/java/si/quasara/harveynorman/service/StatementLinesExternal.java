package si.quasara.harveynorman.service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Statement_Lines_External complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Statement_Lines_External"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Key" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Customer_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Receipt_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Gen_Prod_Posting_Group" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Line_Discount_Amount_Inc_VAT" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="Line_Discount_Amount" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_1_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_2_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="VAT_Prod_Posting_Group" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Sales_Amount_Including_VAT" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="VAT_Amount" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="VAT_Registration_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_3_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_4_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_7_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_5_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="VAT_Prod_Posting_Group_Orig" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Payment_Method_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Recipient_Model" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Recipient_Reference" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Customer_Posting_Group" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Lines_External", propOrder = {
    "key",
    "customerNo",
    "receiptNo",
    "genProdPostingGroup",
    "lineDiscountAmountIncVAT",
    "lineDiscountAmount",
    "globalDimension1Code",
    "globalDimension2Code",
    "vatProdPostingGroup",
    "salesAmountIncludingVAT",
    "vatAmount",
    "vatRegistrationNo",
    "globalDimension3Code",
    "globalDimension4Code",
    "globalDimension7Code",
    "globalDimension5Code",
    "vatProdPostingGroupOrig",
    "paymentMethodCode",
    "recipientModel",
    "recipientReference",
    "customerPostingGroup"
})
public class StatementLinesExternal {

    // Access is by field, so each annotation sets the wire name and getter names play no part in
    // binding. A null field omits its element, as allowed by minOccurs 0 on every element. Field
    // names must match the entries in propOrder.
    @XmlElement(name = "Key")
    protected String key;
    @XmlElement(name = "Customer_No")
    protected String customerNo;
    // Receipt_No comes right after Customer_No in this type. The element order is fixed by
    // propOrder, not by the order of declarations.
    @XmlElement(name = "Receipt_No")
    protected String receiptNo;
    @XmlElement(name = "Gen_Prod_Posting_Group")
    protected String genProdPostingGroup;
    // The discount including VAT and the discount without it are separate values. Neither is
    // computed from the other here, so a caller that sets one must set the other if both are
    // needed.
    @XmlElement(name = "Line_Discount_Amount_Inc_VAT")
    protected BigDecimal lineDiscountAmountIncVAT;
    // BigDecimal keeps the exact decimal; for example, 3.10 stays 3.10 with scale 2. Null when
    // absent.
    @XmlElement(name = "Line_Discount_Amount")
    protected BigDecimal lineDiscountAmount;
    @XmlElement(name = "Global_Dimension_1_Code")
    protected String globalDimension1Code;
    @XmlElement(name = "Global_Dimension_2_Code")
    protected String globalDimension2Code;
    @XmlElement(name = "VAT_Prod_Posting_Group")
    protected String vatProdPostingGroup;
    // Sales amount including VAT and VAT_Amount are independent fields. This class does not check
    // that one is consistent with the other.
    @XmlElement(name = "Sales_Amount_Including_VAT")
    protected BigDecimal salesAmountIncludingVAT;
    // The field is named vatAmount, but its accessors are getVATAmount and setVATAmount. Binding
    // is by field, so the XML is unaffected.
    @XmlElement(name = "VAT_Amount")
    protected BigDecimal vatAmount;
    // VAT_Registration_No is plain text with no format check here.
    @XmlElement(name = "VAT_Registration_No")
    protected String vatRegistrationNo;
    @XmlElement(name = "Global_Dimension_3_Code")
    protected String globalDimension3Code;
    @XmlElement(name = "Global_Dimension_4_Code")
    protected String globalDimension4Code;
    // In this type dimension 7 comes before dimension 5, unlike the income/expense and payment
    // types. propOrder keeps that order, and swapping these would change the element sequence sent
    // on the wire.
    @XmlElement(name = "Global_Dimension_7_Code")
    protected String globalDimension7Code;
    @XmlElement(name = "Global_Dimension_5_Code")
    protected String globalDimension5Code;
    // The Orig group is a second string bound next to vatProdPostingGroup. Setting one never
    // changes the other.
    @XmlElement(name = "VAT_Prod_Posting_Group_Orig")
    protected String vatProdPostingGroupOrig;
    // Payment_Method_Code is free text. No lookup or validation happens in this class.
    @XmlElement(name = "Payment_Method_Code")
    protected String paymentMethodCode;
    @XmlElement(name = "Recipient_Model")
    protected String recipientModel;
    @XmlElement(name = "Recipient_Reference")
    protected String recipientReference;
    // Customer_Posting_Group is the last element of the sequence and must stay last in propOrder.
    @XmlElement(name = "Customer_Posting_Group")
    protected String customerPostingGroup;

    /**
     * Gets the value of the key property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Gets the value of the customerNo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomerNo() {
        return customerNo;
    }

    /**
     * Sets the value of the customerNo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomerNo(String value) {
        this.customerNo = value;
    }

    /**
     * Gets the value of the receiptNo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReceiptNo() {
        return receiptNo;
    }

    /**
     * Sets the value of the receiptNo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReceiptNo(String value) {
        this.receiptNo = value;
    }

    /**
     * Gets the value of the genProdPostingGroup property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGenProdPostingGroup() {
        return genProdPostingGroup;
    }

    /**
     * Sets the value of the genProdPostingGroup property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGenProdPostingGroup(String value) {
        this.genProdPostingGroup = value;
    }

    /**
     * Gets the value of the lineDiscountAmountIncVAT property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getLineDiscountAmountIncVAT() {
        return lineDiscountAmountIncVAT;
    }

    /**
     * Sets the value of the lineDiscountAmountIncVAT property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setLineDiscountAmountIncVAT(BigDecimal value) {
        this.lineDiscountAmountIncVAT = value;
    }

    /**
     * Gets the value of the lineDiscountAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getLineDiscountAmount() {
        return lineDiscountAmount;
    }

    /**
     * Sets the value of the lineDiscountAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setLineDiscountAmount(BigDecimal value) {
        this.lineDiscountAmount = value;
    }

    /**
     * Gets the value of the globalDimension1Code property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGlobalDimension1Code() {
        return globalDimension1Code;
    }

    /**
     * Sets the value of the globalDimension1Code property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGlobalDimension1Code(String value) {
        this.globalDimension1Code = value;
    }

    /**
     * Gets the value of the globalDimension2Code property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGlobalDimension2Code() {
        return globalDimension2Code;
    }

    /**
     * Sets the value of the globalDimension2Code property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGlobalDimension2Code(String value) {
        this.globalDimension2Code = value;
    }

    /**
     * Gets the value of the vatProdPostingGroup property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVATProdPostingGroup() {
        // Upper-case VAT in the accessor name differs from the field name. Callers must use this
        // spelling.
        return vatProdPostingGroup;
    }

    /**
     * Sets the value of the vatProdPostingGroup property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVATProdPostingGroup(String value) {
        this.vatProdPostingGroup = value;
    }

    /**
     * Gets the value of the salesAmountIncludingVAT property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getSalesAmountIncludingVAT() {
        // May return null. Check before adding or comparing amounts.
        return salesAmountIncludingVAT;
    }

    /**
     * Sets the value of the salesAmountIncludingVAT property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setSalesAmountIncludingVAT(BigDecimal value) {
        this.salesAmountIncludingVAT = value;
    }

    /**
     * Gets the value of the vatAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getVATAmount() {
        // Returns null when VAT_Amount was absent, not zero.
        return vatAmount;
    }

    /**
     * Sets the value of the vatAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setVATAmount(BigDecimal value) {
        this.vatAmount = value;
    }

    /**
     * Gets the value of the vatRegistrationNo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVATRegistrationNo() {
        return vatRegistrationNo;
    }

    /**
     * Sets the value of the vatRegistrationNo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVATRegistrationNo(String value) {
        this.vatRegistrationNo = value;
    }

    /**
     * Gets the value of the globalDimension3Code property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGlobalDimension3Code() {
        return globalDimension3Code;
    }

    /**
     * Sets the value of the globalDimension3Code property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGlobalDimension3Code(String value) {
        this.globalDimension3Code = value;
    }

    /**
     * Gets the value of the globalDimension4Code property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGlobalDimension4Code() {
        return globalDimension4Code;
    }

    /**
     * Sets the value of the globalDimension4Code property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGlobalDimension4Code(String value) {
        this.globalDimension4Code = value;
    }

    /**
     * Gets the value of the globalDimension7Code property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGlobalDimension7Code() {
        return globalDimension7Code;
    }

    /**
     * Sets the value of the globalDimension7Code property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGlobalDimension7Code(String value) {
        this.globalDimension7Code = value;
    }

    /**
     * Gets the value of the globalDimension5Code property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGlobalDimension5Code() {
        return globalDimension5Code;
    }

    /**
     * Sets the value of the globalDimension5Code property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGlobalDimension5Code(String value) {
        this.globalDimension5Code = value;
    }

    /**
     * Gets the value of the vatProdPostingGroupOrig property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVATProdPostingGroupOrig() {
        // Returns the Orig value exactly as received, independent of getVATProdPostingGroup.
        return vatProdPostingGroupOrig;
    }

    /**
     * Sets the value of the vatProdPostingGroupOrig property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVATProdPostingGroupOrig(String value) {
        this.vatProdPostingGroupOrig = value;
    }

    /**
     * Gets the value of the paymentMethodCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPaymentMethodCode() {
        return paymentMethodCode;
    }

    /**
     * Sets the value of the paymentMethodCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPaymentMethodCode(String value) {
        this.paymentMethodCode = value;
    }

    /**
     * Gets the value of the recipientModel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRecipientModel() {
        return recipientModel;
    }

    /**
     * Sets the value of the recipientModel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRecipientModel(String value) {
        this.recipientModel = value;
    }

    /**
     * Gets the value of the recipientReference property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRecipientReference() {
        return recipientReference;
    }

    /**
     * Sets the value of the recipientReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRecipientReference(String value) {
        this.recipientReference = value;
    }

    /**
     * Gets the value of the customerPostingGroup property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomerPostingGroup() {
        return customerPostingGroup;
    }

    /**
     * Sets the value of the customerPostingGroup property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomerPostingGroup(String value) {
        this.customerPostingGroup = value;
    }

}
