/*
 * Payment made out of the till, stored as a Payment subtype. Amounts reach the till with signs
 * that mark outgoing money: the amount paid counts against the main till and the change counts as
 * it stands. The invoice and advance payment document links that Payment has are blocked for this
 * subtype. Copies and negated payments are built through the public constructors, and the shorter
 * one stamps the current time.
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

/**
 * Rows of this subtype are told apart by discriminator value M.
 */
@Entity
@DiscriminatorValue("M")
public class MadePayment extends Payment {

  /**
   * For Hibernate.
   */
  @SuppressWarnings("UnusedDeclaration")
  protected MadePayment() {
  }

  /**
   * Create made payment with the current time as timestamp.
   *
   * @param order                  the order
   * @param user                   the user who's transaction it is
   * @param paymentMethod          the payment method
   * @param moneyPaid              the price in payment method's currency
   * @param moneyReturned          the change
   * @param moneyPaidInOrderCurrency the price in order's currency
   * @param workstation            the current workstation
   */
  public MadePayment(Order order, User user, PaymentMethod paymentMethod, Money moneyPaid, Money moneyReturned, Money moneyPaidInOrderCurrency, Workstation workstation) {
    // Takes its timestamp from the moment of construction.
    this(order, user, paymentMethod, moneyPaid, moneyReturned, moneyPaidInOrderCurrency, workstation, new Date());
  }

  public MadePayment(Order order, User user, PaymentMethod paymentMethod, Money moneyPaid, Money moneyReturned, Money moneyPaidInOrderCurrency,
      Workstation workstation, Date timestamp) {
    super(order, user, workstation, paymentMethod, moneyPaidInOrderCurrency, moneyPaid, moneyReturned, timestamp);
  }

  @Override
  public MadePayment createCopy() {
    // The copy starts with no order; the remaining state is then handled by updateCopy.
    MadePayment madePayment = new MadePayment(null, getUser(), getPaymentMethod(), getMoneyReceivedOrPaid(), getMoneyReturned(), getMoneyPaidInOrderCurrency(), getWorkstation());
    updateCopy(madePayment);
    return madePayment;
  }

  public void setMoneyPaid(Money moneyPaid) {
    setMoneyReceivedOrPaid(moneyPaid);
  }

  @Override
  public void setMoneyReturned(Money moneyReturned) {
    // Zero is rejected as well as negative amounts, so change must be null or above zero. The
    // error names the moneyPaid property.
    if (moneyReturned != null && moneyReturned.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
      throw new BusinessException(I18n.i18n("MadePayment.MoneyReturnedNegative", "Money returned should be either empty or a positive value!"), MadePayment.class,
          "moneyPaid");
    }
    super.setMoneyReturned(moneyReturned);
  }

  @Override
  protected Money getMainTillValue() {
    // Paying out 10 gives -10 for the main till, and null stays null.
    return getMoneyReceivedOrPaid() == null ? null : getMoneyReceivedOrPaid().negate();
  }

  @Override
  protected Money getReturnTillValue() {
    // Change is passed on as it stands, positive, with null staying null.
    return getMoneyReturned() == null ? null : getMoneyReturned();
  }

  @Override
  public Invoice getInvoice() {
    // Reading the invoice gives null, while setting one throws, so callers can ask without a
    // check.
    return null;
  }

  @Override
  public void setInvoice(Invoice invoice) {
    throw new IllegalStateException("Made payment can't have an invoice!");
  }

  @Override
  public AdvancePaymentDocument getAdvancePaymentDocument() {
    // Unlike getInvoice, reading this link also throws.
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
    // Builds a new payment on the same order and user with every amount negated and the current
    // time, so it offsets this one when both are counted.
    return new MadePayment(getOrder(), getUser(), getPaymentMethod(), Money.negate(getMoneyPaid()), Money.negate(getMoneyReturned()),
        Money.negate(getMoneyPaidInOrderCurrency()), getWorkstation(), new Date());
  }
}
