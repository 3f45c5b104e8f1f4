/*
 * A persistent payment made on an order: who made it, where, when, with which payment method, and
 * the amounts received, returned and paid in the order's currency. All subclasses share one table
 * and are told apart by the one-character "type" column. The constructors, unless isCopy is set,
 * check the method and the amounts together. So do the setters for the method, the amount received
 * and the amount returned. Pending status and two terminal identifiers are stored in the generic
 * zz fields. A pending payment cannot be deleted. Subclasses supply copying, negation and the
 * invoice and advance-document links.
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

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", length = 1)
public abstract class Payment extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @Index(name = "payments_order_id_index")
    private Order order;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @Index(name = "payments_workstation_id_index")
    private Workstation workstation;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date timestamp = new Date();

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private PaymentMethod paymentMethod;

    /**
     * The mappings cascade with the payment. setOrder refuses to clear the order while any mapping
     * remains.
     */
    @OneToMany(mappedBy = "payment", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    protected Set<BankStatementLineMapping> bankStatementLineMappings = new HashSet<>();

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "moneyPaidInOrderCurrency_amount", scale = 8, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "moneyPaidInOrderCurrency_currency_code", length = 3))
    })
    private Money moneyPaidInOrderCurrency;  // can be null.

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

    protected Payment() {
    }

    protected Payment(Order order, User user, Workstation workstation, PaymentMethod paymentMethod,
            Money moneyPaidInOrderCurrency, Money moneyReceivedOrPaid, Money moneyReturned, Date timestamp) {
        this(order, user, workstation, paymentMethod, moneyPaidInOrderCurrency, moneyReceivedOrPaid, moneyReturned, timestamp, false);
    }

    /**
     * isCopy skips validation, so a copy can be built from an existing payment even if its amounts
     * would no longer pass the current method's rules.
     */
    protected Payment(Order order, User user, Workstation workstation, PaymentMethod paymentMethod,
                      Money moneyPaidInOrderCurrency, Money moneyReceivedOrPaid, Money moneyReturned, Date timestamp, boolean isCopy) {
        this.order = order;
        this.user = user;
        this.workstation = workstation;
        this.paymentMethod = paymentMethod;
        this.moneyPaidInOrderCurrency = moneyPaidInOrderCurrency;
        this.moneyReceivedOrPaid = moneyReceivedOrPaid;
        this.moneyReturned = moneyReturned;
        this.timestamp = timestamp;

        if (!isCopy) {
            validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
        }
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

    public void setOrder(Order order) {
        if (order == null && !bankStatementLineMappings.isEmpty()) {
            throw new IllegalStateException("Payment is still linked to a mapping, cannot clear order");
        }
        this.order = order;
    }

    public User getUser() {
        return user;
    }

    /**
     * The assert runs only when JVM assertions are enabled. The column is non-null.
     */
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
     * Each validating setter checks the new value together with the current values of the other
     * fields before it assigns. If the check throws, the field keeps its old value.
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
     * With no method set, nothing is checked. A fixed-value method requires the received amount to
     * match that value by absolute value, so a received amount of -20 passes for a method fixed at
     * 20. A method that allows returns accepts only a null or non-negative returned amount. Any
     * other method rejects a returned amount, zero included.
     */
    private void validatePaymentMethodAndAmounts(PaymentMethod paymentMethod, Money moneyReceivedOrPaid, Money moneyReturned) {
        if (paymentMethod == null) {
            return;
        }
        if (paymentMethod.getValue() != null
                && ObjectUtils.isDifferent(paymentMethod.getValue().abs(), moneyReceivedOrPaid.abs())) {

            throw new BusinessException(I18n.i18n("AcceptedPayment.MoneyReceivedDiffersFromPaymentMethodValue", "Received amount should be the same as payment method's fixed value!"));
        }
        if (paymentMethod.isReturnAllowed()) {
            if (moneyReturned != null && moneyReturned.isNegative()) {
                throw new BusinessException(I18n.i18n("Payment.ReturnedAmountMustBePositive", "Returned amount must be positive"));
            }
        } else {
            if (moneyReturned != null) {
                throw new BusinessException(I18n.i18n("AcceptedPayment.ReturnAmountNotAllowed", "Return amount is not allowed on payment method {0}", paymentMethod.getName()));
            }
        }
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

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        validatePaymentMethodAndAmounts(paymentMethod, moneyReceivedOrPaid, moneyReturned);
        this.paymentMethod = paymentMethod;
    }

    /**
     * Compares only the timestamp, method, three amounts and reference, treating two nulls as
     * equal. The id, order, user, workstation and points are not compared.
     */
    public boolean isEqualsAs(Payment payment) {
        return !ObjectUtils.isDifferent(getTimestamp(), payment.getTimestamp()) &&
                !ObjectUtils.isDifferent(getPaymentMethod(), payment.getPaymentMethod()) &&
                !ObjectUtils.isDifferent(getMoneyReceivedOrPaid(), payment.getMoneyReceivedOrPaid()) &&
                !ObjectUtils.isDifferent(getMoneyReturned(), payment.getMoneyReturned()) &&
                !ObjectUtils.isDifferent(getMoneyPaidInOrderCurrency(), payment.getMoneyPaidInOrderCurrency()) &&
                !ObjectUtils.isDifferent(getReference(), payment.getReference());
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }

    public abstract Payment createCopy();

    /**
     * Copies only the timestamp and reference. Both setters skip validation.
     */
    protected void updateCopy(Payment copy) {
        copy.setTimestamp(getTimestamp());
        copy.setReference(getReference());
    }

    /**
     * Both amounts are converted at this payment's timestamp. If converting the received amount
     * gives null, zero is used instead. Example: 50 EUR received and 10 EUR returned, asked for in
     * EUR, gives 40 EUR.
     */
    public Money calculateMoneyPaid(Currency currency) {
        Money exchangedMoneyReceived = CurrencyConverter.exchange(getMoneyReceivedOrPaid(), currency, getTimestamp());
        if (exchangedMoneyReceived == null) {
            exchangedMoneyReceived = new Money(BigDecimal.ZERO, currency);
        }
        Money exchangedMoneyReturned = CurrencyConverter.exchange(getMoneyReturned(), currency, getTimestamp());
        return exchangedMoneyReceived.subtract(exchangedMoneyReturned);
    }

    public abstract Invoice getInvoice();

    public abstract void setInvoice(Invoice invoice);

    public abstract AdvancePaymentDocument getAdvancePaymentDocument();

    public abstract void setAdvancePaymentDocument(AdvancePaymentDocument paymentDocument);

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
     * Reads the real class of each side without loading a Hibernate proxy. It is true when either
     * class is the same as or a subclass of the other, so a proxy and a loaded subclass instance
     * can still match.
     */
    protected boolean classEquals(Object o) {
        Class thisClass = HibernateProxyHelper.getClassWithoutInitializingProxy(this);
        Class otherClass = HibernateProxyHelper.getClassWithoutInitializingProxy(o);
        return thisClass.isAssignableFrom(otherClass) || otherClass.isAssignableFrom(thisClass);
    }

    /**
     * Sums only moneyPaidInOrderCurrency, so the result is in the order's currency, not in the
     * currency actually received.
     */
    public static Money getAmountPaid(Collection<? extends Payment> payments) {
        Sum<Money> paid = new Sum<Money>();
        for (Payment payment : payments) {
            paid.add(payment.getMoneyPaidInOrderCurrency());
        }
        return (Money) paid.getValue();
    }

    public abstract Payment createNegatedPayment();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // A non-null zzLong1 holds the time at which the payment was marked pending.
    public void setPending(boolean pending) {
        zzLong1 = pending ? Long.valueOf(new Date().getTime()) : null;
    }

    /**
     * Tested against the same zzLong1 field that setPending writes.
     */
    public boolean isPending() {
        return zzLong1 != null;
    }

    @Override
    public void delete(Session session) {
        // Checked before the superclass deletes anything, so a pending payment stays in the
        // session.
        if (isPending()) {
            throw new AssertionError("Can not delete pending payments.");
        }

        super.delete(session);
    }

    /**
     * Held in zzString1. getPaymentTerminalId reads the same field back.
     */
    public void setPaymentTerminalId(String paymentTerminalId) {
        zzString1 = paymentTerminalId;
    }

    public String getPaymentTerminalId() {
        return zzString1;
    }

    /**
     * Held in zzString2.
     */
    public void setElectronicPaymentId(String id) {
        zzString2 = id;
    }

    public String getElectronicPaymentId() {
        return zzString2;
    }
}
