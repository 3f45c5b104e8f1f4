/*
 * Describes one invoice for export. On top of the common invoice data passed to the superclass, it
 * carries a dispatch interval, a comment, a VAT-invoice flag, a sales agent and a sales interval
 * id. It can also load the underlying Order through a Hibernate session. getOrder does that
 * lookup, and isGroupOrderInvoice and isPaymentMethodCash both call it. Each of them therefore
 * makes its own lookup, and both give false when no order is found.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Date;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.dao.OrderDAO;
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
    /**
     * Created empty and never replaced, so the getter always returns this same object for callers
     * to fill in or read.
     */
    private SalesIntervalInvoiceNumbersRange salesIntervalInvoiceNumbersRange = new SalesIntervalInvoiceNumbersRange();

    public ExportInvoiceSummary(Long id, Long orderId, DocumentNumber number, Date documentTimestamp,
    		Date paymentDueDate, Date dispatchFromDate, Date dispatchToDate, Currency currency, String comment, Boolean vatInvoice,
    		String reference, ExportPartySummary purchaserSummary, ExportPartySummary vendorSummary, PartySummary salesAgent,
    		Long salesIntervalId, Date vatTimestamp) {
        super(id, orderId, number, documentTimestamp, paymentDueDate, vatTimestamp, currency, reference, purchaserSummary, vendorSummary);
        // Both dispatch dates are kept together in one interval, even when either of them is null.
        this.dispatchDateTimeInterval = new DateTimeInterval(dispatchFromDate, dispatchToDate);
        this.salesAgent = salesAgent;
        this.salesIntervalId = salesIntervalId;
        this.comment = comment;
        this.vatInvoice = vatInvoice;
    }
    
    public Long getSalesIntervalId() {
        return salesIntervalId;
    }
    
    @Override
    public Boolean isVatInvoice() {
        return vatInvoice;
    }

    public PartySummary getSalesAgent() {
        return salesAgent;
    }

    public Date getDispatchFromDate() {
        // The from date is passed to coalesce ahead of the to date, so the to date serves as the
        // fallback when no from date was recorded.
        return ObjectUtils.coalesce(dispatchDateTimeInterval.getFromDate(), dispatchDateTimeInterval.getToDate());
    }

    public Date getDispatchToDate() {
        return dispatchDateTimeInterval.getToDate();
    }

    public String getComment() {
        return comment;
    }

    public SalesIntervalInvoiceNumbersRange getSalesIntervalInvoiceNumbersRange() {
        return salesIntervalInvoiceNumbersRange;
    }

    /**
     * Returns null without querying when there is no order id. Otherwise it looks the order up by
     * id on each call.
     */
    public Order getOrder(Session session) {
        OrderDAO dao = OrderDAO.getInstance(session);
        Long orderId = getOrderId();
        if (orderId == null)
            return null;
        return dao.findById(getOrderId(), false);
    }

    public boolean isGroupOrderInvoice(Session session) {
        Order order = getOrder(session);
        return (order != null && order.isGroupOrder());
    }

    /**
     * Returns true only when the order exists, has at least one payment, and every payment's
     * method type is CASH. For example, a CASH payment plus a card payment gives false, and an
     * order with no payments also gives false. The loop checks every payment and does not stop at
     * the first non-cash one.
     */
    public boolean isPaymentMethodCash(Session session) {
        Order order = getOrder(session);
        if (order == null) {
            return false;
        }
        boolean isPaidWithCash = true;
        Set<Payment> payments = order.getPayments();
        if (payments == null  ||  payments.isEmpty()) {
            return false;
        }
        for (Payment payment : payments) {
            PaymentMethodType type = payment.getPaymentMethod().getType();
            if (type != PaymentMethodType.CASH) {
                isPaidWithCash = false;
            }
        }
        return isPaidWithCash;
    }

}
