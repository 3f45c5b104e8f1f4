package si.quasara.blagajna.order.pointsplugin;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;

/**
 * Singleton class for keeping the state of order's gross totals, and points calculation.
 */
public class StaticPointsManager {

	private Map<Long, Money> initialGrossTotals = new HashMap<>();

	/**
	 * Created lazily on first call; every caller then shares the same map of initial totals.
	 */
	private static StaticPointsManager instance;

	public static StaticPointsManager getInstance() {
		if (instance == null) {
			instance = new StaticPointsManager();
		}
		return instance;
	}

	private StaticPointsManager() {
	}

	/**
	 * Stores the initial gross total of an already existing order.
	 * </br> Has no effect on a new order (ID=null)
	 *
	 * @param order, must be stored.
	 */
	public synchronized void setInitialGrossTotal(Order order) {
		if (order == null || order.getId() == null) {
			// return if this is a new order or order is not set.
			return;
		}
		initialGrossTotals.put(order.getId(), order.getGrossTotalWithBothDiscounts());
	}

	/**
	 * When calling <b>setInitialGrossTotal()</b> for an existing order,
	 * we got it's gross total with both discounts applied.
	 * <br>Now we should calculate the difference between that total, and the current result
	 * of <b>order.getGrossTotalWithBothDiscounts()</b>. The difference represents new received
	 * points.
	 *
	 * @param order changed order
	 * @return difference in order's totals, using only the integer part of the amounts.
	 */
	public synchronized int calculatePoints(Order order) {
		int points = order.getGrossTotalWithBothDiscounts().getAmount().intValue();
		Long key = order.getId();
		if (initialGrossTotals.containsKey(key)) {
			return points - initialGrossTotals.get(key).getAmount().intValue();
		}
		return points;
	}

}
