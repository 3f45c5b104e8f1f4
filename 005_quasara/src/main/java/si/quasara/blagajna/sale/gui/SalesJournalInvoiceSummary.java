package si.quasara.blagajna.sale.gui;

import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.data.PaymentMethod;

/**
 * Invoice summary for sales journal. It contains the invoice data that is needed
 * for the sales journal, plus payments that can be added later.
 *
 */
public class SalesJournalInvoiceSummary {

	private Date invoiceTimestamp;
	private DocumentNumber orderNumber;
	private DocumentNumber invoiceNumber;
	private Long invoiceId;
	private PartySummary salesAgent;

	/**
	 * Cancellation timestamp of the invoice.
	 */
	private Date cancellationTimestamp;

	/**
	 * Payments in this invoice.
	 */
	private SalesJournalRow.PaymentSummaries payments = new SalesJournalRow.PaymentSummaries();

	public SalesJournalInvoiceSummary(Date invoiceTimestamp, DocumentNumber orderNumber,
									  DocumentNumber invoiceNumber, Long invoiceId,
									  PartySummary salesAgent, Date cancellationTimestamp)
	{
		this.invoiceTimestamp = invoiceTimestamp;
		this.orderNumber = orderNumber;
		this.invoiceNumber = invoiceNumber;
		this.invoiceId = invoiceId;
		this.salesAgent = salesAgent;
		this.cancellationTimestamp = cancellationTimestamp;
	}

	/**
	 * Add payment, make it part of this invoice summary.
	 */
	public void addPayment(PaymentMethod paymentMethod, Money moneyPaidInOrderCurrency)
	{
		// A second payment with the same method replaces the first amount. It is not added to it.
		payments.addPayment(paymentMethod, moneyPaidInOrderCurrency);
	}

	public Date getInvoiceTimestamp() {
		return invoiceTimestamp;
	}

	public DocumentNumber getOrderNumber() {
		return orderNumber;
	}

	public DocumentNumber getInvoiceNumber() {
		return invoiceNumber;
	}

	public Long getInvoiceId() {
		return invoiceId;
	}

	public PartySummary getSalesAgent() {
		return salesAgent;
	}

	public Date getCancellationTimestamp() {
		return cancellationTimestamp;
	}

	public SalesJournalRow.PaymentSummaries getPayments() {
		return payments;
	}

}
