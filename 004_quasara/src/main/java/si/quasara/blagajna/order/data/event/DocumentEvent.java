/*
 * Lets an order event expose the document it produced and that document's type.
 */
package si.quasara.blagajna.order.data.event;

import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.sale.DocumentType;

public interface DocumentEvent {

    Document getDocument();

    DocumentType getDocumentType();
}
