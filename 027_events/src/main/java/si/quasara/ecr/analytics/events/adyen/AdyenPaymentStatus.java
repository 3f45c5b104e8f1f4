package si.quasara.ecr.analytics.events.adyen;

/**
 * Payment results and refund results both use these values. They are written by name, so renaming
 * a constant breaks previously stored events.
 */
public enum AdyenPaymentStatus {

    // Success
    OK,

    // Errors

    // Integration communication errors
    TERMINAL_BUSY,
    TERMINAL_OFFLINE,
    TERMINAL_ID_MISS_MATCH,
    CANCEL,
    ABORTED,
    REFUSAL,

    // Payment management system (PMS) connection errors
    NOT_FOUND,
    IN_PROGRESS,
    BUSY,
    UNAVAILABLE_DEVICE,
    UNREACHABLE_HOST,
    UNAVAILABLE_SERVICE,
    WRONG_PIN,
    UNDEFINED,

    // ECR forcing it's own statuses
    SET_TO_UNKNOWN_PAYMENT_METHOD,
    SET_TO_CASH_PAYMENT_METHOD,
    SET_TO_CASH_PAYMENT_METHOD_VIA_PLATFORM

}
