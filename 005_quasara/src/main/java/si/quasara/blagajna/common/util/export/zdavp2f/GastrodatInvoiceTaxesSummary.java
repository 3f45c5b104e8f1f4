/*
 * Sums tax totals and tax bases per rate over one invoice's snapshot lines by overriding the base
 * summary's extractTaxes hook.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.util.List;

public class GastrodatInvoiceTaxesSummary extends AbstractInvoiceTaxesSummary {

    private List<InvoiceSnapshotLine> lines;

    public GastrodatInvoiceTaxesSummary(List<InvoiceSnapshotLine> lines) {
        this.lines = lines;
    }

    @Override
    protected void extractTaxes() {
        // The branches are exclusive and checked in this order, so a flat-rate compensation line
        // is never also counted under 22% or 9.5%. A line that matches none of them adds nothing.
        // Each base added is the line's gross total with both discounts.
        for (var line : lines) {
            if (line.hasSloFlatRateCompansationVat()) {
                addFlatCompensationTaxtotal(line.getSloFlatRateCompensationVat());
                addFlatCompensationTaxBase(line.getGrossTotalWithBothDiscounts());
            } else if (line.hasHiVat()) {
                addHiTaxTotal(line.getHiVat());
                addHiTaxBase(line.getGrossTotalWithBothDiscounts());
            } else if (line.hasLoVat()) {
                addLoTaxTotal(line.getLoVat());
                addLoTaxBase(line.getGrossTotalWithBothDiscounts());
            } else if (line.isZeroVat()) {
                addNonTaxableBase(line.getGrossTotalWithBothDiscounts());
            }
        }
    }
}
