package si.quasara.payment.platform.ecr.dto.v1;

/**
 * Every constant has an owner. It is BENTRAL for the two fee types marked below and QUASARA for
 * all others.
 */
public enum FundTransferType
{
    PAYOUT,
    PAYOUT_FEE,
    TERMINAL_RENTAL,
    CORRECTION,
    ONLINE_SERVICE_FEE(PaymentPlatformOwner.BENTRAL),
    ONLINE_OTHER_FEE(PaymentPlatformOwner.BENTRAL),
    OTHER_FEE,
    OTHER;

    private final PaymentPlatformOwner owner;


    /**
     * This is the default for constants declared without an owner.
     */
    FundTransferType()
    {
        this(PaymentPlatformOwner.QUASARA);
    }


    FundTransferType(final PaymentPlatformOwner owner)
    {
        this.owner = owner;
    }


    public PaymentPlatformOwner getOwner()
    {
        return owner;
    }
}
