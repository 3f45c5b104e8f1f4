/*
 * Classifies plugin payment codes as normal, in progress or of unclear outcome.
 */
package si.quasara.blagajna.order;

public enum PaymentPluginMethodType {
    NORMAL, TRANSITIONAL, STATUS_UNKNOWN
}
