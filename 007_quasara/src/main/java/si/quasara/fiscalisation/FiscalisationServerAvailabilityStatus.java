/*
 * Possible results of a fiscalisation server availability check; the base manager's default
 * returns AVAILABLE.
 */
package si.quasara.fiscalisation;

public enum FiscalisationServerAvailabilityStatus {
    AVAILABLE,
    NOT_AVAILABLE,
    TLS_ERROR,
}
