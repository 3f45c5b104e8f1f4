/*
 * Records goods received against an order as an inventory-changing event tied to a receipt
 * document, which it also returns as its printable document. The order lines it covers live in the
 * inherited order-line set. The gross and net totals add up each line's total with both discounts
 * applied. setOrderLines brings that set into line with a new collection in place instead of
 * swapping in a new set.
 */
package si.quasara.blagajna.order.data.event;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Index;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.Sum;

@Entity
public class ReceiptEvent extends InventoryChangingEvent implements
		PurchaseDocumentEvent {

	/**
	 * Saving, updating or refreshing the event cascades to the receipt document, but no delete
	 * cascade is listed, so removing the event leaves the document in place. The partial unique
	 * index in OrderEvent allows one receipt event per document.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade({ CascadeType.PERSIST, CascadeType.SAVE_UPDATE,
			CascadeType.REFRESH, CascadeType.EVICT })
	@Index(name = "receipt_events_document_id_idx")
	private ReceiptDocument receiptDocument;

	protected ReceiptEvent() {
		super();
	}

	public ReceiptEvent(Order order, User user, Workstation workstation) {
		super(order, user, workstation);
	}

	@Override
	public String getHumanReadableOrderEventType() {
		return I18n.i18n("ReceiptEvent.Name", "Receipt Event");
	}

	public ReceiptDocument getReceiptDocument() {
		return receiptDocument;
	}

	public void setReceiptDocument(ReceiptDocument receiptDocument) {
		this.receiptDocument = receiptDocument;
	}

	public Money getGrossTotal() {
		return getTotal(true);
	}

	public Money getNetTotal() {
		return getTotal(false);
	}

	/**
	 * With no lines, zero Money is returned at once. Otherwise each line adds its discounted
	 * total; for example, lines of 10.00 and 5.50 give 15.50.
	 */
	private Money getTotal(boolean gross) {
		if (getOrderLines().isEmpty()) {
			return new Money(BigDecimal.ZERO);
		} else {
			Sum<Money> total = new Sum<Money>();
			for (OrderLine orderLine : getOrderLines()) {
				total.add(gross ? orderLine.getGrossTotalWithBothDiscounts()
						: orderLine.getNetTotalWithBothDiscounts());
			}
			return total.getValue();
		}
	}

	@Override
	public Document getDocument() {
		return getReceiptDocument();
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.RECEIPT_DOCUMENT;
	}

	/**
	 * Adds to the current lines and never removes any; use setOrderLines to replace the set.
	 */
	public void addOrderLines(Set<OrderLine> orderLinesToReceive) {
		getOrderLines().addAll(orderLinesToReceive);
	}

	public void setOrderLines(Collection<OrderLine> orderLines) {
		Set<OrderLine> retainedOrderLines = new HashSet<OrderLine>();

		// Updates the existing collection in place: removes lines that are no
		// longer present and adds only the new ones.
		for (Iterator<OrderLine> iterator = getOrderLines().iterator(); iterator
				.hasNext();) {
			OrderLine orderLine = iterator.next();
			// Worked case: the current lines {A, B} and the argument [B, C] remove A and retain B
			// here, then add C below, which leaves {B, C}.
			if (orderLines.contains(orderLine)) {
				retainedOrderLines.add(orderLine);
			} else {
				iterator.remove();
			}
		}

		// Passing null fails here with a NullPointerException at the latest, after any removals
		// made above.
		for (OrderLine orderLine : orderLines) {
			if (!retainedOrderLines.contains(orderLine)) {
				getOrderLines().add(orderLine);
			}
		}
	}
}
