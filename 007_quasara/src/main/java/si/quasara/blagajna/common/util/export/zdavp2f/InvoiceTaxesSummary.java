package si.quasara.blagajna.common.util.export.zdavp2f;

import java.math.BigDecimal;
import java.util.List;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;

/**
 * Splits an invoice's gross total into tax bases and tax totals, driven by the order's turnover
 * type.
 */
public class InvoiceTaxesSummary extends AbstractInvoiceTaxesSummary {

	private Invoice invoice;
	private List<InvoiceSnapshotLine> lines;

	public InvoiceTaxesSummary(Invoice invoice, List<InvoiceSnapshotLine> lines) {
		this.invoice = invoice;
		this.lines = lines;
		// Runs last, because extraction reads the invoice and lines assigned above.
		extractTaxes();
	}


	@Override
	protected void extractTaxes() {
		SalesOrderTurnoverType turnoverType = invoice.getOrder().getTurnoverType();
		BigDecimal invoiceTotalAmount = invoice.getGrossTotal().getAmount();
		switch (turnoverType) {
			case TAXABLE: {
				// For a vendor that is not VAT liable, the whole invoice total is a tax-free base
				// and the lines are not read.
				if (!invoice.getOrder().getVendor().isVatLiable()) {
					addTaxFreeBase(new Money(invoiceTotalAmount));
				} else {
					BigDecimal taxedTotal = BigDecimal.ZERO;
					for (InvoiceSnapshotLine line : lines) {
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
						// Zero VAT lines are left to the nontaxable remainder. Lines of another rate
						// still add to the covered total.
						taxedTotal = taxedTotal.add(line.getGrossTotalWithBothDiscounts().getAmount());
					}
					// The part of the invoice total that the lines do not cover counts as
					// nontaxable: invoice 100.00 with lines summing 80.00 leaves 20.00. abs lets
					// totals and lines be compared by size, only a part of positive size is
					// recorded, and it takes the sign of the invoice total.
					BigDecimal nonTaxable = invoiceTotalAmount.abs().subtract(taxedTotal.abs());
					if (nonTaxable.compareTo(BigDecimal.ZERO) > 0) {
						addNonTaxableBase(new Money(invoiceTotalAmount.signum() < 0 ? nonTaxable.negate() : nonTaxable));
					}
				}
				break;
			}
			case NONTAXABLE:
				addNonTaxableBase(new Money(invoiceTotalAmount));
				break;
			case TAX_FREE:
				addTaxFreeBase(new Money(invoiceTotalAmount));
				break;
			case REVERSE_CHARGE_VAT:
				addReverseChargeTaxBase(new Money(invoiceTotalAmount));
				break;
			case REVERSE_CHARGE_VAT_LOW_TAX_RATE:
				addReverseChargeTaxBase(new Money(invoiceTotalAmount));
				break;
			// Other turnover types add no base at all.
			default:
				break;
		}
	}
}
