/*
 * Marker for document events on the purchase side; it declares nothing beyond DocumentEvent.
 */
package si.quasara.blagajna.order.data.event;

public interface PurchaseDocumentEvent extends DocumentEvent {
}
