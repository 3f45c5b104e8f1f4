/*
 * Persists one payment made on an order with a payment method. It keeps the amount counted against
 * the order, in the order's currency, apart from the amount actually received or paid out and any
 * change returned. Subclasses share one table, told apart by a one-character type column, and
 * supply the till values, invoice links, copies and negation. The setters for method, received
 * amount and returned amount check the new value together with the current other two before
 * storing it, so a rejected change leaves the payment unchanged; the constructor runs the same
 * check after assigning. A payment that still has bank statement line mappings cannot lose its
 * order.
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

import org.hibernate.annotations.Index;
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
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.Sum;

/**
 * A payment of an order, made with a {@link PaymentMethod}.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", length = 1)
public abstract class Payment extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * Owning order; it may be null, and setOrder only refuses to clear it while bank statement
	 * line mappings exist.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Index(name = "payments_order_id_index")
	private Order order;

	/**
	 * User who created this payment
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private User user;

	@ManyToOne(fetch = FetchType.LAZY)
	@Index(name = "payments_workstation_id_index")
	private Workstation workstation;

	/**
	 * Defaults to the creation time for instances built by the no-argument constructor; the full
	 * constructor replaces it with its argument.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date timestamp = new Date();

	/**
	 * Method of payment
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private PaymentMethod paymentMethod;

	/**
	 * Inverse side of the mapping's payment link; persistence operations cascade to the mappings,
	 * and a non-empty set blocks setOrder(null).
	 */
	@OneToMany(mappedBy = "payment", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	protected Set<BankStatementLineMapping> bankStatementLineMappings = new HashSet<BankStatementLineMapping>();

	/**
	 * Money paid, in the currency of the order
	 */
	@Embedded
	@AttributeOverrides({@AttributeOverride(name = "amount", column = @Column(name = "moneyPaidInOrderCurrency_amount", scale = 8, precision = 19)),
			@AttributeOverride(name = "currency", column = @Column(name = "moneyPaidInOrderCurrency_currency_code", length = 3))}
	)
	private Money moneyPaidInOrderCurrency;

	/**
	 * Amount in the currency actually handed over; validation compares it with a fixed-value
	 * payment method, and calculateMoneyPaid nets the returned amount from it.
	 */
	@Embedded
	@AttributeOverrides({@AttributeOverride(name = "amount", column = @Column(name = "moneyReceivedOrPaid_amount", scale = 8, precision = 19)),
			@AttributeOverride(name = "currency", column = @Column(name = "moneyReceivedOrPaid_currency_code", length = 3))}
	)
	private Money moneyReceivedOrPaid;

	/**
	 * Money returned to customer after being received
	 */
	@Embedded
	@AttributeOverrides({@AttributeOverride(name = "amount", column = @Column(name = "moneyReturned_amount", scale = 8, precision = 19)),
			@AttributeOverride(name = "currency", column = @Column(name = "moneyReturned_currency_code", length = 3))}
	)
	private Money moneyReturned;

	/**
	 * Amount of points paid
	 */
	@Basic
	private BigDecimal pointsPaid;

	/**
	 * Payment reference.
	 */
	@Basic
	private String reference;

	/**
	 * Needed by the persistence provider to build instances; leaves the amounts, method and links
	 * unset.
	 */
	protected Payment() {

	}

	protected Payment(Order order, User user, Workstation workstation, PaymentMethod paymentMethod, Money moneyPaidInOrderCurrency, Money moneyReceivedOrPaid, Money moneyReturned, Date timestamp) {
		this.order = order;
		this.user = user;
		this.workstation = workstation;
		this.paymentMethod = paymentMethod;
		this.moneyPaidInOrderCurrency = moneyPaidInOrderCurrency;
		this.moneyReceivedOrPaid = moneyReceivedOrPaid;
		this.moneyReturned = moneyReturned;
		this.timestamp = timestamp;
		// Runs after the fields are assigned, so a BusinessException here aborts construction and
		// no instance is returned.
		validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
		updateTransactionTillEvent();
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	/**
	 * @return order this payment belongs to
	 */
	public Order getOrder() {
		return order;
	}

	/**
	 * Sets the order to which this payment should be assigned to, can
	 * be {@code null}.
	 * @param order the order to set the payment to; can be {@code null}
	 */
	public void setOrder(Order order) {
		// Checked before assigning, so the exception leaves the existing order in place.
		if (order == null && !bankStatementLineMappings.isEmpty()) {
			throw new IllegalStateException("Payment is still linked to a mapping, cannot clear order");
		}
		this.order = order;
		updateTransactionTillEvent();
	}

	public User getUser() {
		return user;
	}

	public void setTimestamp(Date timestamp) {
		// Null is rejected here only when assertions are enabled.
		assert timestamp != null;
		this.timestamp = timestamp;
		updateTransactionTillEvent();
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public Money getMoneyReceivedOrPaid() {
		return moneyReceivedOrPaid;
	}

	public void setMoneyReceivedOrPaid(Money moneyReceivedOrPaid) {
		// Validates the new received amount with the current method and returned amount before
		// assigning, so a rejected value leaves this payment unchanged.
		validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
		this.moneyReceivedOrPaid = moneyReceivedOrPaid;
		updateTransactionTillEvent();
	}

	public Money getMoneyReturned() {
		return moneyReturned;
	}

	public void setMoneyReturned(Money moneyReturned) {
		// Same order as for the received amount: validate with the current method and received
		// amount, then assign.
		validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
		this.moneyReturned = moneyReturned;
		updateTransactionTillEvent();
	}

	private void validatePaymentMethodAndAmounts(PaymentMethod paymentMethod, Money moneyReceivedOrPaid, Money moneyReturned) {
		// Without a method there is nothing to check against, so any amounts pass.
		if (paymentMethod == null) {
			return;
		}
		// Signs are ignored: a method with fixed value 10 accepts a received amount of 10 or -10
		// but rejects 9.50.
		if (paymentMethod.getValue()!= null &&  ObjectUtils.isDifferent(paymentMethod.getValue().abs(), moneyReceivedOrPaid.abs())) {
			throw new BusinessException(I18n.i18n("AcceptedPayment.MoneyReceivedDiffersFromPaymentMethodValue"
					, "Received amount should be the same as payment method's fixed value!"));
		}
		// Methods that allow change accept a null or non-negative returned amount; other methods
		// reject any non-null returned amount, zero included.
		if (paymentMethod.isReturnAllowed()) {
			if (moneyReturned != null && moneyReturned.isNegative()) {
				throw new BusinessException(I18n.i18n("Payment.ReturnedAmountMustBePositive", "Returned amount must be positive"));
			}
		} else if (moneyReturned != null) {
			throw new BusinessException(I18n.i18n("AcceptedPayment.ReturnAmountNotAllowed", "Return amount is not allowed on payment method {0}", paymentMethod.getName()));
		}
	}

	/**
	 * Each subclass supplies the till amounts for the main side and for the returned side.
	 */
	protected abstract Money getMainTillValue();

	protected abstract Money getReturnTillValue();

	public Money getMoneyPaidInOrderCurrency() {
		return moneyPaidInOrderCurrency;
	}

	public void setMoneyPaidInOrderCurrency(Money moneyPaidInOrderCurrency) {
		this.moneyPaidInOrderCurrency = moneyPaidInOrderCurrency;
		updateTransactionTillEvent();
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		// The new method is checked against the amounts already stored, so switching to a method
		// that forbids returns fails while a returned amount is set.
		validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
		this.paymentMethod = paymentMethod;
		updateTransactionTillEvent();
	}

	/**
	 * Currently does nothing.
	 */
	private void updateTransactionTillEvent() {
	}

	/**
	 * Tests if the timestamp, payment method, amounts and reference of the
	 * current payment equal the ones of the given payment.
	 *
	 * @return true if relevant values of the payments equal
	 */
	public boolean isEqualsAs(Payment payment) {
		// Compares only timestamp, method, the three amounts and reference; id, order, user,
		// workstation, points and mappings are ignored, so two separately stored payments can
		// count as equal.
		return !ObjectUtils.isDifferent(getTimestamp(), payment.getTimestamp()) && !ObjectUtils.isDifferent(getPaymentMethod(), payment.getPaymentMethod())
				&& !ObjectUtils.isDifferent(getMoneyReceivedOrPaid(), payment.getMoneyReceivedOrPaid()) && !ObjectUtils.isDifferent(getMoneyReturned(), payment.getMoneyReturned())
				&& !ObjectUtils.isDifferent(getMoneyPaidInOrderCurrency(), payment.getMoneyPaidInOrderCurrency()) && !ObjectUtils.isDifferent(getReference(), payment.getReference());
	}

	/**
	 *
	 * @param reference reference to set
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getReference() {
		return reference;
	}

	public abstract Payment createCopy();

	/**
	 * Copies only timestamp and reference onto the copy; setTimestamp also applies its null
	 * assertion to the copied value.
	 */
	protected void updateCopy(Payment copy) {
		copy.setTimestamp(getTimestamp());
		copy.setReference(getReference());
	}

	/**
	 * Returns the money paid, according to received and returned values, converted to the given
	 * currency
	 *
	 * @return money received minus money returned, in the given currency
	 */
	public Money calculateMoneyPaid(Currency currency) {
		// Conversion uses the rate at the payment's timestamp; when it yields null, zero in the
		// target currency is used instead.
		Money exchangedMoneyReceived = CurrencyConverter.exchange(getMoneyReceivedOrPaid(), currency, getTimestamp());
		if (exchangedMoneyReceived == null) {
			exchangedMoneyReceived = new Money(BigDecimal.ZERO, currency);
		}
		Money exchangedMoneyReturned = CurrencyConverter.exchange(getMoneyReturned(), currency, getTimestamp());
		// For example, 50 received and 5 returned, both already in the target currency, give 45.
		return exchangedMoneyReceived
				.subtract(exchangedMoneyReturned);
	}

	/**
	 * Paid invoice
	 */
	public abstract Invoice getInvoice();

	/**
	 * Sets paid invoice
	 */
	public abstract void setInvoice(Invoice invoice);

	/**
	 * Paid advance payment document
	 */
	public abstract AdvancePaymentDocument getAdvancePaymentDocument();

	/**
	 * Sets paid advance payment document
	 */
	public abstract void setAdvancePaymentDocument(AdvancePaymentDocument advancePaymentDocument);

	/**
	 * @return bank statement line mappings for this payment
	 */
	public Set<BankStatementLineMapping> getBankStatementLineMappings() {
		// Returns the field itself, so changes made through it affect the setOrder(null) check and
		// are persisted through the cascade.
		return bankStatementLineMappings;
	}

	public BigDecimal getPointsPaid() {
		return pointsPaid;
	}

	public void setPointsPaid(BigDecimal pointsPaid) {
		this.pointsPaid = pointsPaid;
	}

    protected boolean classEquals(Object o) {
        // Resolves the real entity class without initializing a lazy proxy, so the comparison does
        // not load the entity.
        Class thisClass = HibernateProxyHelper.getClassWithoutInitializingProxy(this);
        Class otherClass = HibernateProxyHelper.getClassWithoutInitializingProxy(o);

        // True when either class is the same as or a subclass of the other, so a Payment matches
        // any of its subclasses in either direction.
        return thisClass.isAssignableFrom(otherClass) || otherClass.isAssignableFrom(thisClass);
    }

	/**
	 * Calculates sum of amounts paid in all payments for an order
	 *
	 * @param payments payments to calculate paid sum
	 * @return amount paid in order currency
	 */
	public static Money getAmountPaid(Collection<? extends Payment> payments) {
		// Adds each payment's moneyPaidInOrderCurrency rather than received minus returned, so the
		// total stays in the order's currency.
		Sum<Money> paid = new Sum<>();
		for (Payment payment : payments) {
			paid.add(payment.getMoneyPaidInOrderCurrency());
		}
		return paid.getValue();
	}

	public abstract Payment createNegatedPayment();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
