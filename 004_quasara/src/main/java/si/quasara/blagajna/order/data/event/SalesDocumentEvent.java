/*
 * Marker for document events on the sales side; it declares nothing beyond DocumentEvent.
 */
package si.quasara.blagajna.order.data.event;

public interface SalesDocumentEvent extends DocumentEvent {
}
