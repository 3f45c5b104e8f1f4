package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import java.util.List;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.util.ObjectUtils;

/**
 * Tells whether two lists of order lines hold the same lines, in the same order, comparing only
 * what the touch screen lets the user change: product, quantity, price, discount, comment and course.
 */
public class SimplifiedOrderLinesMatcher {

	public static boolean matches(List<OrderLine> orderLines, List<OrderLine> otherOrderLines) {
		if (orderLines.size() != otherOrderLines.size()) {
			return false;
		}
		for (int i = 0; i < orderLines.size(); i++) {
			if (!matches(orderLines.get(i), otherOrderLines.get(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean matches(OrderLine line, OrderLine otherLine) {
		return ObjectUtils.equalOrBothNull(line.getProductType(), otherLine.getProductType())
				&& ObjectUtils.equalOrBothNull(line.getQuantity(), otherLine.getQuantity())
				&& ObjectUtils.equalOrBothNull(line.getGrossUnitPrice(), otherLine.getGrossUnitPrice())
				&& ObjectUtils.equalOrBothNull(line.getDiscount(), otherLine.getDiscount())
				&& ObjectUtils.equalOrBothNull(line.getComment(), otherLine.getComment())
				&& line.getCourse() == otherLine.getCourse();
	}
}
