/*
 * Abstract persistent payment against an order, stored in a single payments table in which
 * subclasses are told apart by a one-character type column. It holds three money amounts: the
 * amount counted toward the order in order currency, the amount received or paid, and the amount
 * returned. The last two are checked against the payment method whenever the method or either
 * amount is set, and on construction unless the payment is a copy. Subclasses supply copying,
 * negation, till values and invoice and advance-payment links. Other state covers pending status,
 * electronic payment details, tip flags and bank statement line mappings, which prevent clearing
 * the order.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.hibernate.proxy.HibernateProxyHelper;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.BankStatementLineMapping;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.Sum;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", length = 1)
@AdditionalSql("CREATE INDEX payment_electronic_payment_id_index ON payments (electronic_payment_id);")
public abstract class Payment extends si.quasara.common.data.Entity {
	
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;
	
	/**
	 * Lazily loaded and indexed so that the payments of an order can be looked up.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Index(name = "payments_order_id_index")
	private Order order;
	
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private User user;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@Index(name = "payments_workstation_id_index")
	private Workstation workstation;
	
	/**
	 * Defaults to creation time, but both full constructors overwrite it with their timestamp
	 * argument.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date timestamp = new Date();
	
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private PaymentMethod paymentMethod;
	
	/**
	 * The mapping side owns the link through its payment property, and every operation on a
	 * payment cascades to its mappings.
	 */
	@OneToMany(mappedBy = "payment", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	protected Set<BankStatementLineMapping> bankStatementLineMappings = new HashSet<BankStatementLineMapping>();
	
	/**
	 * Each embedded Money is stored as an amount column with precision 19 and scale 8, plus a
	 * three-character currency code column.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "amount", column = @Column(name = "moneyPaidInOrderCurrency_amount", scale = 8, precision = 19)),
		@AttributeOverride(name = "currency", column = @Column(name = "moneyPaidInOrderCurrency_currency_code", length = 3))
	})
	private Money moneyPaidInOrderCurrency;
	
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "amount", column = @Column(name = "moneyReceivedOrPaid_amount", scale = 8, precision = 19)),
		@AttributeOverride(name = "currency", column = @Column(name = "moneyReceivedOrPaid_currency_code", length = 3))
	})
	private Money moneyReceivedOrPaid;
	
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "amount", column = @Column(name = "moneyReturned_amount", scale = 8, precision = 19)),
		@AttributeOverride(name = "currency", column = @Column(name = "moneyReturned_currency_code", length = 3))
	})
	private Money moneyReturned;
	
	@Basic
	private BigDecimal pointsPaid;
	
	@Basic
	private String reference;
	
	@Basic
	private String terminalId;
	
	@Basic
	private String electronicPaymentId;
	
	/**
	 * Timestamp from which the payment was transitioned to pending state. Null if payment is not pending.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date pendingFromTimestamp;
	
	/**
	 * Persisted through a custom Hibernate user type, not as a plain column.
	 */
	@Type(type = "si.quasara.blagajna.common.data.ElectronicPaymentSlipUserType")
	private ElectronicPaymentSlip slip;
	
	
	/**
	 * No-argument constructor for JPA.
	 */
	protected Payment() {
		
	}
	
	
	/**
	 * Passes isCopy as false, so the method and amounts are validated.
	 */
	protected Payment(Order order, User user, Workstation workstation,
			PaymentMethod paymentMethod, Money moneyPaidInOrderCurrency, Money moneyReceivedOrPaid,
			Money moneyReturned, Date timestamp) {
		this(order, user, workstation,
			paymentMethod, moneyPaidInOrderCurrency, moneyReceivedOrPaid, moneyReturned, timestamp, false);
	}
	
	
	/**
	 * Fields are assigned before validation, and a copy skips validation entirely; a failed check
	 * throws out of the constructor.
	 */
	protected Payment(Order order, User user, Workstation workstation,
			PaymentMethod paymentMethod, Money moneyPaidInOrderCurrency, Money moneyReceivedOrPaid,
			Money moneyReturned, Date timestamp, boolean isCopy) {
		this.order = order;
		this.user = user;
		this.workstation = workstation;
		this.paymentMethod = paymentMethod;
		this.moneyPaidInOrderCurrency = moneyPaidInOrderCurrency;
		this.moneyReceivedOrPaid = moneyReceivedOrPaid;
		this.moneyReturned = moneyReturned;
		this.timestamp = timestamp;
		if (!isCopy)
			validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
	}
	
	
	public Workstation getWorkstation() {
		return workstation;
	}
	
	
	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}
	
	
	public Order getOrder() {
		return order;
	}
	
	
	/**
	 * The order can be changed freely, but cannot be cleared while any bank statement line mapping
	 * still refers to this payment.
	 */
	public void setOrder(Order order) {
		if (order == null && !bankStatementLineMappings.isEmpty())
			throw new IllegalStateException("Payment is still linked to a mapping, cannot clear order");
		this.order = order;
	}
	
	
	public User getUser() {
		return user;
	}
	
	
	public void setTimestamp(Date timestamp) {
		assert timestamp != null;
		this.timestamp = timestamp;
	}
	
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	
	public Money getMoneyReceivedOrPaid() {
		return moneyReceivedOrPaid;
	}
	
	
	/**
	 * Validation runs against the current method and returned amount before assigning, so a
	 * rejected value leaves the field unchanged.
	 */
	public void setMoneyReceivedOrPaid(Money moneyReceivedOrPaid) {
		validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
		this.moneyReceivedOrPaid = moneyReceivedOrPaid;
	}
	
	
	public Money getMoneyReturned() {
		return moneyReturned;
	}
	
	
	public void setMoneyReturned(Money moneyReturned) {
		validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
		this.moneyReturned = moneyReturned;
	}
	
	
	/**
	 * With no payment method, nothing is checked. A fixed method value is compared with the
	 * received amount by absolute value, so a fixed value of 10 accepts 10 or -10 received. If
	 * returns are allowed, the returned amount may be null or non-negative; if not, it must be
	 * null, so even a zero returned amount is rejected.
	 */
	private void validatePaymentMethodAndAmounts(PaymentMethod paymentMethod, Money moneyReceivedOrPaid, Money moneyReturned) {
		if (paymentMethod == null)
			return;
		// received amount must match payment method's fixed value
		if (paymentMethod.getValue() != null && ObjectUtils.isDifferent(paymentMethod.getValue().abs(), moneyReceivedOrPaid.abs()))
			throw new BusinessException(I18n.i18n("AcceptedPayment.MoneyReceivedDiffersFromPaymentMethodValue",
				"Received amount should be the same as payment method's fixed value!"));
		if (paymentMethod.isReturnAllowed()) {
			if (moneyReturned != null && moneyReturned.isNegative())
				throw new BusinessException(I18n.i18n("Payment.ReturnedAmountMustBePositive", "Returned amount must be positive"));
		} else if (moneyReturned != null)
			throw new BusinessException(I18n.i18n("AcceptedPayment.ReturnAmountNotAllowed", "Return amount is not allowed on payment method {0}", paymentMethod.getName()));
	}
	
	
	protected abstract Money getMainTillValue();
	
	
	protected abstract Money getReturnTillValue();
	
	
	public Money getMoneyPaidInOrderCurrency() {
		return moneyPaidInOrderCurrency;
	}
	
	
	public void setMoneyPaidInOrderCurrency(Money moneyPaidInOrderCurrency) {
		this.moneyPaidInOrderCurrency = moneyPaidInOrderCurrency;
	}
	
	
	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}
	
	
	/**
	 * Returns an empty string when there is no method; for tips, a localized suffix follows the
	 * method name after a space.
	 */
	public String getPaymentMethodName() {
		if (paymentMethod == null)
			return "";
		return paymentMethod.getName()+(isTip() ? " " + si.quasara.common.i18n.I18n.i18n("PosOrderTable.Tip", "(tip)"): "");
	}
	
	
	public void setPaymentMethod(PaymentMethod paymentMethod) {
		validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
		this.paymentMethod = paymentMethod;
	}
	
	
	/**
	 * Compares content only: timestamp, method, the three amounts and reference. Id, order, user,
	 * workstation, points and pending state are ignored.
	 */
	public boolean isEqualsAs(Payment payment) {
		return !ObjectUtils.isDifferent(getTimestamp(), payment.getTimestamp())
				&& !ObjectUtils.isDifferent(getPaymentMethod(), payment.getPaymentMethod())
				&& !ObjectUtils.isDifferent(getMoneyReceivedOrPaid(), payment.getMoneyReceivedOrPaid())
				&& !ObjectUtils.isDifferent(getMoneyReturned(), payment.getMoneyReturned())
				&& !ObjectUtils.isDifferent(getMoneyPaidInOrderCurrency(), payment.getMoneyPaidInOrderCurrency())
				&& !ObjectUtils.isDifferent(getReference(), payment.getReference());
	}
	
	
	public void setReference(String reference) {
		this.reference = reference;
	}
	
	
	public String getReference() {
		return reference;
	}
	
	
	public abstract Payment createCopy();
	
	
	/**
	 * Carries over only the timestamp and reference; all other fields are set elsewhere.
	 */
	protected void updateCopy(Payment copy) {
		copy.setTimestamp(getTimestamp());
		copy.setReference(getReference());
	}
	
	
	/**
	 * @return money paid
	 */
	public Money calculateMoneyPaid(Currency currency) {
		Money exchangedMoneyReceived = CurrencyConverter.exchange(getMoneyReceivedOrPaid(), currency, getTimestamp());
		if (exchangedMoneyReceived == null)
			exchangedMoneyReceived = new Money(BigDecimal.ZERO, currency);
		Money exchangedMoneyReturned = CurrencyConverter.exchange(getMoneyReturned(), currency, getTimestamp());
		return exchangedMoneyReceived.subtract(exchangedMoneyReturned);
	}
	
	
	public abstract Invoice getInvoice();
	
	
	public abstract void setInvoice(Invoice invoice);
	
	
	public abstract AdvancePaymentDocument getAdvancePaymentDocument();
	
	
	public abstract void setAdvancePaymentDocument(AdvancePaymentDocument advancePaymentDocument);
	
	
	public Set<BankStatementLineMapping> getBankStatementLineMappings() {
		return bankStatementLineMappings;
	}
	
	
	public BigDecimal getPointsPaid() {
		return pointsPaid;
	}
	
	
	public void setPointsPaid(BigDecimal pointsPaid) {
		this.pointsPaid = pointsPaid;
	}
	
	
	/**
	 * Compares the real classes behind Hibernate proxies without loading them, and is true when
	 * either class is assignable from the other.
	 */
	protected boolean classEquals(Object o) {
		Class thisClass = HibernateProxyHelper.getClassWithoutInitializingProxy(this);
		Class otherClass = HibernateProxyHelper.getClassWithoutInitializingProxy(o);
		return thisClass.isAssignableFrom(otherClass) || otherClass.isAssignableFrom(thisClass);
	}
	
	
	/**
	 * Sums the amounts counted toward the order, not the amounts received or returned.
	 */
	public static Money getAmountPaid(Collection<? extends Payment> payments) {
		Sum<Money> paid = new Sum<Money>();
		for (Payment payment: payments)
			paid.add(payment.getMoneyPaidInOrderCurrency());
		return paid.getValue();
	}
	
	
	public abstract Payment createNegatedPayment();
	
	
	public Long getId() {
		return id;
	}
	
	
	public void setId(Long id) {
		this.id = id;
	}
	
	
	/**
	 * True stamps the current time, and calling it again restamps; false clears the stamp, ending
	 * pending state.
	 */
	public void setPending(boolean pending) {
		this.pendingFromTimestamp = pending ? new Date(): null;
	}
	
	
	public Date getPendingFromTimestamp() {
		return pendingFromTimestamp;
	}
	
	
	public boolean isPending() {
		return pendingFromTimestamp != null;
	}
	
	
	public abstract boolean isReadOnly();
	
	
	/**
	 * Pending payments cannot be deleted; the attempt throws an AssertionError before the
	 * superclass delete runs.
	 */
	@Override
	public void delete(Session session) {
		if (isPending())
			throw new AssertionError("Can not delete pending payments.");
		super.delete(session);
	}
	
	
	public void setPaymentTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	
	
	public String getPaymentTerminalId() {
		return terminalId;
	}
	
	
	public void setElectronicPaymentId(String id) {
		this.electronicPaymentId = id;
	}
	
	
	public String getElectronicPaymentId() {
		return electronicPaymentId;
	}
	
	
	public ElectronicPaymentSlip getSlip() {
		return slip;
	}
	
	
	public void setSlip(ElectronicPaymentSlip slip) {
		this.slip = slip;
	}
	
	
	/**
	 * An unset flag reads as false; the same holds for the manually-added-tip flag below.
	 */
	public boolean isTip() {
		return ObjectUtils.coalesce(zzBool1, false);
	}
	
	
	public void setIsTip(boolean isTip) {
		zzBool1 = isTip;
	}
	
	
	public boolean isManuallyAddedTip() {
		return ObjectUtils.coalesce(zzBool2, false);
	}
	
	
	public void setIsManuallyAddedTip(boolean isManuallyAddedTip) {
		zzBool2 = isManuallyAddedTip;
	}
	

}
