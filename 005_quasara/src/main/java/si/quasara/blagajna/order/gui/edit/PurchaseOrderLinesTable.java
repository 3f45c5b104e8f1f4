/*
 * Table of purchase order lines that uses the shared order-line columns, built with the false
 * flag, and returns the lines that are checked.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.Set;

import si.quasara.blagajna.order.data.OrderLine;

public class PurchaseOrderLinesTable extends SelectableLinesSuperTable<OrderLine> {

	public PurchaseOrderLinesTable() {
		this(false);
	}

	public PurchaseOrderLinesTable(boolean showSelectionComboBoxes) {
		super(showSelectionComboBoxes);
		setTableColumnProviders(OrderLinesForm.getTableColumnProviders(false));
	}
	
	public Set<OrderLine> getCheckedOrderLines() {
		return getCheckedLines();
	}
	
}
