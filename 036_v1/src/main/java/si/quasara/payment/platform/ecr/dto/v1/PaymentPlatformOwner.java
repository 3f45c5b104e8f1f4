/*
 * Owner values. FundTransferType defaults to QUASARA.
 */
package si.quasara.payment.platform.ecr.dto.v1;

public enum PaymentPlatformOwner
{
    QUASARA,
    BENTRAL
}
