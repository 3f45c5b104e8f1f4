/*
 * Holds one per-workstation row of a guest statistics report, with null inputs stored as zero. Its
 * average methods derive per-invoice and per-guest figures, and each returns zero instead of
 * dividing by zero.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import si.quasara.blagajna.common.data.Money;

public class SaleByGuestReportRow {
	private Long workstationId;
	private String workstationName;
	private Money grossTotal;
	private Long invoiceCount;
	private Long guestCount;
	private Long invoicesWithoutGuests;
	
	public SaleByGuestReportRow(Long workstationId, String workstationName, BigDecimal grossTotal, Long invoiceCount, Long guestCount, Long invoicesWithoutGuests) {
		this.workstationId = workstationId;
		this.workstationName = workstationName;
		this.grossTotal = new Money(grossTotal==null ? BigDecimal.ZERO : grossTotal);
		// Null counts become 0, so the averages can build BigDecimals without null checks.
		this.invoiceCount = invoiceCount==null ? 0 : invoiceCount;
		this.guestCount = guestCount==null ? 0 : guestCount;
		this.invoicesWithoutGuests = invoicesWithoutGuests==null ? 0 : invoicesWithoutGuests;
	}
	
	public Money getGrossTotal() {
		return grossTotal;
	}
	
	public Long getGuestCount() {
		// Adds invoicesWithoutGuests to guestCount. The average guest count per invoice below uses
		// guestCount alone; the average guest amount divides by this total.
		return guestCount + invoicesWithoutGuests;
	}

	public Long getWorkstationId() {
		return workstationId;
	}
	
	public String getWorkstationName() {
		return workstationName;
	}
	
	public Long getInvoiceCount() {
		return invoiceCount;
	}
	
	public BigDecimal getAverageNumberOfGuestsOnInvoice() {
		BigDecimal guests = new BigDecimal(guestCount);
		BigDecimal invoices = new BigDecimal(invoiceCount);
		// Example: 7 guests over 3 invoices gives 2.3 (one decimal, half up). The equals test
		// works because new BigDecimal(long) has scale 0, the same as ZERO.
		return invoices.equals(BigDecimal.ZERO) ? BigDecimal.ZERO : guests.divide(invoices, 1, RoundingMode.HALF_UP);
	}
	
	public Money getAverageInvoiceAmount() {
		BigDecimal invoices = new BigDecimal(invoiceCount);
		BigDecimal total = grossTotal.getAmount();
		// Example: a gross of 100.00 over 3 invoices gives 33.33, rounded half up to two decimals.
		return invoices.equals(BigDecimal.ZERO) ? new Money(BigDecimal.ZERO) : new Money(total.divide(invoices, 2, RoundingMode.HALF_UP)); 
	}
	
	public Money getAverageGuestAmount() {
		BigDecimal guests = new BigDecimal(getGuestCount());
		BigDecimal total = grossTotal.getAmount();
		// Uses getGuestCount, so each invoice without guests counts as one guest. Example: 10
		// guests plus 2 such invoices with a gross of 120.00 gives 10.00 per guest.
		return guests.equals(BigDecimal.ZERO) ? new Money(BigDecimal.ZERO) : new Money(total.divide(guests, 2, RoundingMode.HALF_UP));
	}

	public Long getInvoicesWithoutGuests() {
		return invoicesWithoutGuests;
	}
}
