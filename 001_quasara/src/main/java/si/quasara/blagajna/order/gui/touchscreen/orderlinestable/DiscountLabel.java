package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import javax.swing.SwingConstants;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Shows the order discount above the total; hidden when the order has none.
 */
public class DiscountLabel extends MgLabel {

	public DiscountLabel() {
		setHorizontalAlignment(SwingConstants.RIGHT);
		setDiscount(null);
	}

	public void setDiscount(Discount discount) {
		if (discount == null || discount.isZero()) {
			setText("");
			setVisible(false);
		} else {
			setText(I18n.i18n("OrderLinesTable.OrderDiscount", "Order discount: {0}", I18n.i18n(discount)));
			setVisible(true);
		}
	}
}
