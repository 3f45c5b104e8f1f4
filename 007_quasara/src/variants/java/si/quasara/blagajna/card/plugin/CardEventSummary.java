/*
 * A display row for one card event. It holds the event id, data from the linked sales order, the
 * date, money and point changes, a user description and the payment method id. Balances, the
 * document description and the payment method object are not passed to the constructor and stay
 * null until the caller sets them. The credit and debit getters split each signed change into one
 * of two columns. The summary loads its CardEvent by id on request.
 */
package si.quasara.blagajna.card.plugin;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.DataSummary;
import si.quasara.common.util.StringUtils;

public class CardEventSummary implements DataSummary<CardEvent> {
	
	/**
	 * This is the CardEvent id that getDataObject loads by.
	 */
	private long id;
	private Long orderId;
	private SalesOrderType salesOrderType;
	private DocumentNumber salesOrderNumber;
	private Money salesOrderGrossTotal;
	private Date date;
	private Money monetaryChange;
	private Money monetaryBalance;
	private BigDecimal pointChange;
	private BigDecimal pointBalance;
	private String documentDescription;
	private String userDescription;
	private PaymentMethod paymentMethod;
	private Long paymentMethodId;

	public CardEventSummary(long id, Long orderId, SalesOrderType salesOrderType, DocumentNumber salesOrderNumber, Money salesOrderGrossTotal, Date date, Money monetaryChange, BigDecimal pointChange, String userDescription, Long paymentMethodId) {
		this.id = id;
		this.orderId = orderId;
		this.salesOrderType = salesOrderType;
		this.salesOrderNumber = salesOrderNumber;
		this.salesOrderGrossTotal = salesOrderGrossTotal;
		this.date = date;
		this.monetaryChange = monetaryChange;
		this.pointChange = pointChange;
		this.userDescription = userDescription;
		this.paymentMethodId = paymentMethodId;
	}
	
	public Long getOrderId() {
		return orderId;
	}
	
	public Date getDate() {
		return date;
	}

	public Money getMonetaryChange() {
		return monetaryChange;
	}

	public void setMonetaryBalance(Money monetaryBalance) {
		this.monetaryBalance = monetaryBalance;
	}

	public void setPointBalance(BigDecimal pointBalance) {
		this.pointBalance = pointBalance;
	}
	
	public void setDocumentDescription(String documentDescription) {
		this.documentDescription = documentDescription;
	}
	
	public Money getMonetaryCredit() {
		// A money change counts as credit when it is positive and the order total is missing or
		// positive, or, whatever its sign, when there is no order. For example, +10 on an order
		// totalling -10 is not a credit, so it shows as a debit of -10. A change of -5 with no
		// order is a credit of -5.
		return ((monetaryChange != null) && ((monetaryChange.isPositive() && (salesOrderGrossTotal == null || salesOrderGrossTotal.isPositive())) || orderId == null)) ? monetaryChange : null;
	}

	public Money getMonetaryDebit() {
		// Debit is the negated change whenever credit rejected it. Both are null when the change
		// is null.
		return (getMonetaryCredit() == null && monetaryChange != null) ? monetaryChange.negate() : null;
	}
	
	public Money getMonetaryBalance() {
		return monetaryBalance;
	}
	
	public BigDecimal getPointChange() {
		return pointChange;
	}

	public BigDecimal getPointCredit() {
		// A positive point change is a credit. A zero or negative change is a debit of its
		// negation, so zero shows as a debit of 0.
		return ((pointChange != null) && (pointChange.signum() == 1)) ? pointChange : null;
	}

	public BigDecimal getPointDebit() {
		return ((pointChange != null) && (pointChange.signum() != 1)) ? pointChange.negate() : null;
	}
	
	public BigDecimal getPointBalance() {
		return pointBalance;
	}

	public String getDocumentDescription() {
		// Without a stored description, the short localized name of the order's document type is
		// used, or "" when the type maps to no document type. With no order type, the stored
		// value, possibly null, is returned.
		if (StringUtils.isEmptyOrNull(documentDescription) && (salesOrderType != null)) {
			DocumentType documentType = SalesOrder.getDocumentType(salesOrderType);
			return (documentType != null) ? documentType.toShortLocalizedString() : "";
		}
		return documentDescription;
	}
	
	public String getUserDescription() {
		return userDescription;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public long getId() {
		return id;
	}
	
	public SalesOrderType getSalesOrderType() {
		return salesOrderType;
	}
	
	public DocumentNumber getSalesOrderNumber() {
		return salesOrderNumber;
	}
	
	public Money getSalesOrderGrossTotal() {
		return salesOrderGrossTotal;
	}

	public Long getPaymentMethodId() {
		return paymentMethodId;
	}

	@Override
	public CardEvent getDataObject(Session session) {
		// session.load can return an uninitialized proxy, so a missing row only fails when the
		// proxy is first used.
		return (CardEvent) session.load(CardEvent.class, id);
	}

	@Override
	public void update(CardEvent cardEvent) {
	}

	public Class<CardEvent> getDataClass() {
		return CardEvent.class;
	}
}
