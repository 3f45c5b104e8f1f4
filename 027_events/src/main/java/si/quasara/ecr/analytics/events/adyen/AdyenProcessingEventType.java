/*
 * Values carried in the type field of AdyenProcessingData.
 */
package si.quasara.ecr.analytics.events.adyen;

public enum AdyenProcessingEventType {
    IP_LOOKUP_STARTED,
    DIAGNOSIS_ERROR,
    CHECK_TASK_STARTED,
    PAYMENT_CHECK_REQUEUED,
    STORE_ID_MISMATCH,
    TERMINAL_TIMEOUT,
    TERMINAL_API_EXCEPTION,
    CONNECTION_RESET
}
