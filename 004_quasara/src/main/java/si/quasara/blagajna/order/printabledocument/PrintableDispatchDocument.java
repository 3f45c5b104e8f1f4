/*
 * Adds the dispatch document, its order lines and the document timestamp to the common
 * printable-document contract.
 */
package si.quasara.blagajna.order.printabledocument;

import java.util.Collection;
import java.util.Date;

import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;

public interface PrintableDispatchDocument extends PrintableDocument {

    public DispatchDocument getDispatchDocument();
    public Collection<OrderLine> getOrderLines();
    public Date getDocumentTimestamp();
}
