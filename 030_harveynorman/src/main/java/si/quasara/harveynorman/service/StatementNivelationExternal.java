package si.quasara.harveynorman.service;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Statement_Nivelation_External complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Statement_Nivelation_External"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Key" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Invt_Posting_Group_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Retail_Inventory" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="Retail_Profit" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="Retail_VAT" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_1_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Global_Dimension_2_Code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Nivelation_External", propOrder = {
    "key",
    "invtPostingGroupCode",
    "retailInventory",
    "retailProfit",
    "retailVAT",
    "globalDimension1Code",
    "globalDimension2Code"
})
public class StatementNivelationExternal {

    // Access is by field, so each annotation fixes the element name. A null field leaves its
    // element out, which minOccurs 0 permits.
    @XmlElement(name = "Key")
    protected String key;
    // The inventory posting group code is plain text with no validation here.
    @XmlElement(name = "Invt_Posting_Group_Code")
    protected String invtPostingGroupCode;
    // The three retail amounts are independent BigDecimals. This class never sums them or checks
    // that they agree.
    @XmlElement(name = "Retail_Inventory")
    protected BigDecimal retailInventory;
    // Retail_Profit may be negative or null. No sign or presence rule is enforced.
    @XmlElement(name = "Retail_Profit")
    protected BigDecimal retailProfit;
    // The field is retailVAT, and its accessors use the same VAT spelling.
    @XmlElement(name = "Retail_VAT")
    protected BigDecimal retailVAT;
    // Only dimensions 1 and 2 exist in this type; there are no further dimension codes.
    @XmlElement(name = "Global_Dimension_1_Code")
    protected String globalDimension1Code;
    @XmlElement(name = "Global_Dimension_2_Code")
    protected String globalDimension2Code;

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
     * Gets the value of the invtPostingGroupCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInvtPostingGroupCode() {
        return invtPostingGroupCode;
    }

    /**
     * Sets the value of the invtPostingGroupCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInvtPostingGroupCode(String value) {
        this.invtPostingGroupCode = value;
    }

    /**
     * Gets the value of the retailInventory property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getRetailInventory() {
        // Returns null, not zero, when Retail_Inventory was absent.
        return retailInventory;
    }

    /**
     * Sets the value of the retailInventory property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setRetailInventory(BigDecimal value) {
        this.retailInventory = value;
    }

    /**
     * Gets the value of the retailProfit property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getRetailProfit() {
        return retailProfit;
    }

    /**
     * Sets the value of the retailProfit property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setRetailProfit(BigDecimal value) {
        this.retailProfit = value;
    }

    /**
     * Gets the value of the retailVAT property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getRetailVAT() {
        return retailVAT;
    }

    /**
     * Sets the value of the retailVAT property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setRetailVAT(BigDecimal value) {
        this.retailVAT = value;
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

}
