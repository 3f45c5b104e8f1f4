/*
 * Issues and edits the event that takes a lease order's goods back, plugging the order's
 * issueLeaseReturn and the event's description into the shared transfer form.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.Date;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.ReturnLeaseEvent;

/**
 * Return of the goods of a lease order.
 */
public class LeaseReturnForm extends InventoryTransferEventForm<ReturnLeaseEvent> {

	public LeaseReturnForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
		super(salesOrderForm);
	}

	@Override
	protected ReturnLeaseEvent issue(SalesOrder order, Date date, Inventory inventory) {
		// Called only for a new event; an existing return keeps its inventory.
		return order.issueLeaseReturn(date, inventory);
	}

	@Override
	protected String getDescription(ReturnLeaseEvent event) {
		return event.getDescription();
	}

	@Override
	protected void setDescription(ReturnLeaseEvent event, String description) {
		event.setDescription(description);
	}
}
