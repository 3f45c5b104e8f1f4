/*
 * Accumulates gross amounts under one tax type and reports their tax and net parts, leaving all of
 * the arithmetic to a TaxLine built in the constructor.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.product.data.TaxType;

public class BasicTaxSummary {
    protected TaxLine taxLine;

    /**
     * The first gross amount seeds the tax line, and later amounts for the same tax type are added
     * through addAmount.
     */
    public BasicTaxSummary(TaxType taxType, BigDecimal grossAmount) {
        this.taxLine = new TaxLine(taxType, new Money(grossAmount));
    }

    public BigDecimal getPercentage() {
        return taxLine == null ? null : taxLine.getPercentage();
    }

    /**
     * Tax and net amounts are read from the tax line's running totals, so they cover every amount
     * added so far.
     */
    public BigDecimal getTaxAmount() {
        return taxLine.getTaxTotal().getAmount();
    }

    public BigDecimal getNetAmount() {
        return taxLine.getNetTotal().getAmount();
    }

    public void addAmount(BigDecimal grossAmount) {
        taxLine.add(new Money(grossAmount));
    }

    public String getTaxTypeCode() {
        return taxLine.getType().getCode();
    }

    /**
     * Returns null when the tax line carries no tax type.
     */
    public Long getTaxTypeId() {
        return taxLine.getType() == null ? null : taxLine.getType().getId();
    }
}
