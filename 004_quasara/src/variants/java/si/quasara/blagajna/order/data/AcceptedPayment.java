/*
 * Payment subtype stored with discriminator "A" that records money received, optionally against an
 * invoice or an advance payment document. Both links are set through BiDirAssocUtils, and
 * detaching the payment from its order clears them. setMoneyReturned checks returned amounts
 * before storing them. Returned money enters the till as a negative value. createNegatedPayment
 * builds the reversing payment, and isCashPayment compares the method with the global default.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Index;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * An AcceptedPayment is a <code>Payment</code> received, optionally for an invoice, from a cash or non-cash payment.
 */
@Entity
@DiscriminatorValue("A")
public class AcceptedPayment extends Payment {
  
  /**
   * The invoice link is indexed and loaded lazily. Persist, save-update, refresh and evict cascade
   * to the invoice.
   */
  @Index(name = "accepted_payments_invoice_id_index")
  @Cascade({ 
    CascadeType.PERSIST,
    CascadeType.SAVE_UPDATE, 
    CascadeType.REFRESH, 
    CascadeType.EVICT})
  @ManyToOne(fetch = FetchType.LAZY)
  private Invoice invoice;

  /**
   * This link is lazy and has no cascade, so the document must be saved on its own.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  private AdvancePaymentDocument advancePaymentDocument;
  
  /**
   * JPA requires this default constructor, sigh! 
   */
  protected AcceptedPayment() {  
  }

  public AcceptedPayment(Order order, User user, Invoice invoice, PaymentMethod paymentMethod, 
      Money moneyReceived, Money moneyReturned, Money moneyPaidInOrderCurrency, Workstation workstation) {
    
    // Stamps the payment with the current time.
    this(order, user, invoice, paymentMethod, moneyReceived, moneyReturned, moneyPaidInOrderCurrency, workstation, new Date());
  }
  
  public AcceptedPayment(Order order, User user, Invoice invoice, PaymentMethod paymentMethod, 
      Money moneyReceived, Money moneyReturned, Money moneyPaidInOrderCurrency,
      Workstation workstation, Date timestamp) {
    
    // The parent takes its arguments in a different order: workstation and payment method first,
    // then the order-currency amount before the received and returned amounts.
    super(order, user, workstation, paymentMethod, moneyPaidInOrderCurrency, moneyReceived, moneyReturned, timestamp);
    setInvoice(invoice);
  }
  
  @Override
  public AcceptedPayment createCopy() {
    // The copy starts with no order and no invoice, and with a fresh timestamp. It is then passed
    // to updateCopy.
    AcceptedPayment acceptedPayment = new AcceptedPayment(null, getUser(), null, getPaymentMethod(), getMoneyReceivedOrPaid(), 
        getMoneyReturned(), getMoneyPaidInOrderCurrency(), getWorkstation());
    updateCopy(acceptedPayment);
    return acceptedPayment;
  }
  
  @Override
  public void setOrder(Order order) {
    super.setOrder(order);
    // A payment taken off its order also loses its invoice and advance-document links.
    if (order == null) {
      setInvoice(null);
      setAdvancePaymentDocument(null);
    }
  }
  
  public void setMoneyReceived(Money moneyReceived) {
    super.setMoneyReceivedOrPaid(moneyReceived);
  }
  
  @Override
  public void setMoneyReturned(Money moneyReturned) {
    // Null is allowed, but zero or less is rejected. For example, 0.00 throws.
    if (moneyReturned != null && moneyReturned.getAmount().compareTo(BigDecimal.ZERO) <= 0)
      throw new BusinessException(I18n.i18n("AcceptedPayment.MoneyReturnedNegative", "Money returned should be either empty or a positive value!"),
          AcceptedPayment.class, "moneyReturned");
    
    // A payment method with a fixed value does not allow any return amount. The payment method
    // must be set before this is called.
    if (getPaymentMethod().getValue() != null && moneyReturned != null)
      throw new BusinessException(I18n.i18n("AcceptedPayment.MoneyReturnedNotNull", "For payment methods with fixed value, return amount should be empty!"));
    
    super.setMoneyReturned(moneyReturned);
  }
  
  @Override
  protected Money getMainTillValue() {
    return getMoneyReceivedOrPaid();
  }
  
  @Override
  protected Money getReturnTillValue() {
    // Returned money lowers the till, so 5 returned is booked as -5. Null stays null.
    return getMoneyReturned() == null ? null : getMoneyReturned().negate();
  }
  
  public Invoice getInvoice() {
    return invoice;
  }

  public void setInvoice(Invoice invoice) {
    // BiDirAssocUtils gets both property names, acceptedPayments on the invoice and invoice here,
    // so both ends of the link are handled in one call.
    BiDirAssocUtils.addOrRemoveOneToMany(invoice, this, "acceptedPayments", "invoice");
  }

  public AdvancePaymentDocument getAdvancePaymentDocument() {
    return advancePaymentDocument;
  }

  public void setAdvancePaymentDocument(AdvancePaymentDocument advancePaymentDocument) {
    // Same approach as setInvoice, using the document's acceptedPayments and this
    // advancePaymentDocument property.
    BiDirAssocUtils.addOrRemoveOneToMany(advancePaymentDocument, this, "acceptedPayments", "advancePaymentDocument");
  }
  
  @Override
  public boolean isEqualsAs(Payment payment) {
    // Both payments must be AcceptedPayment instances before the parent's comparison is used.
    return payment instanceof AcceptedPayment && super.isEqualsAs(payment);
  }
  
  /**
   * @return <code>true</code> if this {@link AcceptedPayment} counts as an advance payment
   * for book keeping
   */
  protected boolean isAdvancePaymentForBookKeeping() {
    // if the payment date is before the invoice creation date consider the payment an advance payment
    // otherwise it is a regular payment for an invoice 
    return getInvoice() == null || DateUtils.truncToDate(getTimestamp()).before(
        DateUtils.truncToDate(getInvoice().getDocumentTimestamp()));
  }
  
  @Override
  public void save(Session s) {
    // Only delegates to the parent's save.
    super.save(s);
  }

  public Money getMoneyReceived() {
    return getMoneyReceivedOrPaid();
  }

  @Override
  public Payment createNegatedPayment() {
    // With nothing received, the returned amount is used unchanged. Otherwise the net is negated:
    // received 50 and returned 8 gives -42.
    Money moneyReceived = getMoneyReceived() == null ? getMoneyReturned() :
      Money.negate(getMoneyReceived().subtract(getMoneyReturned()));
    Money moneyPaidInOrderCurrency = Money.negate(getMoneyPaidInOrderCurrency());
    // The reversal keeps the order, invoice and method, has no return amount, and is stamped with
    // the current time.
    return new AcceptedPayment(getOrder(), getUser(), getInvoice(), getPaymentMethod(), moneyReceived, null,
        moneyPaidInOrderCurrency, getWorkstation(), new Date());
  }

  public boolean isCashPayment() {
    // This counts as cash when the payment method equals the global default payment method. Both
    // being null also counts.
    return ObjectUtils.equalOrBothNull(getPaymentMethod(), GlobalSettings.getInstance().getDefaultPaymentMethod());
  }
}
