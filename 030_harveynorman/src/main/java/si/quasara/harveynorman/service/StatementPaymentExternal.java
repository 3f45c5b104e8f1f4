package si.quasara.harveynorman.service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Statement_Payment_External complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Statement_Payment_External"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Key" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Bank_Account_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_1_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_2_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Payment_Amount_Including_VAT" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="Receipt_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Customer_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="VAT_Registration_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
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
@XmlType(name = "Statement_Payment_External", propOrder = {
    "key",
    "bankAccountNo",
    "globalDimension1Code",
    "globalDimension2Code",
    "paymentAmountIncludingVAT",
    "receiptNo",
    "customerNo",
    "vatRegistrationNo",
    "globalDimension3Code",
    "globalDimension4Code",
    "globalDimension5Code",
    "globalDimension7Code"
})
public class StatementPaymentExternal {

    // Access is by field, so these annotations alone set the element names. A null field omits its
    // element, as every element has minOccurs 0.
    @XmlElement(name = "Key")
    protected String key;
    // The bank account number is free text. No format check happens here.
    @XmlElement(name = "Bank_Account_No")
    protected String bankAccountNo;
    @XmlElement(name = "Global_Dimension_1_Code")
    protected String globalDimension1Code;
    @XmlElement(name = "Global_Dimension_2_Code")
    protected String globalDimension2Code;
    // The payment amount is kept as BigDecimal so the exact decimal and its scale survive; for
    // example, 99.90 stays 99.90. It is null when absent, and no zero default is applied.
    @XmlElement(name = "Payment_Amount_Including_VAT")
    protected BigDecimal paymentAmountIncludingVAT;
    // Receipt_No comes before Customer_No in this type, the reverse of Statement_Lines_External.
    // propOrder fixes this order.
    @XmlElement(name = "Receipt_No")
    protected String receiptNo;
    @XmlElement(name = "Customer_No")
    protected String customerNo;
    // The field is vatRegistrationNo, but its accessors are spelled with upper-case VAT. The XML
    // name is set here.
    @XmlElement(name = "VAT_Registration_No")
    protected String vatRegistrationNo;
    // Dimensions 3, 4, 5 and 7 follow the registration number. This type has no element for 6.
    @XmlElement(name = "Global_Dimension_3_Code")
    protected String globalDimension3Code;
    @XmlElement(name = "Global_Dimension_4_Code")
    protected String globalDimension4Code;
    @XmlElement(name = "Global_Dimension_5_Code")
    protected String globalDimension5Code;
    // Dimension 7 is the last element of the sequence and must stay last in propOrder.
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
     * Gets the value of the paymentAmountIncludingVAT property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getPaymentAmountIncludingVAT() {
        // Callers must check for null before arithmetic.
        return paymentAmountIncludingVAT;
    }

    /**
     * Sets the value of the paymentAmountIncludingVAT property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setPaymentAmountIncludingVAT(BigDecimal value) {
        // The value is stored as given, with no rounding or scale change.
        this.paymentAmountIncludingVAT = value;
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
     * Gets the value of the vatRegistrationNo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVATRegistrationNo() {
        // Callers must use the upper-case VAT spelling, since binding goes by field.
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
