/*
 * Splits an invoice's gross total into tax bases and tax amounts by turnover type, passing each
 * part to the add methods inherited from AbstractInvoiceTaxesSummary. Only taxable sales by a
 * VAT-liable vendor use the snapshot lines, with one rate bucket per line, and whatever the lines
 * leave of the invoice total goes to the non-taxable base. In every other listed case the whole
 * gross total goes into a single base.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.math.BigDecimal;
import java.util.List;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;

public class InvoiceTaxesSummary extends AbstractInvoiceTaxesSummary {

    private Invoice invoice;
    private List<InvoiceSnapshotLine> lines;

    /**
     * Both fields are set before extractTaxes runs, because it reads them.
     */
    public InvoiceTaxesSummary(Invoice invoice, List<InvoiceSnapshotLine> lines) {
        this.invoice = invoice;
        this.lines = lines;
        extractTaxes();
    }

    @Override
    protected void extractTaxes() {
        SalesOrderTurnoverType turnoverType = invoice.getOrder().getTurnoverType();
        BigDecimal invoiceTotalAmount = invoice.getGrossTotal().getAmount();
        // As with any switch on an enum, a null turnover type throws here; types without a case
        // add nothing.
        switch (turnoverType) {
            case TAXABLE:
                // VAT liability is read from the order's vendor, not from the per-line flags.
                if (!invoice.getOrder().getVendor().isVatLiable()) {
                    addTaxFreeBase(new Money(invoiceTotalAmount));
                } else {
                    BigDecimal taxedTotal = BigDecimal.ZERO;
                    for (InvoiceSnapshotLine line : lines) {
                        // The first matching rate wins, so each line feeds at most one base and
                        // one tax total.
                        if (line.hasLoVat()) {
                            addLoTaxBase(line.getNetTotalWithBothDiscounts());
                            addLoTaxTotal(line.getTaxTotal());
                        } else if (line.hasHiVat()) {
                            addHiTaxBase(line.getNetTotalWithBothDiscounts());
                            addHiTaxTotal(line.getTaxTotal());
                        } else if (line.hasSloFlatRateCompansationVat()) {
                            addFlatCompensationTaxBase(line.getNetTotalWithBothDiscounts());
                            addFlatCompensationTaxtotal(line.getTaxTotal());
                        } else if (line.isZeroVat()) {
                            continue;
                        }
                        // Zero VAT lines are not counted, so they end up in the non-taxable
                        // remainder. Lines of another rate are still counted.
                        taxedTotal = taxedTotal.add(line.getGrossTotalWithBothDiscounts().getAmount());
                    }
                    // abs() lets the total and the lines count by size. Example: a total of 100 with
                    // lines summing to 80 leaves 20 non-taxable, which takes the total's sign; a
                    // remainder of zero or less adds nothing.
                    BigDecimal nonTaxable = invoiceTotalAmount.abs().subtract(taxedTotal.abs());
                    if (nonTaxable.compareTo(BigDecimal.ZERO) > 0) {
                        addNonTaxableBase(new Money(invoiceTotalAmount.signum() < 0 ? nonTaxable.negate() : nonTaxable));
                    }
                }
                break;
            case NONTAXABLE:
                addNonTaxableBase(new Money(invoiceTotalAmount));
                break;
            case TAX_FREE:
                addTaxFreeBase(new Money(invoiceTotalAmount));
                break;
            case REVERSE_CHARGE_VAT:
                addReverseChargeTaxBase(new Money(invoiceTotalAmount));
                break;
            default:
                break;
        }
    }

}
