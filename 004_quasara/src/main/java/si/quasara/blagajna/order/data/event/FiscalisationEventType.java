/*
 * Kinds of fiscalisation event; FiscalisationEvent stores them by constant name.
 */
package si.quasara.blagajna.order.data.event;

public enum FiscalisationEventType {
    REGULAR,
    PURCHASER_CHANGE,
    TECHNICAL_STORNATION
}
