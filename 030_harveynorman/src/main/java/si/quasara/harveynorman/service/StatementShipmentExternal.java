/*
 * Carries one shipment line of a statement as an XML-bound record: JAXB maps each field to the
 * element named in its annotation, and the getters and setters only read and write those fields,
 * with no checks or conversion. Amounts are BigDecimal so decimal values keep their exact scale,
 * and any element missing from the input leaves its field null.
 */
package si.quasara.harveynorman.service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB bind the fields themselves rather than the accessors, and propOrder
 * fixes the element order on output; every name listed must match a field exactly, so renaming or
 * adding a field also means editing this list, which here follows the field declaration order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Shipment_External", propOrder = { "key", "type", "customerNo", "invtPostingGroupCode", "genProdPostingGroup", "genBusPostingGroup", "costAmount", "globalDimension1Code", "globalDimension2Code", "salesAmountWithoutVAT", "receiptNo", "retailValue", "retailVAT", "retailDiscountValue", "retailDiscountVAT", "globalDimension3Code", "globalDimension4Code", "globalDimension5Code", "globalDimension7Code", "financialServicesTaxAmount", "insurancePremiumTaxAmount" })
public class StatementShipmentExternal {

    // Identifier element; nothing in this class sets or checks it, so it stays null until a caller
    // or unmarshalling supplies it.
    @XmlElement(name = "Key")
    protected String key;
    // Enum-typed element written as plain xs:string text, so the text in incoming XML must map to
    // one of Type's constants to be read back into this field.
    @XmlElement(name = "Type")
    @XmlSchemaType(name = "string")
    protected Type type;
    @XmlElement(name = "Customer_No")
    protected String customerNo;
    @XmlElement(name = "Invt_Posting_Group_Code")
    protected String invtPostingGroupCode;
    @XmlElement(name = "Gen_Prod_Posting_Group")
    protected String genProdPostingGroup;
    @XmlElement(name = "Gen_Bus_Posting_Group")
    protected String genBusPostingGroup;
    // BigDecimal keeps the decimal exact, so text such as 12.50 unmarshals with scale 2 and
    // marshals back as 12.50, not as a rounded binary double.
    @XmlElement(name = "Cost_Amount")
    protected BigDecimal costAmount;
    @XmlElement(name = "Global_Dimension_1_Code")
    protected String globalDimension1Code;
    @XmlElement(name = "Global_Dimension_2_Code")
    protected String globalDimension2Code;
    // Sales amount excluding VAT is a separate element from the retail VAT fields below; no code
    // here derives one from another.
    @XmlElement(name = "Sales_Amount_Without_VAT")
    protected BigDecimal salesAmountWithoutVAT;
    @XmlElement(name = "Receipt_No")
    protected String receiptNo;
    // Retail value and its VAT, then the discount value and its VAT, are four independent
    // elements; no method here computes a net or total, so any such figure comes from the caller.
    @XmlElement(name = "Retail_Value")
    protected BigDecimal retailValue;
    @XmlElement(name = "Retail_VAT")
    protected BigDecimal retailVAT;
    @XmlElement(name = "Retail_Discount_Value")
    protected BigDecimal retailDiscountValue;
    @XmlElement(name = "Retail_Discount_VAT")
    protected BigDecimal retailDiscountVAT;
    // Dimension codes 3, 4, 5 and 7 come after the amount elements rather than beside codes 1 and
    // 2, matching their place in propOrder; the element names keep their numbers as written.
    @XmlElement(name = "Global_Dimension_3_Code")
    protected String globalDimension3Code;
    @XmlElement(name = "Global_Dimension_4_Code")
    protected String globalDimension4Code;
    @XmlElement(name = "Global_Dimension_5_Code")
    protected String globalDimension5Code;
    @XmlElement(name = "Global_Dimension_7_Code")
    protected String globalDimension7Code;
    // Both tax amounts are nullable; since the elements are not marked nillable, a null field is
    // left out of marshalled output instead of being written as zero.
    @XmlElement(name = "Financial_Services_Tax_Amount")
    protected BigDecimal financialServicesTaxAmount;
    @XmlElement(name = "Insurance_Premium_Tax_Amount")
    protected BigDecimal insurancePremiumTaxAmount;

