/*
 * Common contract for printable documents: exposes the order, stored document and type, POS
 * printability, whether prices are optional, and reloading into a given Hibernate session.
 */
package si.quasara.blagajna.order.printabledocument;

import org.hibernate.Session;

import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.sale.DocumentType;

public interface PrintableDocument {
 
    public boolean isPrintableOnPos();
    public Order getOrder();
    public boolean arePricesOptional();
    public PrintableDocument loadInSession(Session session);
    public Document getDocument();
    public DocumentType getDocumentType();
}
