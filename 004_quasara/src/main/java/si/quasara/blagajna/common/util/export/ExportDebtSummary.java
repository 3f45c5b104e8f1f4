/*
 * Holds one received invoice that still owes money: its id and number; the vendor's id, name,
 * country and VAT id; the due, received and document dates; and the gross and paid totals. Every
 * field is set once by the constructor and is only read through getters. getDebt derives the
 * remaining amount from the two totals.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.address.Country;

public class ExportDebtSummary extends ExportSummary {
	private Long receivedInvoiceId;
	private String receivedInvoiceNumber;
	private Long vendorId;
	private String vendorName;
	private Country vendorCountry;
	private String vendorVat;
	private Date invoicePaymentDueDate;
	private Date invoiceReceivedDate;
	private Date invoiceDate;
	private Money invoiceGrossTotal;
	private Money paidTotal;
	
	public ExportDebtSummary(Long receivedInvoiceId, String receivedInvoiceNumber, Long vendorId, String vendorName, Country vendorCountry, String vendorVat, Date invoicePaymentDueDate, Date invoiceReceivedDate, Date invoiceDate, Money invoiceGrossTotal, Money paidTotal) {
		super();
		this.receivedInvoiceId = receivedInvoiceId;
		this.receivedInvoiceNumber = receivedInvoiceNumber;
		this.vendorId = vendorId;
		this.vendorName = vendorName;
		this.vendorCountry = vendorCountry;
		this.vendorVat = vendorVat;
		this.invoicePaymentDueDate = invoicePaymentDueDate;
		this.invoiceReceivedDate = invoiceReceivedDate;
		this.invoiceDate = invoiceDate;
		this.invoiceGrossTotal = invoiceGrossTotal;
		this.paidTotal = paidTotal;
	}
	
	public Long getReceivedInvoiceId() {
		return receivedInvoiceId;
	}

	public String getReceivedInvoiceNumber() {
		return receivedInvoiceNumber;
	}

	public Long getVendorId() {
		return vendorId;
	}

	public String getVendorName() {
		return vendorName;
	}

	public Country getVendorCountry() {
		return vendorCountry;
	}

	public String getVendorVat() {
		return vendorVat;
	}

	public Date getInvoicePaymentDueDate() {
		return invoicePaymentDueDate;
	}

	public Date getInvoiceReceivedDate() {
		return invoiceReceivedDate;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public Money getInvoiceGrossTotal() {
		return invoiceGrossTotal;
	}

	public Money getPaidTotal() {
		return paidTotal;
	}


	/**
	 * Computed on each call as gross minus paid, e.g. gross 500 with 200 paid gives 300;
	 * invoiceGrossTotal must be non-null. ExportDebtsDataSource builds both totals in the same
	 * default currency.
	 */
	public Money getDebt() {
		return invoiceGrossTotal.subtract(paidTotal);
	}

}
