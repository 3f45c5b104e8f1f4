/*
 * Records goods coming back from a lessee, and prints them as a lease-return document. The source
 * is the lessee's inventory, found through the order's delivery receiver party. The destination is
 * the superclass value unless it has been overridden in memory through setToInventory.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Basic;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.printabledocument.PrintableReturnLease;
import si.quasara.blagajna.party.data.common.Lessee;
import si.quasara.blagajna.sale.DocumentType;

@Entity
public class ReturnLeaseEvent extends InventoryTransferOrderEvent implements
		DocumentEvent, PrintableReturnLease {

	/**
	 * Transient, so the override is not stored and is lost after a reload, which leaves the
	 * superclass destination in effect.
	 */
	private transient Inventory toInventory;

	@Basic
	private String description;

	protected ReturnLeaseEvent() {
		super();
	}

	public ReturnLeaseEvent(Order order) {
		super(order);
	}

	@Override
	public Inventory getToInventory() {
		return toInventory == null ? super.getToInventory() : toInventory;
	}

	public void setToInventory(Inventory toInventory) {
		this.toInventory = toInventory;
	}

	@Override
	protected Inventory getFromInventory() {
		// Unlike the lease event, this calls getLesseeRole with no argument; a party with no
		// lessee role yields a null source.
		Lessee lessee = getOrder().getDeliveryReceiver(true).getParty()
				.getLesseeRole();
		return lessee == null ? null : lessee.getInventory();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getHumanReadableOrderEventType() {
		return I18n.i18n("ReturnLeaseEvent.Name", "Return Lease Event");
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.LEASE_RETURN;
	}
}
