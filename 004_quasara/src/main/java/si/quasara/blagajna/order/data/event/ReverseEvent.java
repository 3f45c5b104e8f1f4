/*
 * Records goods sent to a reverse recipient, and prints them as a reverse document. The source is
 * the superclass value unless overridden in memory through setFromInventory. The destination is
 * the recipient role's inventory, found through the order's delivery receiver party.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.printabledocument.PrintableReverse;
import si.quasara.blagajna.party.data.common.ReverseRecipient;
import si.quasara.blagajna.sale.DocumentType;

@Entity
public class ReverseEvent extends InventoryTransferOrderEvent implements
		DocumentEvent, PrintableReverse {

	/**
	 * Transient override of the source; it is not stored, so after a reload the superclass value
	 * applies again.
	 */
	private transient Inventory fromInventory;

	private String description;

	protected ReverseEvent() {
		super();
	}

	public ReverseEvent(Order order) {
		super(order);
	}

	@Override
	public Inventory getFromInventory() {
		return fromInventory == null ? super.getFromInventory() : fromInventory;
	}

	public void setFromInventory(Inventory fromInventory) {
		this.fromInventory = fromInventory;
	}

	@Override
	protected Inventory getToInventory() {
		// Walks order, delivery receiver, party and recipient role; a missing role gives a null
		// destination rather than an exception.
		ReverseRecipient reverseRecipient = getOrder().getDeliveryReceiver(true)
				.getParty().getReverseRecipientRole(true);
		return reverseRecipient == null ? null : reverseRecipient
				.getInventory();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getHumanReadableOrderEventType() {
		return I18n.i18n("ReverseEvent.Name", "Reverse Event");
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.REVERSE;
	}
}
