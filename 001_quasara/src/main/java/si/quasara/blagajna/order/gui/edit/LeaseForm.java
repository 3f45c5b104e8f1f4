/*
 * Issues and edits the lease event that hands an order's goods out, plugging the order's
 * issueLease and the event's description into the shared transfer form.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.Date;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.LeaseEvent;

/**
 * Handing out the goods of a lease order.
 */
public class LeaseForm extends InventoryTransferEventForm<LeaseEvent> {

	public LeaseForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
		super(salesOrderForm);
	}

	@Override
	protected LeaseEvent issue(SalesOrder order, Date date, Inventory inventory) {
		// The base form passes the order, the entered date and the order form's default inventory.
		return order.issueLease(date, inventory);
	}

	@Override
	protected String getDescription(LeaseEvent event) {
		return event.getDescription();
	}

	@Override
	protected void setDescription(LeaseEvent event, String description) {
		event.setDescription(description);
	}
}
