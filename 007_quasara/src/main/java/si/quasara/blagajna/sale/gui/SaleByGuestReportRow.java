/*
 * Carries one sales row per workstation and guest-flag group, usually created by a constructor
 * expression in a report query, and computes averages from its totals on demand. The constructor
 * turns null sums and counts into zero, so the average methods can divide without null checks and
 * return zero when the divisor is zero.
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

	/**
	 * Number of grouped orders with no positive guest number; getGuestCount adds it to the guest
	 * total.
	 */
	private Long invoicesWithoutGuests;

	private boolean foreignGuests;

	public SaleByGuestReportRow(Long workstationId, String workstationName, BigDecimal grossTotal, Long invoiceCount, Long guestCount, Long invoicesWithoutGuests, boolean foreignGusets) {
		this.workstationId = workstationId;
		this.workstationName = workstationName;
		// A SUM over only null amounts yields null, which becomes a zero amount here.
		this.grossTotal = new Money(grossTotal == null ? BigDecimal.ZERO : grossTotal);
		this.invoiceCount = invoiceCount == null ? 0 : invoiceCount;
		this.guestCount = guestCount == null ? 0 : guestCount;
		this.invoicesWithoutGuests = invoicesWithoutGuests == null ? 0 : invoicesWithoutGuests;
		this.foreignGuests = foreignGusets;
	}

	public Money getGrossTotal() {
		return grossTotal;
	}

	/** Each invoice without a recorded guest number is counted as one guest. */
	public Long getGuestCount() {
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
		// Uses the guestCount field itself, not getGuestCount, and rounds half up to one decimal:
		// 7 guests on 3 invoices gives 2.3.
		BigDecimal guests = new BigDecimal(guestCount);
		BigDecimal invoices = new BigDecimal(invoiceCount);
		// The equals comparison is exact here because a BigDecimal built from a long has scale 0,
		// the same as BigDecimal.ZERO.
		return invoices.equals(BigDecimal.ZERO) ? BigDecimal.ZERO : guests.divide(invoices, 1, RoundingMode.HALF_UP);
	}

	public Money getAverageInvoiceAmount() {
		BigDecimal invoices = new BigDecimal(invoiceCount);
		BigDecimal total = grossTotal.getAmount();
		// Rounds half up to two decimals: a 100.00 total over 3 invoices gives 33.33.
		return invoices.equals(BigDecimal.ZERO) ? new Money(BigDecimal.ZERO) : new Money(total.divide(invoices, 2, RoundingMode.HALF_UP));
	}

	public Money getAverageGuestAmount() {
		// Example: 5 recorded guests plus 1 invoice without guests gives 6, so a 90.00 total
		// yields 15.00.
		BigDecimal guests = new BigDecimal(getGuestCount());
		BigDecimal total = grossTotal.getAmount();
		// Divides by the reported guest count, where each invoice without guests counts as one guest.
		return guests.equals(BigDecimal.ZERO) ? new Money(BigDecimal.ZERO) : new Money(total.divide(guests, 2, RoundingMode.HALF_UP));
	}

	public Long getInvoicesWithoutGuests() {
		return invoicesWithoutGuests;
	}

	public boolean isForeignGuests() {
		return foreignGuests;
	}

}
