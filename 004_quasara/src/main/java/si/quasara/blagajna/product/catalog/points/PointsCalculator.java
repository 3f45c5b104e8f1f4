package si.quasara.blagajna.product.catalog.points;

import java.math.BigDecimal;

import org.hibernate.Query;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;

/**
 * Class serves as base point calculator. Every points calculator should inherit this class,
 * and coresponding class has to exist in calculators package.
 *
 */
public abstract class PointsCalculator {

    /**
     * Default maximum number of digits for points.
     * Calculators expecting a different number of digits should override getMaxDigits().
     */
    public static final int MAX_DIGITS = 4;

    /**
     * Method is called to calculate points for future Order. Incorporates extra parameters like Order or OrderLine.
     * @param orderLinePoints initial point value
     * @param orderLine enclosing order line
     * @param order enclosing order
     * @return total points with inclusion of provided parameters.
     */
    public BigDecimal calculate(BigDecimal orderLinePoints, OrderLine orderLine, Order order) {
	// The base version returns the points unchanged and ignores orderLine and order.
	return orderLinePoints; // do nothing by default
    }

    /**
     * Returnes HQL that selects total discounted points of OrderLine.
     *
     * @param orderIdentifier name of order in HQL select
     * @param orderlineIdentifier name of orderLine in HQL select
     * @param productTypeIdentifier name of productType in HQL select
     * @return total discounted points of OrderLine as HQL string.
     */
    public abstract String getSelectHQL(String orderIdentifier, String orderlineIdentifier, String productTypeIdentifier);

    /**
     * Returns maximum number of digits, expected for points by this calculator.
     * Default imlementation returned MAX_DIGITS that is equal to 4.
     * Method is overriden for calculators that expect a different number of digits.
     *
     * @return MAX_DIGITS or the calculator's own limit
     */
    public int getMaxDigits() {
	// This returns the base constant. A subclass that declares its own MAX_DIGITS field must also
	// override this method, or the base value of 4 is still returned.
	return MAX_DIGITS;
    }

    /**
     * Register parameters, if HQL returned by method getSelectHQL specifies any of them (e.g. ":bonusCardFactor").
     * By default no parameters are registered.
     * Method should be overriden by calculators that register one ore more parameters in their HQL.
     *
     * @param query to which parameters are registered
     */
    public void registerHqlParameters(Query query) {
	// no parameters registered by default
    }
}
