/*
 * Holds one aggregated row of a Leistung: amount, description, quantity, product type group code,
 * tax percentage and code, an additional tax percentage and the sales agent. Only gross changes
 * after construction, growing through addToGross as order lines are merged into the row.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;

class LeistungLine {

    /**
     * Holds whatever amount the caller passes. Leistung passes a unit price in its NONE grouping
     * mode and a discounted line gross, summed over merged lines, in the grouping modes.
     */
    private Money gross;
    private String description;
    private BigDecimal quantityAmount;
    private String productTypeGroupCode;
    private BigDecimal taxTypePercentage;
    private String taxTypeCode;
    /**
     * Leistung always passes null here, so readers of the getter must accept null.
     */
    private BigDecimal additionalTaxTypePercentage;
    private Party salesAgent;

    LeistungLine(Money gross, String description, BigDecimal quantityAmount, String productTypeGroupCode,
                        BigDecimal taxTypePercentage, String taxTypeCode, BigDecimal additionalTaxTypePercentage,
                        Party salesAgent) {
        this.gross = gross;
        this.description = description;
        this.quantityAmount = quantityAmount;
        this.productTypeGroupCode = productTypeGroupCode;
        this.taxTypePercentage = taxTypePercentage;
        this.taxTypeCode = taxTypeCode;
        this.additionalTaxTypePercentage = additionalTaxTypePercentage;
        this.salesAgent = salesAgent;
    }

    public Money getGross() {
        return gross;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getQuantityAmount() {
        return quantityAmount;
    }

    public String getProductTypeGroupCode() {
        return productTypeGroupCode;
    }

    public BigDecimal getTaxTypePercentage() {
        return taxTypePercentage;
    }

    public String getTaxTypeCode() {
        return taxTypeCode;
    }

    public BigDecimal getAdditionalTaxTypePercentage() {
        return additionalTaxTypePercentage;
    }

    public String getSalesAgentCode() {
        // The sales agent party must be non-null, or this throws a NullPointerException.
        return salesAgent.getCode();
    }

    public void addToGross(Money augend) {
        // Replaces the held amount with the sum returned by add, for example 4.00 plus 2.50 gives
        // 6.50.
        this.gross = gross.add(augend);
    }
}
