/*
 * Points calculator that scales the points of product lines priced in points by a :bonusCardFactor
 * parameter. getSelectHQL puts that parameter into its HQL, and registerHqlParameters binds it to
 * 0.5, so a query built from the HQL has to pass through registerHqlParameters before it runs.
 */
package si.quasara.blagajna.product.catalog.points.calculators;

import java.math.BigDecimal;

import org.hibernate.Query;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.points.PointsCalculator;

public class LassanaPointsCalculator extends PointsCalculator {

    // real points are half of calculated
    public static final BigDecimal POINTS_PRODUCT_FACTOR = new BigDecimal(0.5);

    /**
     * Hides the base MAX_DIGITS, so getMaxDigits returns 2 here instead of 4.
     */
    public static final int MAX_DIGITS = 2;


    /**
     * Products with a price in points: (netTotal * points * bonusCardFactor)
     * Other order lines: (netTotal * points)
     */
    @Override
    public String getSelectHQL(final String orderIdentifier, final String orderlineIdentifier, final String productTypeIdentifier) {
	// Example: a PRODUCT line with priceInPoints set, net total 10 and points 3 yields 10 * 3 *
	// 0.5 = 15. Any other line yields its other net total times its points.
	return 	new StringBuilder().append("(CASE WHEN (").
		append(productTypeIdentifier).append(".type = 'PRODUCT' AND ").
		append(orderlineIdentifier).append(".priceInPoints IS NOT NULL) THEN (").
		append(OrderLine.Hql.netTotal(orderlineIdentifier, false)).append(" * ").
		append(orderlineIdentifier).append(".points * :bonusCardFactor ").append(") ELSE (").
		append(OrderLine.Hql.netTotal(orderIdentifier, orderlineIdentifier, true, true)).append(" * ").
		append(orderlineIdentifier).append(".points) END)").
		toString();
    }

    @Override
    public void registerHqlParameters(Query query) {
	super.registerHqlParameters(query);

	query.setBigDecimal("bonusCardFactor", POINTS_PRODUCT_FACTOR);
    }

    @Override
    public int getMaxDigits() {
	return MAX_DIGITS;
    }

}
