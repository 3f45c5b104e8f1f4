/*
 * Invoice-level base for document summaries. It starts the gross total at zero so that the total
 * is built only from added lines, and it holds a reference, a payment due date and a payment
 * collection. Payments arrive through updatePayments. isPayed compares the line-built gross total
 * with the paid total, so it gives a meaningful answer only after both the lines and the payments
 * have been added. Subclasses decide whether the invoice is a VAT invoice.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;

public abstract class ExportInvoiceAbstractSummary extends ExportDocumentSummary {
	private String reference;
	private ExportPayments exportPayments;
	private Date paymentDueDate;
	
	public ExportInvoiceAbstractSummary(Long id,
					Long orderId,
					DocumentNumber number,
					Date documentTimestamp,
					Date paymentDueDate,
					Date vatTimestamp,
					Currency currency,
					String reference,
					ExportPartySummary purchaserSummary,
					ExportPartySummary vendorSummary) {
		// The starting gross is zero because the invoice total comes entirely from addLine calls.
		super(id, orderId, number, documentTimestamp, vatTimestamp, BigDecimal.ZERO, currency, purchaserSummary, vendorSummary);
		this.exportPayments = new ExportPayments();
		this.reference = reference;
		this.paymentDueDate = paymentDueDate;
	}

	public void updatePayments(List<ExportPaymentSummary> payments, boolean summariseByMethod) {
		// A null or empty list is ignored, leaving the payments and their total unchanged.
		if(payments == null || payments.isEmpty()) {
			return;
		}
		
		for(ExportPaymentSummary paymentSummary : payments) {
			this.exportPayments.addPayment(paymentSummary, summariseByMethod);
		}
	}
	
	public Date getPaymentDueDate() {
		// Without an explicit due date, this falls back to the VAT timestamp, or to the document
		// timestamp when that is also absent.
		return this.paymentDueDate == null ? getBookKeepingDocumentTimestamp() : this.paymentDueDate;
	}
	
	public ExportPayments getPayments() {
		return this.exportPayments;
	}
	
	public String getReference() {
		return this.reference;
	}

	
	/**
	 * Loads invoice order lines from database
	 */
	public List<OrderLine> getOrderLines(Session ses) {
		// An unsaved summary without an id returns an empty list instead of querying; lines come
		// back ordered by line number.
		if (this.getId() != null) {
			Query query = ses.createQuery(
				"SELECT ol "
				+ "FROM Invoice i JOIN i.orderLines ol "
				+ "WHERE i.id = :invoiceId "
				+ "ORDER BY i.documentTimestamp, ol.lineNumber");
			query.setLong("invoiceId", this.getId());
			return query.list();
		}
		return new ArrayList<OrderLine>();
	}

	public boolean isDomestic() {
		return getMarketRegion() == MarketRegion.DOMESTIC;
	}

	/**
	 * The purchaser country is null when there is no purchaser summary.
	 */
	public MarketRegion getMarketRegion() {
		return MarketRegion.fromCountry(getPurchaserCountry());
	}

	/**
	 * Gross 100 with 60 paid gives false; 100 or 120 paid gives true, so overpayment also counts
	 * as paid.
	 */
	public boolean isPayed() {
		return this.getGrossAmount().compareTo( this.getPayments().getTotalPaidAmount() ) <= 0;
	}

	public abstract Boolean isVatInvoice();
	
	
}
