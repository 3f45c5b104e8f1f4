/*
 * Represents money paid out of the till, stored in the Payment entity hierarchy. It reuses the
 * base class's received-or-paid amount as the paid amount and reports it negated as the main till
 * value, while money returned counts positive. It can't carry an invoice or advance payment
 * document and rejects non-positive returned amounts. It can be copied without its order, or
 * reversed by a negated payment.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;

@Entity
@DiscriminatorValue("M")
public class MadePayment extends Payment {
    
    /**
     * Protected no-argument constructor that JPA uses to instantiate loaded entities.
     */
    protected MadePayment() {
        super();
    }

    public MadePayment(Order order, User user, PaymentMethod paymentMethod, Money moneyPaid, Money moneyReturned, Money moneyPaidInOrderCurrency, Workstation workstation) {
        this(order, user, paymentMethod, moneyPaid, moneyReturned, moneyPaidInOrderCurrency, workstation, new Date());
    }

    public MadePayment(Order order, User user, PaymentMethod paymentMethod, Money moneyPaid, Money moneyReturned, Money moneyPaidInOrderCurrency, Workstation workstation, Date timestamp) {
        // The base constructor takes the order-currency amount before the paid amount, the reverse
        // of this constructor's parameter order.
        super(order, user, workstation, paymentMethod, moneyPaidInOrderCurrency, moneyPaid, moneyReturned, timestamp);
    }

    @Override
    public MadePayment createCopy() {
        // The copy is built without an order and stamped with the current time by the shorter
        // constructor.
        MadePayment madePayment = new MadePayment(
            null, getUser(), getPaymentMethod(), getMoneyReceivedOrPaid(), getMoneyReturned(), getMoneyPaidInOrderCurrency(), getWorkstation()
        );
        updateCopy(madePayment);
        return madePayment;
    }

    public void setMoneyPaid(Money moneyPaid) {
        setMoneyReceivedOrPaid(moneyPaid);
    }

    @Override
    public void setMoneyReturned(Money moneyReturned) {
        // Null means nothing was returned; otherwise only positive amounts pass, so 0 or -5 throws
        // a BusinessException naming the moneyReturned field.
        if (moneyReturned != null && moneyReturned.getAmount().compareTo(BigDecimal.ZERO) <= 0)
            throw new BusinessException(
                    I18n.i18n("MadePayment.MoneyReturnedNegative", "Money returned should be either empty or a positive value!"),
                    MadePayment.class, "moneyReturned"
            );
        super.setMoneyReturned(moneyReturned);
    }

    @Override
    protected Money getMainTillValue() {
        // Paying out reduces the till, so a payment of 10 is reported as -10; null stays null.
        return getMoneyReceivedOrPaid() == null ? null : getMoneyReceivedOrPaid().negate();
    }

    @Override
    protected Money getReturnTillValue() {
        return getMoneyReturned() == null ? null : getMoneyReturned();
    }

    @Override
    public Invoice getInvoice() {
        return null;
    }

    @Override
    public void setInvoice(Invoice invoice) {
        throw new IllegalStateException("Made payment can't have an invoice!");
    }

    @Override
    public AdvancePaymentDocument getAdvancePaymentDocument() {
        throw new IllegalStateException("Made payment can't have an advance payment document!");
    }

    @Override
    public void setAdvancePaymentDocument(AdvancePaymentDocument advancePaymentDocument) {
        throw new IllegalStateException("Made payment can't have an advance payment document!");
    }

    public Money getMoneyPaid() {
        return getMoneyReceivedOrPaid();
    }

    @Override
    public Payment createNegatedPayment() {
        return new MadePayment(
                getOrder(), getUser(), getPaymentMethod(),
                Money.negate(getMoneyPaid()), Money.negate(getMoneyReturned()), Money.negate(getMoneyPaidInOrderCurrency()),
                getWorkstation(), new Date()
        );
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
