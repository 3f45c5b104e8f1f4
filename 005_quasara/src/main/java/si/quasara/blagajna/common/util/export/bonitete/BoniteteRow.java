/*
 * Holds one invoice line of the export. Rows are built by Hibernate constructor expressions in the
 * exporter's queries and read by BoniteteRowWritter. The six-argument constructor serves open
 * invoices and leaves paid total, paid date and label null; the nine-argument one serves paid
 * invoices and wraps the summed amount in Money. After construction, only the registration number
 * changes, through the exporter's register lookup.
 */
package si.quasara.blagajna.common.util.export.bonitete;

import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.util.StringUtils;

public class BoniteteRow {

	private String registrationNumber;
	private String taxNumber;
	private DocumentNumber invoiceNumber;
	private Date invoiceDate;
	private Date paymentDueDate;
	private Money grossTotal;

	private Money paidTotal;
	private Date paidDate;
	private String label;

	public BoniteteRow(String registrationNumber, String taxNumber, DocumentNumber invoiceNumber, Date invoiceDate, Date paymentDueDate, Money grossTotal) {
		this(registrationNumber, taxNumber, invoiceNumber, invoiceDate, paymentDueDate, grossTotal, null, null, null);
	}

	/**
	 * paidTotal arrives as a BigDecimal because the paid query sums raw amounts; a null sum stays
	 * null instead of becoming a Money.
	 */
	public BoniteteRow(String registrationNumber, String taxNumber, DocumentNumber invoiceNumber, Date invoiceDate, Date paymentDueDate, Money grossTotal, BigDecimal paidTotal, Date paidDate, String label) {
		setRegistrationNumber(registrationNumber);
		this.taxNumber = taxNumber;
		this.invoiceNumber = invoiceNumber;
		this.invoiceDate = invoiceDate;
		this.paymentDueDate = paymentDueDate;
		this.grossTotal = grossTotal;
		this.paidTotal = paidTotal != null ? new Money(paidTotal) : null;
		this.paidDate = paidDate;
		this.label = label;
	}

	public String getRegistrationNumber() {
		return registrationNumber;
	}

	/**
	 * Trims the value and keeps at most the first seven characters, so " 12345678 " becomes
	 * "1234567"; null passes through unchanged. The constructor also calls this setter, so the
	 * limit holds for query values and register values alike.
	 */
	public void setRegistrationNumber(String registrationNumber) {
		if (registrationNumber != null) {
			registrationNumber = registrationNumber.trim();
			if (registrationNumber.length() > 7) {
				registrationNumber = registrationNumber.substring(0, 7);
			}
		}
		this.registrationNumber = registrationNumber;
	}

	/**
	 * Returns only the digits, so "SI12345678" gives "12345678", and returns an empty string for
	 * null, so callers never receive null.
	 */
	public String getTaxNumber() {
		if (taxNumber == null) {
			return "";
		}
		return StringUtils.extractDigits(taxNumber);
	}

	public DocumentNumber getInvoiceNumber() {
		return invoiceNumber;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public Date getPaymentDueDate() {
		return paymentDueDate;
	}

	public Money getGrossTotal() {
		return grossTotal;
	}

	public Date getPaidDate() {
		return paidDate;
	}

	public Money getPaidTotal() {
		return paidTotal;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * A row counts as paid when it has a paid date, which only the nine-argument constructor can
	 * set.
	 */
	public boolean isPaid() {
		return paidDate!=null;
	}

	/**
	 * Any gross total that isPositive rejects is treated as a credit note, and the writer skips
	 * that row.
	 */
	public boolean isCreditNote() {
		return !grossTotal.isPositive();
	}
}
