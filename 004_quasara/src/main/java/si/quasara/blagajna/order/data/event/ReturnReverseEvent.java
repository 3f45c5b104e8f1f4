/*
 * Records goods returned from a reverse recipient, and prints them as a reverse-return document.
 * The source is the inventory of the recipient role on the order's delivery receiver party. The
 * destination comes from the superclass unless it has been overridden in memory through
 * setToInventory.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Basic;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.printabledocument.PrintableReturnReverse;
import si.quasara.blagajna.party.data.common.ReverseRecipient;
import si.quasara.blagajna.sale.DocumentType;

@Entity
public class ReturnReverseEvent extends InventoryTransferOrderEvent implements
		DocumentEvent, PrintableReturnReverse {

	/**
	 * Transient override of the destination; it is not stored, so after a reload the superclass
	 * value applies again.
	 */
	private transient Inventory toInventory;

	@Basic
	private String description;

	protected ReturnReverseEvent() {
		super();
	}

	public ReturnReverseEvent(Order order) {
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
		// Calls getReverseRecipientRole with no argument, unlike ReverseEvent; when the role is
		// absent the source inventory is null.
		ReverseRecipient reverseRecipient = getOrder().getDeliveryReceiver(true)
				.getParty().getReverseRecipientRole();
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
		return I18n.i18n("ReturnReverseEvent.Name", "Return Reverse Event");
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.REVERSE_RETURN;
	}
}
