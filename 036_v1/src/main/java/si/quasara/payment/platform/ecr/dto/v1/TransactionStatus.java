/*
 * Lifecycle states a transaction can report through TransactionData.
 */
package si.quasara.payment.platform.ecr.dto.v1;

public enum TransactionStatus
{
    AUTHORISED,
    REFUSED,
    CANCELLED,
    REFUNDED,
    SETTLED,
    REFUND_APPROVED
}
