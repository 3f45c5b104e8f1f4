/*
 * Sets a description on card event summaries, grouped by order id, from the documents of those
 * orders. It runs a chunked IN query on the entity named by the subclass, joined to its order, and
 * writes the type name plus the document number into every summary of each returned order.
 */
package si.quasara.blagajna.card.plugin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.hibernate.InClauseChunkedLoader;

public abstract class DocumentDescriptionDecorator {
	
	private Session session;
	
	public DocumentDescriptionDecorator(Session session) {
		this.session = session;
	}

	public void decorate(Map<Long, List<CardEventSummary>> summariesByOrderId) {
		Iterator<Object[]> iterator = 
				new InClauseChunkedLoader<Object[]>(session).execute("SELECT o.id, doc.number FROM " + getDocumentEntityName() + " doc " +
			              			"JOIN doc.order o WHERE o.id IN (:ids)", "ids", summariesByOrderId.keySet()).iterator();
		while(iterator.hasNext()) {
			Object[] row = iterator.next();
			Long orderId = (Long) row[0];
			DocumentNumber documentNumber = (DocumentNumber) row[1];
			// Row ids come from the map's own keys. If an order has several documents, the last
			// row read wins.
			for (CardEventSummary cardEventSummary : summariesByOrderId.get(orderId)) {
				cardEventSummary.setDocumentDescription(getDocumentTypeName(cardEventSummary) + " " + documentNumber);
			}
			iterator.remove();
		}
	}

	abstract String getDocumentEntityName();

	abstract String getDocumentTypeName(CardEventSummary summary);
}
