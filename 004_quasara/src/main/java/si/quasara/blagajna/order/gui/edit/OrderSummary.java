/*
 * Keeps a flat copy of an order's header: number, status, terms, the names of the involved
 * parties, timestamps, gross and net totals, paid amount, due date and discount. Values come in
 * through the long constructor or through update(Order), and both store them through the setters,
 * so party names lose line breaks and gross and net totals are rounded as they are stored.
 * Subclasses supply getDataObject, which takes a Hibernate Session and returns an Order, and
 * updatePaymentDueDate, which reads the due date from an order. Equality rests on the concrete
 * class plus the id, and checkIfEditable rejects edits unless the status is INITIALIZING or OPEN.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.NotEditableException;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.DataSummary;
import si.quasara.common.util.ObjectUtils;

public abstract class OrderSummary implements DataSummary<Order>, ConditionallyUpdatable {
	/**
	 * Sole field used by equals and hashCode.
	 */
	protected Long id;

	protected DocumentNumber number;

	protected OrderStatus status;

	protected String termsAndConditions;

	protected String vendorName;

	protected String salesAgentName;

	protected String paymentReceiverName;

	protected String orderInitiatorName;

	protected String purchaserName;

	protected String deliveryReceiverName;

	protected Date createdTimestamp;

	protected Money grossTotal;

	protected Money netTotal;

	protected String cancelReason;

	protected String salesChannel;

	protected String comment;

	protected String description;

	protected Date dateReceived;

	protected Money paidTotalAmount;

	protected Date paymentDueDate;

	protected Discount discount;

	/**
	 * Leaves every field null for subclasses to fill in afterwards.
	 */
	protected OrderSummary() {

	}

	/**
	 * Stores every value through the setters so the newline and rounding rules apply; cancelReason
	 * is not among the arguments and stays null.
	 */
	public OrderSummary(Long id, DocumentNumber number, OrderStatus status, String termsAndConditions,
			String vendorName, String salesAgentName, String paymentReceiverName, String orderInitiatorName,
			String purchaserName, String deliveryReceiverName, Date createdTimestamp, String salesChannel,
			String comment, String description, Money grossTotal, Money netTotal, BigDecimal paidTotalAmount,
			Discount discount, Date dateReceived, Date paymentDueDate) {
		setId(id);
		setNumber(number);
		setStatus(status);
		setTermsAndConditions(termsAndConditions);
		setVendorName(vendorName);
		setSalesAgentName(salesAgentName);
		setPaymentReceiverName(paymentReceiverName);
		setOrderInitiatorName(orderInitiatorName);
		setPurchaserName(purchaserName);
		setDeliveryReceiverName(deliveryReceiverName);
		setCreatedTimestamp(createdTimestamp);
		setSalesChannel(salesChannel);
		setComment(comment);
		setDateReceived(dateReceived);
		setDescription(description);
		setPaymentDueDate(paymentDueDate);
		setDiscount(discount);
		setGrossTotal(grossTotal);
		setNetTotal(netTotal);
		// The paid amount takes the gross total's currency, so grossTotal must be non-null
		// whenever paidTotalAmount is; a null paid amount stays null.
		setPaidTotalAmount(paidTotalAmount == null ? null : new Money(paidTotalAmount, grossTotal.getCurrency()));
	}

	@Override
	public abstract Order getDataObject(Session session);

	/**
	 * A missing party yields a null name instead of failing.
	 */
	private static String getPartySummaryName(PartySummary partySummary) {
		return partySummary == null ? null : partySummary.getName();
	}

	/**
	 * Refreshes the summary from an order; number, dateReceived and cancelReason are left as they
	 * were.
	 */
	@Override
	public void update(Order order) {
		setId(order.getId());
		setStatus(order.getStatus());
		setTermsAndConditions(order.getTermsAndConditions());
		setVendorName(getPartySummaryName(order.getVendor()));
		setSalesAgentName(getPartySummaryName(order.getSalesAgent()));
		setPaymentReceiverName(getPartySummaryName(order.getPaymentReceiver()));
		setOrderInitiatorName(getPartySummaryName(order.getOrderInitiator()));
		setPurchaserName(getPartySummaryName(order.getPurchaser()));
		setDeliveryReceiverName(getPartySummaryName(order.getDeliveryReceiver()));
		setCreatedTimestamp(order.getCreatedTimestamp());
		setSalesChannel(order.getSalesChannelName());
		setComment(order.getComment());
		Money amount = order.getPaidTotal();
		// grossTotal is only reset further down, so the zero default uses the currency of the
		// previous gross total; if that is null, a missing paid total stays null.
		setPaidTotalAmount((amount == null && (grossTotal != null)) ? new Money(BigDecimal.ZERO, grossTotal.getCurrency())
				: amount);
		setDescription(order.getDescription());
		// Subclasses decide where the due date comes from.
		updatePaymentDueDate(order);
		setDiscount(order.getDiscount());
		setGrossTotal(order.getGrossTotal());
		setNetTotal(order.getNetTotal());
	}

	protected abstract void updatePaymentDueDate(Order order);

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public DocumentNumber getNumber() {
		return number;
	}

	public void setNumber(DocumentNumber number) {
		this.number = number;
	}

	public OrderStatus getStatus() {
		return status;
	}

	public void setStatus(OrderStatus status) {
		this.status = status;
	}

	public String getTermsAndConditions() {
		return termsAndConditions;
	}

	public void setTermsAndConditions(String termsAndConditions) {
		this.termsAndConditions = termsAndConditions;
	}

	public String getVendorName() {
		return vendorName;
	}

	/**
	 * Replaces each '\n' with a space, e.g. "Line one\nLine two" becomes "Line one Line two";
	 * other characters such as '\r' are kept.
	 */
	protected static String replaceNLs(String string) {
		return string == null ? null : string.replace('\n', ' ');
	}

	public void setVendorName(String vendorName) {
		this.vendorName = replaceNLs(vendorName);
	}

	public String getSalesAgentName() {
		return salesAgentName;
	}

	public void setSalesAgentName(String salesAgentName) {
		this.salesAgentName = replaceNLs(salesAgentName);
	}

	public String getPaymentReceiverName() {
		return paymentReceiverName;
	}

	public void setPaymentReceiverName(String paymentReceiverName) {
		this.paymentReceiverName = replaceNLs(paymentReceiverName);
	}

	public String getOrderInitiatorName() {
		return orderInitiatorName;
	}

	public void setOrderInitiatorName(String orderInitiatorName) {
		this.orderInitiatorName = replaceNLs(orderInitiatorName);
	}

	public String getPurchaserName() {
		return purchaserName;
	}

	public void setPurchaserName(String purchaserName) {
		this.purchaserName = replaceNLs(purchaserName);
	}

	public String getDeliveryReceiverName() {
		return deliveryReceiverName;
	}

	public void setDeliveryReceiverName(String deliveryReceiverName) {
		this.deliveryReceiverName = replaceNLs(deliveryReceiverName);
	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public Money getGrossTotal() {
		return grossTotal;
	}

	public void setGrossTotal(Money totalAmount) {
		// Stored through Money.round(), so readers see the rounded value; null stays null.
		grossTotal = totalAmount == null ? null : totalAmount.round();
	}

	public String getCancelReason() {
		return cancelReason;
	}

	public void setCancelReason(String cancelReason) {
		this.cancelReason = cancelReason;
	}

	public String getSalesChannel() {
		return salesChannel;
	}

	public void setSalesChannel(String salesChannel) {
		this.salesChannel = salesChannel;
	}

	public Date getDateReceived() {
		return dateReceived;
	}

	public void setDateReceived(Date dateReceived) {
		this.dateReceived = dateReceived;
	}

	public Money getPaidTotalAmount() {
		return paidTotalAmount;
	}

	public void setPaidTotalAmount(Money paidTotalAmount) {
		// Stored as given, unlike the gross and net totals, which are rounded.
		this.paidTotalAmount = paidTotalAmount;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public void checkIfEditable() {
		// A null status also fails both checks and throws.
		if ((getStatus() != OrderStatus.INITIALIZING) && (getStatus() != OrderStatus.OPEN)) {
			throw new NotEditableException(I18n.i18n("Order.notEditableBecauseClosedOrCancelled"));
		}
	}

	public Money getNetTotal() {
		return netTotal;
	}

	public void setNetTotal(Money netTotal) {
		// Rounded the same way as the gross total.
		this.netTotal = netTotal == null ? null : netTotal.round();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object obj) {
		// Also rejects null.
		if (!(obj instanceof OrderSummary)) {
			return false;
		}

		OrderSummary other = (OrderSummary) obj;
		// Requires the exact same runtime class, so summaries of different subclasses with the
		// same id are never equal.
		return getClass().equals(obj.getClass()) && !ObjectUtils.isDifferent(id, other.id);
	}

	@Override
	public int hashCode() {
		// Hashes only the id, with null as 0, matching equals.
		return id == null ? 0 : id.hashCode();
	}

	public Date getPaymentDueDate() {
		return paymentDueDate;
	}

	public void setPaymentDueDate(Date dueDate) {
		paymentDueDate = dueDate;
	}

	public Discount getDiscount() {
		return discount;
	}

	public void setDiscount(Discount discount) {
		this.discount = discount;
	}
}
