/*
 * Sums an invoice's order tax lines into one total per tax-type bucket, once, in the constructor.
 * Each line's rate percentage picks the bucket through AutTaxType.fromRate, and the line's gross
 * total is added to that bucket's entry in the map. Callers then read one total per bucket, and a
 * bucket with no lines reads as zero.
 */
package si.quasara.fiscalisation.aut;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.fiscalisation.aut.data.AutTaxType;

public class AutTaxesSummary {

    /**
     * Holds one running total per bucket, filled only during construction.
     */
    private Map<AutTaxType, BigDecimal> taxes = new HashMap<>();

    public AutTaxesSummary(Invoice invoice) {
        extractTaxes(invoice);
    }

    private void extractTaxes(Invoice invoice) {
        Collection<TaxLine> taxLines = invoice.getOrder().getTaxLines();
        for (TaxLine taxLine : taxLines)
            addTax(taxLine);
    }

    private void addTax(TaxLine taxLine) {
        // Lines with the same rate fall into one bucket, so gross totals of 10.00 and 5.50 at one
        // rate end up as a single 15.50 entry.
        AutTaxType autTaxType = AutTaxType.fromRate(taxLine.getType().getPercentage());
        BigDecimal taxAmount = taxLine.getGrossTotal().getAmount();

        if (taxes.containsKey(autTaxType)) {
            BigDecimal newTaxAmount = taxes.get(autTaxType).add(taxAmount);
            taxes.put(autTaxType, newTaxAmount);
        } else
            taxes.put(autTaxType, taxAmount);
    }

    public BigDecimal getTaxAmount(AutTaxType taxType) {
        // An absent bucket gives ZERO, not null, so callers can call doubleValue on the result
        // directly.
        return taxes.containsKey(taxType) ? taxes.get(taxType) : BigDecimal.ZERO;
    }

}
