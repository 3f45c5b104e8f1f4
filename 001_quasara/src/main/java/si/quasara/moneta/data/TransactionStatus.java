package si.quasara.moneta.data;

/**
 * State of a Valú transaction as the service reports it.
 */
public enum TransactionStatus {
    CREATED(false),
    IN_PROGRESS(false),
    WAITING_FOR_APPROVAL(false),
    CONFIRMED(false),
    LOYALTY_ON(false),
    FINISHED(true),
    CANCELLED(true),
    EXPIRED(true),
    EXPIRED_FAILED(true),
    FAILED(true),
    PROBLEMATIC(true),
    REVERSED(true),
    INVALID_STATE(true);

    private final boolean isFinal;

    TransactionStatus(boolean isFinal) {
        this.isFinal = isFinal;
    }

    /**
     * True when the status will not change any more, so polling can stop.
     */
    public boolean isFinal() {
        return isFinal;
    }
}
