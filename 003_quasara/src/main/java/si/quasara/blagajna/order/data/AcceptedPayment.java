/*
 * Models a payment taken at the till against an order, optionally tied to an invoice and to an
 * advance payment document. The four public constructors chain down to the last one, which fills
 * in the current time and a false copy flag when these are omitted. Invoice and advance payment
 * document links go through BiDirAssocUtils, and clearing the order drops both links. The received
 * amount feeds the till as the main value, and the returned amount feeds it as a negated value.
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

@Entity
@DiscriminatorValue("A")
public class AcceptedPayment extends Payment {

    /**
     * Loaded lazily; persist, save-update, refresh and evict on this payment cascade to the
     * invoice, and the column is indexed for lookups by invoice.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @Cascade({CascadeType.PERSIST, CascadeType.SAVE_UPDATE, CascadeType.REFRESH, CascadeType.EVICT})
    @Index(name = "accepted_payments_invoice_id_index")
    private Invoice invoice;
    /**
     * Owning side of the link whose inverse is the acceptedPayments set on AdvancePaymentDocument;
     * while it is set, isReadOnly returns true.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private AdvancePaymentDocument advancePaymentDocument;
    private transient boolean readOnly = false;

    protected AcceptedPayment() {

    }

    public AcceptedPayment(Order order, User user, Invoice invoice,
                           PaymentMethod paymentMethod, Money moneyReceived,
                           Money moneyReturned, Money moneyPaidInOrderCurrency,
                           Workstation workstation) {
        this(order, user, invoice, paymentMethod, moneyReceived, moneyReturned,
                moneyPaidInOrderCurrency, workstation, false);
    }

    public AcceptedPayment(Order order, User user, Invoice invoice,
                           PaymentMethod paymentMethod, Money moneyReceived,
                           Money moneyReturned, Money moneyPaidInOrderCurrency,
                           Workstation workstation, boolean isCopy) {
        this(order, user, invoice, paymentMethod, moneyReceived, moneyReturned,
                moneyPaidInOrderCurrency, workstation, new Date(), isCopy);
    }

    public AcceptedPayment(Order order, User user, Invoice invoice,
                           PaymentMethod paymentMethod, Money moneyReceived,
                           Money moneyReturned, Money moneyPaidInOrderCurrency,
                           Workstation workstation, Date timestamp) {
        this(order, user, invoice, paymentMethod, moneyReceived, moneyReturned, moneyPaidInOrderCurrency,
                workstation, timestamp, false);
    }

    public AcceptedPayment(Order order, User user, Invoice invoice,
                           PaymentMethod paymentMethod, Money moneyReceived,
                           Money moneyReturned, Money moneyPaidInOrderCurrency,
                           Workstation workstation, Date timestamp,
                           boolean isCopy) {
        // The superclass takes the amounts in a different order: paid in order currency first,
        // then received, then returned.
        super(order, user, workstation, paymentMethod, moneyPaidInOrderCurrency, moneyReceived, moneyReturned,
                timestamp, isCopy);
        setInvoice(invoice);
    }

    @Override
    public AcceptedPayment createCopy() {
        // The copy has no order and no invoice, is flagged as a copy, and is built with the
        // current time.
        AcceptedPayment acceptedPayment = new AcceptedPayment(
                null, getUser(), null, getPaymentMethod(), getMoneyReceivedOrPaid(),
                getMoneyReturned(), getMoneyPaidInOrderCurrency(), getWorkstation(), true
        );
        updateCopy(acceptedPayment);
        // Uses isReadOnly rather than the field, so a link to an advance payment document also
        // makes the copy read-only.
        acceptedPayment.readOnly = isReadOnly();
        return acceptedPayment;
    }

    @Override
    public void setOrder(Order order) {
        super.setOrder(order);
        // Detaching from the order also clears the invoice and advance payment document links.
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
        // Zero is rejected along with negative amounts, and null means nothing was returned; for
        // example, 0.00 throws and 5.00 passes this check.
        if (moneyReturned != null && moneyReturned.getAmount().compareTo(BigDecimal.ZERO) <= 0)
            throw new BusinessException(
                    I18n.i18n("AcceptedPayment.MoneyReturnedNegative",
                            "Money returned should be either empty or a positive value!"),
                    AcceptedPayment.class, "moneyReturned"
            );
        // A payment method with a fixed value (non-null getValue) must never return change, and
        // this check needs the payment method to be set.
        if (getPaymentMethod().getValue() != null && moneyReturned != null)
            throw new BusinessException(I18n.i18n("AcceptedPayment.MoneyReturnedNotNull",
                    "For payment methods with fixed value, return amount should be empty!"));
        super.setMoneyReturned(moneyReturned);
    }

    @Override
    protected Money getMainTillValue() {
        return getMoneyReceivedOrPaid();
    }

    @Override
    protected Money getReturnTillValue() {
        // Change handed back leaves the till, so it is negated: 5.00 returned yields -5.00, and
        // null stays null.
        return getMoneyReturned() == null ? null : getMoneyReturned().negate();
    }

    @Override
    public Invoice getInvoice() {
        return invoice;
    }

    @Override
    public void setInvoice(Invoice invoice) {
        // The field is not assigned directly; instead the helper gets the invoice, this payment,
        // the invoice-side collection name and this side's field name.
        BiDirAssocUtils.addOrRemoveOneToMany(invoice, this, "acceptedPayments", "invoice");
    }

    @Override
    public AdvancePaymentDocument getAdvancePaymentDocument() {
        return advancePaymentDocument;
    }

    @Override
    public void setAdvancePaymentDocument(AdvancePaymentDocument advancePaymentDocument) {
        BiDirAssocUtils.addOrRemoveOneToMany(advancePaymentDocument, this, "acceptedPayments",
                "advancePaymentDocument");
    }

    @Override
    public boolean isEqualsAs(Payment payment) {
        // Payments of another subclass never compare equal, even if the shared fields match.
        return payment instanceof AcceptedPayment && super.isEqualsAs(payment);
    }

    protected boolean isAdvancePaymentForBookKeeping() {
        // Compares calendar days only: a payment on the 3rd against an invoice dated the 5th is an
        // advance, while one on the invoice date or later is not. Having no invoice also counts as
        // an advance.
        return getInvoice() == null || DateUtils.truncToDate(getTimestamp())
                .before(DateUtils.truncToDate(getInvoice().getDocumentTimestamp()));
    }

    @Override
    public void save(Session session) {
        super.save(session);
    }

    public Money getMoneyReceived() {
        return getMoneyReceivedOrPaid();
    }

    @Override
    public Payment createNegatedPayment() {
        // Without a received amount, the returned amount is used as is; otherwise received minus
        // returned is negated, so received 50 and returned 10 gives -40. The reversal returns no
        // change, is made by the current user and carries the current time.
        Money moneyReceived = getMoneyReceived() == null ?
                getMoneyReturned() : Money.negate(getMoneyReceived().subtract(getMoneyReturned()));
        Money moneyPaidInOrderCurrency = Money.negate(getMoneyPaidInOrderCurrency());
        return new AcceptedPayment(
                getOrder(), User.currentUser(), getInvoice(), getPaymentMethod(), moneyReceived,
                null, moneyPaidInOrderCurrency, getWorkstation(), new Date()
        );
    }

    public boolean isCashPayment() {
        // Cash means the payment method equals the global default payment method, and two nulls
        // count as a match.
        return ObjectUtils.equalOrBothNull(getPaymentMethod(), GlobalSettings.getInstance().getDefaultPaymentMethod());
    }

    @Override
    public boolean isReadOnly() {
        return readOnly || advancePaymentDocument != null;
    }
}
