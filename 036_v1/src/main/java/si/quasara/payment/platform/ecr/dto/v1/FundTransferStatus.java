/*
 * States and outcomes a fund transfer can be reported with.
 */
package si.quasara.payment.platform.ecr.dto.v1;

public enum FundTransferStatus
{
    INITIATED,
    SENT,
    COMPLETED,
    ERROR,
    NOT_DELIVERED,
    EXTERNALY_INITIATED,
    ZERO_VALUE,
    INSUFICIENT_BALANCE,
    NOT_ALLOWED,
    SKIPPED
}
