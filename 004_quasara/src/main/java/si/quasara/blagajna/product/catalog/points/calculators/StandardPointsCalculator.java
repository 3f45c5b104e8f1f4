package si.quasara.blagajna.product.catalog.points.calculators;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.points.PointsCalculator;

/**
 * Simple points calculator multiplies order line points with its quantity, order line discount and order discount.
 *
 */
public class StandardPointsCalculator extends PointsCalculator {


    @Override
    public String getSelectHQL(final String orderIdentifier, final String orderlineIdentifier, final String productTypeIdentifier) {
	// The fragments are multiplied in sequence: line points, quantity, line discount and order
	// discount. Each helper's HQL must be a single multiplicative term.
	return new StringBuilder().append(orderlineIdentifier).append(".points * ").
		append(OrderLine.Hql.quantityAmount(orderlineIdentifier)).append("* ").
		append(OrderLine.Hql.orderLineDiscount(orderlineIdentifier)).append("* ").
		append(Order.Hql.orderDiscount(orderIdentifier)).
		toString();
    }

}
