/*
 * A points calculator that supplies an HQL CASE expression for the points on each order line.
 * Product lines priced in points use the line's net total times points times the bound factor; all
 * other lines use the other netTotal variant times points. It also binds that factor and reports a
 * limit of two digits.
 */
package si.quasara.blagajna.product.catalog.points.calculators;

import java.math.BigDecimal;

import org.hibernate.Query;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.points.PointsCalculator;

public class LassanaPointsCalculator extends PointsCalculator {

	public static final int MAX_DIGITS = 2;
	/**
	 * new BigDecimal(0.5) is exact, because 0.5 has an exact binary form.
	 */
	public static final BigDecimal POINTS_PRODUCT_FACTOR = new BigDecimal(0.5);

	@Override
	public String getSelectHQL(String order, String orderline, String productType) {
		return "(CASE WHEN (" + productType + ".type = 'PRODUCT' AND " + orderline + ".priceInPoints IS NOT NULL) THEN (" + OrderLine.Hql.netTotal(orderline, false) + " * "
				+ orderline + ".points * :bonusCardFactor ) ELSE (" + OrderLine.Hql.netTotal(order, orderline, true, true) + " * " + orderline + ".points) END)";
	}

	@Override
	public void registerHqlParameters(Query query) {
		// The parent's parameters are bound first; the name bonusCardFactor matches the
		// placeholder written by getSelectHQL.
		super.registerHqlParameters(query);
		query.setBigDecimal("bonusCardFactor", POINTS_PRODUCT_FACTOR);
	}

	@Override
	public int getMaxDigits() {
		return MAX_DIGITS;
	}
}
