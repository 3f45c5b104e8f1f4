/*
 * Holds the lines of one invoice state and answers the ZDavP-2F snapshot questions from them.
 * Totals per tax category are read from taxesSummary, which subclasses must assign. The gross
 * total is computed from the lines, and the business unit and workstation parts are cut from the
 * invoice number.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import si.quasara.blagajna.common.data.Money;

public abstract class AbstractInvoiceSnapshot implements Zdavp2fInvoiceSnapshot
{
	public static final int INVOICE_NUMBER_BU_PART_IDX = 0;
	public static final int INVOICE_NUMBER_WORKSTATION_PART_IDX = 1;
	public static final int INVOICE_NUMBER_SEQ_NO_PART_IDX = 2;

	/**
	 * Assigned by subclasses; every tax getter below reads it, so it must be set before any of
	 * them is called.
	 */
	protected AbstractInvoiceTaxesSummary taxesSummary;

	private List<InvoiceSnapshotLine> lines;

	public AbstractInvoiceSnapshot(List<InvoiceSnapshotLine> lines)
	{
		this.lines = lines;
	}

	public List<InvoiceSnapshotLine> getLines()
	{
		// Returns a read-only view, so callers cannot alter the snapshot's lines.
		return Collections.unmodifiableList(lines);
	}

	@Override
	public List<InvoiceSnapshotLine> getLinesForPrint()
	{
		return getLines();
	}

	@Override
	public Money getGrossTotal()
	{
		// Sums each line's gross total after both discounts, starting from zero, so an invoice
		// with no lines yields zero.
		Money total = new Money(BigDecimal.ZERO);

		for (InvoiceSnapshotLine line : lines)
			total = total.add(line.getGrossTotalWithBothDiscounts());

		return total;
	}

	@Override
	public String getInvoiceNumberBusinessUnitPart()
	{
		return getInvoiceNumberPart(getNumber(), INVOICE_NUMBER_BU_PART_IDX);
	}

	@Override
	public String getInvoiceNumberWorkstationIdPart()
	{
		return getInvoiceNumberPart(getNumber(), INVOICE_NUMBER_WORKSTATION_PART_IDX);
	}

	/**
	 * Splits on "-" and returns the requested part only when there are exactly three parts. For
	 * example "P1-K2-15" with index 1 gives "K2", while "P1-15" gives "". A null number throws
	 * NullPointerException.
	 */
	@Override
	public String getInvoiceNumberPart(String invoiceNumber, int partNo)
	{
		String[] parts = invoiceNumber.split("-");

		if (parts.length == 3)
			return parts[partNo];

		return "";
	}

	@Override
	public Money getTaxFreeBase()
	{
		return taxesSummary.getTaxFreeBase();
	}

	@Override
	public Money getReverseChargeTaxBase()
	{
		return taxesSummary.getReverseChargeTaxBase();
	}

	@Override
	public Money getLoVatTotal()
	{
		return taxesSummary.getLoTaxTotal();
	}

	@Override
	public Money getHiVatTotal()
	{
		return taxesSummary.getHiTaxTotal();
	}

	@Override
	public Money getHiVatBase()
	{
		return taxesSummary.getHiTaxBase();
	}

	@Override
	public Money getLoVatBase()
	{
		return taxesSummary.getLoTaxBase();
	}

	@Override
	public Money getNonTaxableBase()
	{
		return taxesSummary.getNonTaxableBase();
	}

	@Override
	public Money getFlatRateCompansationRateVatBase()
	{
		return taxesSummary.getFlatRateCompansationTaxBase();
	}

	@Override
	public Money getFlatRateCompansationRateVatTotal()
	{
		return taxesSummary.getFlatRateCompensationTaxTotal();
	}
}
