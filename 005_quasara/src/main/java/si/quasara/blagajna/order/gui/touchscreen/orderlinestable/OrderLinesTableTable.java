/*
 * Sets up a single-selection, non-focusable list of order lines, four rows tall, whose cells are
 * drawn by an OrderLineRenderer tied to the given table.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import javax.swing.ListSelectionModel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.gui.mgwidget.MgList;

public class OrderLinesTableTable extends MgList<OrderLine> {

	public OrderLinesTableTable(OrderLinesTable orderLinesTable) {
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		OrderLineRenderer lineRenderer = new OrderLineRenderer(orderLinesTable);
		setCellRenderer(lineRenderer);
		setToolTipText(I18n.i18n("OrderLinesTable.ToolTipText", "Show a list of lines of the selected order or document."));
		setVisibleRowCount(4);
		setFocusable(false);
	}
	
	/**
	 * Ignoring every call keeps the cell height unfixed, so Swing sizes each row from the
	 * renderer's preferred size.
	 */
	@Override
	public void setFixedCellHeight(int height) {
		// height is computed in OrderLineRenderer
	}
}
