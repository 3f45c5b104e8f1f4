package si.quasara.blagajna.order.gui.edit;

import java.util.Date;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.ReturnReverseEvent;

/**
 * Return of the goods of a reverse order.
 */
public class ReverseReturnForm extends InventoryTransferEventForm<ReturnReverseEvent> {

	public ReverseReturnForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
		super(salesOrderForm);
	}

	@Override
	protected ReturnReverseEvent issue(SalesOrder order, Date date, Inventory inventory) {
		return order.issueReverseReturn(date, inventory);
	}

	@Override
	protected String getDescription(ReturnReverseEvent event) {
		return event.getDescription();
	}

	@Override
	protected void setDescription(ReturnReverseEvent event, String description) {
		event.setDescription(description);
	}
}