    public String getKey() {
        return key;
    }

    // Each setter stores the given value as is, including null, with no validation; the same holds
    // for every setter below.
    public void setKey(String value) {
        this.key = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type value) {
        this.type = value;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public void setCustomerNo(String value) {
        this.customerNo = value;
    }

    public String getInvtPostingGroupCode() {
        return invtPostingGroupCode;
    }

    public void setInvtPostingGroupCode(String value) {
        this.invtPostingGroupCode = value;
    }

    public String getGenProdPostingGroup() {
        return genProdPostingGroup;
    }

    public void setGenProdPostingGroup(String value) {
        this.genProdPostingGroup = value;
    }

    public String getGenBusPostingGroup() {
        return genBusPostingGroup;
    }

    public void setGenBusPostingGroup(String value) {
        this.genBusPostingGroup = value;
    }

    public BigDecimal getCostAmount() {
        return costAmount;
    }

    public void setCostAmount(BigDecimal value) {
        this.costAmount = value;
    }

    public String getGlobalDimension1Code() {
        return globalDimension1Code;
    }

    public void setGlobalDimension1Code(String value) {
        this.globalDimension1Code = value;
    }

    public String getGlobalDimension2Code() {
        return globalDimension2Code;
    }

    public void setGlobalDimension2Code(String value) {
        this.globalDimension2Code = value;
    }

    public BigDecimal getSalesAmountWithoutVAT() {
        return salesAmountWithoutVAT;
    }

    public void setSalesAmountWithoutVAT(BigDecimal value) {
        this.salesAmountWithoutVAT = value;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String value) {
        this.receiptNo = value;
    }

    public BigDecimal getRetailValue() {
        return retailValue;
    }

    public void setRetailValue(BigDecimal value) {
        this.retailValue = value;
    }

    public BigDecimal getRetailVAT() {
        return retailVAT;
    }

    public void setRetailVAT(BigDecimal value) {
        this.retailVAT = value;
    }

    public BigDecimal getRetailDiscountValue() {
        return retailDiscountValue;
    }

    public void setRetailDiscountValue(BigDecimal value) {
        this.retailDiscountValue = value;
    }

    public BigDecimal getRetailDiscountVAT() {
        return retailDiscountVAT;
    }

    public void setRetailDiscountVAT(BigDecimal value) {
        this.retailDiscountVAT = value;
    }

    public String getGlobalDimension3Code() {
        return globalDimension3Code;
    }

    public void setGlobalDimension3Code(String value) {
        this.globalDimension3Code = value;
    }

    public String getGlobalDimension4Code() {
        return globalDimension4Code;
    }

    public void setGlobalDimension4Code(String value) {
        this.globalDimension4Code = value;
    }

    public String getGlobalDimension5Code() {
        return globalDimension5Code;
    }

    public void setGlobalDimension5Code(String value) {
        this.globalDimension5Code = value;
    }

    public String getGlobalDimension7Code() {
        return globalDimension7Code;
    }

    public void setGlobalDimension7Code(String value) {
        this.globalDimension7Code = value;
    }

    public BigDecimal getFinancialServicesTaxAmount() {
        return financialServicesTaxAmount;
    }

    public void setFinancialServicesTaxAmount(BigDecimal value) {
        this.financialServicesTaxAmount = value;
    }

    public BigDecimal getInsurancePremiumTaxAmount() {
        return insurancePremiumTaxAmount;
    }

    public void setInsurancePremiumTaxAmount(BigDecimal value) {
        this.insurancePremiumTaxAmount = value;
    }

}
