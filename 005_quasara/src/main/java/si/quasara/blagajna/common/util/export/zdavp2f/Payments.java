/*
 * Tracks money paid per payment kind (cash, card or other) for one invoice snapshot, plus optional
 * per-kind differences for a single payment amendment. Totals are either summed from the order's
 * payments, with extra repair for cancelled invoices, or copied from the previous snapshot with
 * that snapshot's payment amendment undone. Reads go through getPayment, where recorded
 * differences, once any exist, replace the totals.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.event.AmendPaymentEvent;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.i18n.I18n;

public class Payments {

    /**
     * Payment methods are sorted into these three kinds by getPaymentMethodType.
     */
    private enum PaymentMethodType {
        CASH,
        CARD,
        OTHER;
    }

    /**
     * Total paid per kind in order currency; a kind with no payments has no key and reads as zero.
     */
    private Map<PaymentMethodType, Money> payments = new HashMap<>();
    /**
     * Filled only by addDiffs; while it is empty, getPayment falls back to the totals.
     */
    private Map<PaymentMethodType, Money> paymentDiffs = new HashMap<>();

    public Payments(Invoice invoice) {
        fillPayments(invoice);
    }

    /**
     * Starts from a new map copied from the previous snapshot's totals, so later puts leave that
     * snapshot's map alone, then undoes its payment amendment if it had one.
     */
    public Payments(InvoiceSnapshot previousSnapshot) {
        payments = new HashMap<>(previousSnapshot.getPayments().payments);
        if (previousSnapshot.getEvent() instanceof AmendPaymentEvent) {
            applyAmendEvent((AmendPaymentEvent) previousSnapshot.getEvent());
        }
    }

    /**
     * Reverses one amendment. An added payment is taken off and a removed one is put back. A
     * changed one is either adjusted by new minus original within one kind (cash 10 changed to
     * cash 15 takes 5 off the cash total) or taken from the new kind and returned to the original.
     * Any exception, including the null get for an absent kind at the adjust step, becomes one
     * error naming the order number.
     */
    private void applyAmendEvent(AmendPaymentEvent event) {
        Payment newPayment = event.getNewPayment();
        Payment originalPayment = event.getOriginalPayment();
        try {
            if (event.isAddEvent()) {
                PaymentMethodType type = getPaymentMethodType(newPayment);
                removePayment(newPayment, type);
            } else if (event.isRemoveEvent()) {
                PaymentMethodType type = getPaymentMethodType(originalPayment);
                addPayment(originalPayment, type);
            } else {
                PaymentMethodType newPaymentType = getPaymentMethodType(newPayment);
                PaymentMethodType originalPaymentType = getPaymentMethodType(originalPayment);
                if (newPaymentType.equals(originalPaymentType)) {
                    Money diff = newPayment.getMoneyPaidInOrderCurrency().subtract(originalPayment.getMoneyPaidInOrderCurrency());
                    payments.put(originalPaymentType, payments.get(originalPaymentType).subtract(diff));
                } else {
                    removePayment(newPayment, newPaymentType);
                    addPayment(originalPayment, originalPaymentType);
                }
            }
        } catch(Exception e) {
            throw new BusinessException(I18n.i18n("Durs.Payments.InconsistentPayments", "Inconsistent payments on order {0}.", new Object[]{event.getOrder().getNumber().getFullNumber()}));
        }
    }

    /**
     * Subtracting from a kind with no total means the amendment does not match the recorded
     * payments, so it throws instead of creating a negative entry.
     */
    private void removePayment(Payment newPayment, PaymentMethodType type) {
        if (payments.containsKey(type)) {
            payments.put(type, payments.get(type).subtract(newPayment.getMoneyPaidInOrderCurrency()));
        } else {
            throw new BusinessException(I18n.i18n("Durs.Payments.InconsistentPayments", "Inconsistent payments on order."));
        }
    }

    /**
     * A kind not yet present starts at the payment's amount.
     */
    private void addPayment(Payment payment, PaymentMethodType type) {
        if (payments.containsKey(type)) {
            payments.put(type, payments.get(type).add(payment.getMoneyPaidInOrderCurrency()));
        } else {
            payments.put(type, payment.getMoneyPaidInOrderCurrency());
        }
    }

    /**
     * Records what one amendment changed, per kind. An add gives +amount, a remove gives -amount
     * and a same-kind change gives new minus original. A cross-kind change gives +new on one kind
     * and -original on the other, e.g. cash 10 changed to card 10 gives CARD 10 and CASH -10. put
     * replaces rather than adds, so a later call for the same kind overwrites the earlier value.
     */
    public void addDiffs(AmendPaymentEvent event) {
        Payment newPayment = event.getNewPayment();
        Payment originalPayment = event.getOriginalPayment();
        if (event.isAddEvent()) {
            paymentDiffs.put(getPaymentMethodType(newPayment), newPayment.getMoneyPaidInOrderCurrency());
        } else if (event.isRemoveEvent()) {
            paymentDiffs.put(getPaymentMethodType(originalPayment), originalPayment.getMoneyPaidInOrderCurrency().negate());
        } else {
            PaymentMethodType newPaymentType = getPaymentMethodType(newPayment);
            PaymentMethodType originalPaymentType = getPaymentMethodType(originalPayment);
            if (newPaymentType.equals(originalPaymentType)) {
                Money diff = newPayment.getMoneyPaidInOrderCurrency().subtract(originalPayment.getMoneyPaidInOrderCurrency());
                paymentDiffs.put(getPaymentMethodType(originalPayment), diff);
            } else {
                paymentDiffs.put(newPaymentType, newPayment.getMoneyPaidInOrderCurrency());
                paymentDiffs.put(originalPaymentType, originalPayment.getMoneyPaidInOrderCurrency().negate());
            }
        }
    }

    /**
     * Sums the order's payments per kind. For a cancelled invoice it then restores payments that
     * the cancellation itself removed or reversed, found within a second of the cancel event.
     */
    private void fillPayments(Invoice invoice) {
        for (Payment payment : invoice.getOrder().getPayments()) {
            PaymentMethodType type = getPaymentMethodType(payment);
            Money paid = payment.getMoneyPaidInOrderCurrency();
            if (payments.containsKey(type)) {
                paid = payments.get(type).add(paid);
            }
            payments.put(type, paid);
        }
        if (invoice.isCancelled()) {
            Set<AmendPaymentEvent> paymentEventsRelatedToCancelInvoiceEvent = InvoiceSnapshots.getPaymentEventsRelatedToCancelInvoiceEvent(invoice);
            // data inconsistency
            if (paymentEventsRelatedToCancelInvoiceEvent.isEmpty() && payments.isEmpty()) {
                // With no payments left and no payment events near the cancellation, the order's
                // last payment event supplies the amount: its new payment if present, else its
                // original one.
                AmendPaymentEvent lastPaymentEvent = InvoiceSnapshots.getLastPaymentEvent(invoice);
                if (lastPaymentEvent != null) {
                    Payment newPayment = lastPaymentEvent.getNewPayment();
                    Payment originalPayment = lastPaymentEvent.getOriginalPayment();
                    if (newPayment != null) {
                        addPayment(newPayment, getPaymentMethodType(newPayment));
                    } else if (originalPayment != null) {
                        addPayment(originalPayment, getPaymentMethodType(originalPayment));
                    }
                }
            }
            // A removal at cancellation puts the original payment back; a negative payment added
            // at cancellation adds its negation, e.g. a cash payment of -20 adds 20 to cash. Other
            // events in the window change nothing.
            for (AmendPaymentEvent amendEvent : paymentEventsRelatedToCancelInvoiceEvent) {
                if (amendEvent.isRemoveEvent()) {
                    Payment originalPayment = amendEvent.getOriginalPayment();
                    addPayment(originalPayment, getPaymentMethodType(originalPayment));
                } else if (amendEvent.isAddEvent() && amendEvent.getNewPayment().getMoneyPaidInOrderCurrency().isNegative()) {
                    Payment newPayment = amendEvent.getNewPayment();
                    addPayment(newPayment.createNegatedPayment(), getPaymentMethodType(newPayment));
                }
            }
        }
    }

    /**
     * The flag matters only when no differences are recorded; then it negates the total.
     */
    public Money getCashPayment(boolean cancellation) {
        return getPayment(PaymentMethodType.CASH, cancellation);
    }

    public Money getCardPayment(boolean cancellation) {
        return getPayment(PaymentMethodType.CARD, cancellation);
    }

    public Money getOtherPayment(boolean cancellation) {
        return getPayment(PaymentMethodType.OTHER, cancellation);
    }

    /**
     * Once any difference exists, kinds without one read as zero and the cancellation flag is
     * ignored. Otherwise the total is returned, negated for a cancellation, or zero for an absent
     * kind.
     */
    private Money getPayment(PaymentMethodType type, boolean cancellation) {
        if (!paymentDiffs.isEmpty()) {
            if (paymentDiffs.containsKey(type)) {
                return paymentDiffs.get(type);
            } else {
                return new Money(BigDecimal.ZERO);
            }
        } else {
            if (payments.containsKey(type)) {
                if (cancellation) {
                    return payments.get(type).negate();
                } else {
                    return payments.get(type);
                }
            } else {
                return new Money(BigDecimal.ZERO);
            }
        }
    }

    /**
     * The default payment method from GlobalSettings always counts as cash. A card needs all four
     * tests to pass, so a card-like name alone is not enough: a method that allows returns is
     * other even when its name matches.
     */
    private PaymentMethodType getPaymentMethodType(Payment payment) {
        PaymentMethod paymentMethod = payment.getPaymentMethod();
        if (paymentMethod.equals(GlobalSettings.getInstance().getDefaultPaymentMethod())) {
            return PaymentMethodType.CASH;
        } else if (!paymentMethod.isReturnAllowed() && paymentMethod.isAvailableInPOS() && !paymentMethod.isPartyRecorded() && matchesCardNames(paymentMethod.getName())) {
            return PaymentMethodType.CARD;
        }
        return PaymentMethodType.OTHER;
    }

    private boolean matchesCardNames(String paymentMethodName) {
        // Matching ignores case and outer spaces. Most entries match anywhere in the name, but AE,
        // BA and the two full-name entries must equal the whole name, so AE on its own matches
        // while a longer name containing it does not.
        String capitalisedName = paymentMethodName.toUpperCase().trim();
        return capitalisedName.contains("KARTICA") ||
                capitalisedName.contains("KARTICE") ||
                capitalisedName.contains("EUROCARD") ||
                capitalisedName.contains("EURO CARD") ||
                capitalisedName.contains("VISA") ||
                capitalisedName.contains("MASTERCARD") ||
                capitalisedName.contains("MASTER CARD") ||
                capitalisedName.equals("AE") ||
                capitalisedName.equals("AMERICAN EXPRESS") ||
                capitalisedName.equals("AMERICANEXPRESS") ||
                capitalisedName.contains("DINERS") ||
                capitalisedName.contains("KARANTA") ||
                capitalisedName.equals("BA") ||
                capitalisedName.contains("MAESTRO") ||
                capitalisedName.contains("AKTIVA") ||
                capitalisedName.contains("ACTIVA");
    }

}
