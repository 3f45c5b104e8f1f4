package si.quasara.blagajna.order.gui.edit;

import java.util.Date;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.ReverseEvent;

/**
 * Handing out the goods of a reverse order.
 */
public class ReverseForm extends InventoryTransferEventForm<ReverseEvent> {

	public ReverseForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
		super(salesOrderForm);
	}

	@Override
	protected ReverseEvent issue(SalesOrder order, Date date, Inventory inventory) {
		return order.issueReverse(date, inventory);
	}

	@Override
	protected String getDescription(ReverseEvent event) {
		return event.getDescription();
	}

	@Override
	protected void setDescription(ReverseEvent event, String description) {
		event.setDescription(description);
	}
}
