/*
 * Concrete invoice summary that adds a dispatch interval, a comment, a VAT-invoice flag, a sales
 * agent and a sales interval id, and gives each instance its own invoice-number range object. The
 * session-taking methods reload the order through getOrder. They use it to tell whether the
 * invoice belongs to a group order and whether every payment on it was cash.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Date;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ObjectUtils;

public class ExportInvoiceSummary extends ExportInvoiceAbstractSummary {
	private DateTimeInterval dispatchDateTimeInterval;
	private String comment;
	private Boolean vatInvoice;
	private PartySummary salesAgent;
	private Long salesIntervalId;
	private SalesIntervalInvoiceNumbersRange salesIntervalInvoiceNumbersRange;

    
    public ExportInvoiceSummary(
    				Long id, 
    				Long orderId,
    				DocumentNumber number,
    				Date documentTimestamp,
    				Date paymentDueDate,
    				Date dispatchFromDate,
    				Date dispatchToDate,
    				Currency currency,
						String comment,
						Boolean vatInvoice,
    				String reference,
    				ExportPartySummary purchaserSummary, 
    				ExportPartySummary vendorSummary,
						PartySummary salesAgent,
						Long salesIntervalId,
						Date vatTimestamp) {
    	// The VAT timestamp is the last constructor argument here but is passed to the parent
    	// before the currency, so keep the order in mind when editing.
    	super(id, orderId, number, documentTimestamp, paymentDueDate, vatTimestamp, currency, reference,
						purchaserSummary, vendorSummary);
      this.salesIntervalInvoiceNumbersRange = new SalesIntervalInvoiceNumbersRange();
    	this.dispatchDateTimeInterval = new DateTimeInterval(dispatchFromDate, dispatchToDate);
			this.salesAgent = salesAgent;
			this.salesIntervalId = salesIntervalId;
			this.comment = comment;
			this.vatInvoice = vatInvoice;
    }

	public Long getSalesIntervalId() {
		return this.salesIntervalId;
	}

	@Override
	public Boolean isVatInvoice() {
		return this.vatInvoice;
	}

	public PartySummary getSalesAgent() {
		return salesAgent;
	}

	public Date getDispatchFromDate() {
		return (Date) ObjectUtils.coalesce(new Date[] {this.dispatchDateTimeInterval.getFromDate(), this.dispatchDateTimeInterval.getToDate()});
	}
	
	public Date getDispatchToDate() {
		return this.dispatchDateTimeInterval.getToDate();
	}
	
	public String getComment() {
		return this.comment;
	}
	
	public SalesIntervalInvoiceNumbersRange getSalesIntervalInvoiceNumbersRange() {
		return this.salesIntervalInvoiceNumbersRange;
	}
	
	/**
	 * Returns false both when there is no order id and when the order is not found.
	 */
	public boolean isGroupOrderInvoice(Session ses) {
		Order order = getOrder(ses);
		return order != null && order.isGroupOrder();
	}
	
	/**
	 * Returns false when there is no order or the order has no payments. Otherwise it returns true
	 * only if every payment's method type is CASH; for example, one cash payment plus one card
	 * payment gives false.
	 */
	public boolean isPaymentMethodCash(Session ses) {
		Order order = getOrder(ses);
		if(order == null) {
			return false;
		}

		boolean isPaidWithCash = true;
		Set<Payment> payments = order.getPayments();
		if(payments == null || payments.isEmpty()) {
			return false;
		}

		for(Payment payment : payments) {
			// Each payment must have a payment method, or this line throws.
			PaymentMethodType type = payment.getPaymentMethod().getType();
			if(type != PaymentMethodType.CASH) {
				isPaidWithCash = false;
			}
		}
		
		return isPaidWithCash;
	}
}
