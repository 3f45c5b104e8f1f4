package si.quasara.harveynorman.service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Statement_Inc_Exp_External complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Statement_Inc_Exp_External"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Key" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Account_Type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Bank_Account_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Gen_Prod_Posting_Group" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_1_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_2_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="VAT_Prod_Posting_Group" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Amount_Including_VAT" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="Customer_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Receipt_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Applies_to_Doc_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Recipient_Model" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Recipient_Reference" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_3_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_4_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_5_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_7_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Inc_Exp_External", propOrder = {
    "key",
    "accountType",
    "code",
    "bankAccountNo",
    "genProdPostingGroup",
    "globalDimension1Code",
    "globalDimension2Code",
    "vatProdPostingGroup",
    "amountIncludingVAT",
    "customerNo",
    "receiptNo",
    "appliesToDocNo",
    "recipientModel",
    "recipientReference",
    "globalDimension3Code",
    "globalDimension4Code",
    "globalDimension5Code",
    "globalDimension7Code"
})
public class StatementIncExpExternal {

    // Each field binds directly because access is by field, so the XML element name comes from
    // this annotation and not from any getter. Every field name must also appear in the class's
    // propOrder list, or the JAXB context cannot be built. A null field leaves its element out
    // when marshalled, which the schema allows because every element here has minOccurs 0.
    @XmlElement(name = "Key")
    protected String key;
    // AccountType is an enum written as the text of its constant. XmlSchemaType fixes the schema
    // type to string instead of a restricted enumeration. Setting this field to null drops
    // Account_Type from the output.
    @XmlElement(name = "Account_Type")
    @XmlSchemaType(name = "string")
    protected AccountType accountType;
    // Code is kept as free text. This class does not check it against AccountType or any other
    // field.
    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "Bank_Account_No")
    protected String bankAccountNo;
    @XmlElement(name = "Gen_Prod_Posting_Group")
    protected String genProdPostingGroup;
    @XmlElement(name = "Global_Dimension_1_Code")
    protected String globalDimension1Code;
    @XmlElement(name = "Global_Dimension_2_Code")
    protected String globalDimension2Code;
    @XmlElement(name = "VAT_Prod_Posting_Group")
    protected String vatProdPostingGroup;
    // BigDecimal keeps the exact xs:decimal value and its scale. For example, 12.50 is read and
    // written back as 12.50, with no binary rounding as a double would give. The field is null
    // when Amount_Including_VAT is absent, so callers must check before doing arithmetic.
    @XmlElement(name = "Amount_Including_VAT")
    protected BigDecimal amountIncludingVAT;
    // Customer_No and Receipt_No come after the amount in the element sequence. Reordering these
    // fields alone does not change the wire order, because propOrder does.
    @XmlElement(name = "Customer_No")
    protected String customerNo;
    @XmlElement(name = "Receipt_No")
    protected String receiptNo;
    @XmlElement(name = "Applies_to_Doc_No")
    protected String appliesToDocNo;
    @XmlElement(name = "Recipient_Model")
    protected String recipientModel;
    // The recipient pair holds two independent strings. Neither is validated or derived here.
    @XmlElement(name = "Recipient_Reference")
    protected String recipientReference;
    // Dimension codes 3, 4, 5 and 7 follow the recipient fields, apart from dimensions 1 and 2.
    // Their position in propOrder must match the schema sequence.
    @XmlElement(name = "Global_Dimension_3_Code")
    protected String globalDimension3Code;
    @XmlElement(name = "Global_Dimension_4_Code")
    protected String globalDimension4Code;
    @XmlElement(name = "Global_Dimension_5_Code")
    protected String globalDimension5Code;
    // Dimension 7 comes directly after 5. This type has no element for 6.
    @XmlElement(name = "Global_Dimension_7_Code")
    protected String globalDimension7Code;

    /**
     * Gets the value of the key property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKey() {
        // Returns null if Key was absent in the unmarshalled document or never set.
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
        // Null is accepted and removes Key from the next marshalled output.
        this.key = value;
    }

    /**
     * Gets the value of the accountType property.
     * 
     * @return
     *     possible object is
     *     {@link AccountType }
     *     
     */
    public AccountType getAccountType() {
        return accountType;
    }

    /**
     * Sets the value of the accountType property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccountType }
     *     
     */
    public void setAccountType(AccountType value) {
        // Null is accepted and omits Account_Type on output.
        this.accountType = value;
    }

    /**
     * Gets the value of the code property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * Gets the value of the bankAccountNo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBankAccountNo() {
        return bankAccountNo;
    }

    /**
     * Sets the value of the bankAccountNo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBankAccountNo(String value) {
        this.bankAccountNo = value;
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
        // The getter uses upper-case VAT while the field is vatProdPostingGroup. Binding is by
        // field, so this name does not affect the XML, but callers must use this spelling.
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
     * Gets the value of the amountIncludingVAT property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getAmountIncludingVAT() {
        // May return null. No default of zero is supplied.
        return amountIncludingVAT;
    }

    /**
     * Sets the value of the amountIncludingVAT property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setAmountIncludingVAT(BigDecimal value) {
        // The value is stored as passed, with no rounding or scale change before it is written
        // out.
        this.amountIncludingVAT = value;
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
     * Gets the value of the appliesToDocNo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAppliesToDocNo() {
        return appliesToDocNo;
    }

    /**
     * Sets the value of the appliesToDocNo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAppliesToDocNo(String value) {
        this.appliesToDocNo = value;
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

}
