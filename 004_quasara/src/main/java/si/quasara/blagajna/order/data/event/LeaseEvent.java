/*
 * Records a lease of goods as an order event that moves inventory from a source to the lessee's
 * inventory, and prints it as a lease document. The source can be overridden in memory through
 * setFromInventory, or else the superclass value is used. The destination is always looked up
 * through the order's delivery receiver party.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.printabledocument.PrintableLease;
import si.quasara.blagajna.party.data.common.Lessee;
import si.quasara.blagajna.sale.DocumentType;

@Entity
public class LeaseEvent extends InventoryTransferOrderEvent implements
		DocumentEvent, PrintableLease {

	/**
	 * Transient, so the override is not stored and is gone once the event is reloaded;
	 * getFromInventory then falls back to the superclass.
	 */
	private transient Inventory fromInventory;

	private String description;

	protected LeaseEvent() {
		super();
	}

	public LeaseEvent(Order order) {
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
		// Walks order, delivery receiver, party and lessee role in turn; a party without a lessee
		// role yields a null destination instead of an exception.
		Lessee lessee = getOrder().getDeliveryReceiver(true).getParty()
				.getLesseeRole(true);
		return lessee == null ? null : lessee.getInventory();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHumanReadableOrderEventType() {
		return I18n.i18n("LeaseEvent.Name", "Lease Event");
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.LEASE;
	}
}
