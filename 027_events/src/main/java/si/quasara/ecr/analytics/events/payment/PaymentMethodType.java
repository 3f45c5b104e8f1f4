/*
 * Lists the kinds of payment method a payment record can carry.
 */
package si.quasara.ecr.analytics.events.payment;

public enum PaymentMethodType {
    CASH,
    CREDIT_CARD,
    WIRE_TRANSFER,
    VOUCHER,
    OTHER,
    ROOM_TRANSFER,
    EXTERNAL_PAYMENT_PROCESSOR,
    PREPAID_CARD,
    ELECTRONIC_PAYMENT,
    ELECTRONIC_CREDIT_CARD
}
