package si.quasara.harveynorman.service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Statement_Lines_External_Spec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Statement_Lines_External_Spec"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Key" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Receipt_No" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Line_Discount_Amount_Inc_VAT" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="Line_Discount_Amount" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="VAT_Prod_Posting_Group" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Sales_Amount_Including_VAT" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="VAT_Amount" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Lines_External_Spec", propOrder = {
    "key",
    "receiptNo",
    "lineDiscountAmountIncVAT",
    "lineDiscountAmount",
    "vatProdPostingGroup",
    "salesAmountIncludingVAT",
    "vatAmount"
})
public class StatementLinesExternalSpec {

    // This type carries only key, receipt, discount, VAT group and amount fields. Access is by
    // field, and a null field omits its element.
    @XmlElement(name = "Key")
    protected String key;
    @XmlElement(name = "Receipt_No")
    protected String receiptNo;
    // The two discount amounts are kept separately and neither is derived from the other here.
    // Both are null when absent.
    @XmlElement(name = "Line_Discount_Amount_Inc_VAT")
    protected BigDecimal lineDiscountAmountIncVAT;
    @XmlElement(name = "Line_Discount_Amount")
    protected BigDecimal lineDiscountAmount;
    // Only one VAT group is present in this type, with no Orig counterpart.
    @XmlElement(name = "VAT_Prod_Posting_Group")
    protected String vatProdPostingGroup;
    // BigDecimal keeps the exact decimal scale; for example, 20.00 is written back as 20.00. Null
    // when absent.
    @XmlElement(name = "Sales_Amount_Including_VAT")
    protected BigDecimal salesAmountIncludingVAT;
    // The field is vatAmount, but its accessors are spelled with upper-case VAT. Binding is by
    // field.
    @XmlElement(name = "VAT_Amount")
    protected BigDecimal vatAmount;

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
     * Gets the value of the vatProdPostingGroup property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVATProdPostingGroup() {
        // Callers must use the upper-case VAT spelling; the XML element name stays
        // VAT_Prod_Posting_Group.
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
        // Returns null, not zero, when VAT_Amount was missing.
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

}
