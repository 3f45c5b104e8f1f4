/*
 * Collects quantity amounts per metric so that report variables can be summed across different
 * units. The add, subtract and negate methods each copy the map, work on the copy and return a new
 * instance, leaving the receiver unchanged. The toString method prints one localized line per
 * metric.
 */
package si.quasara.blagajna.common.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;

/**
 * JasperReports variable wrapper for "quantity" values - unit - value pairs.
 * It supports summing operations and prints in a associative, not a positional format.
 * 
 */
public class MgQuantityJRVariable {

	/**
	 * Each metric appears at most once as a key, and its value is the running total for that
	 * metric.
	 */
	private Map<Metric, BigDecimal> metricToAmountMap = new HashMap<Metric, BigDecimal>();

	public MgQuantityJRVariable() {
		super();
	}

	/**
	 * The variable starts with one entry; a null value throws NullPointerException at
	 * value.getMetric().
	 */
	public MgQuantityJRVariable(Quantity value) {
		super();
		this.metricToAmountMap.put(value.getMetric(), value.getAmount());
	}

	/**
	 * The map is stored without copying, so every caller hands over a freshly built map that no
	 * other instance holds.
	 */
	private MgQuantityJRVariable(Map<Metric, BigDecimal> metricToAmountMap) {
		super();
		this.metricToAmountMap = metricToAmountMap;
	}

	/**
	 * A metric not yet present gets the new amount as is; otherwise the two amounts are summed,
	 * e.g. {kg: 2} plus kg 3 gives {kg: 5}, and plus pcs 1 adds {pcs: 1}.
	 */
	private static void add(Map<Metric, BigDecimal> metricToAmountMap, Metric metric, BigDecimal newAmount) {
		BigDecimal amount = metricToAmountMap.get(metric);
		metricToAmountMap.put(metric, amount == null ? newAmount : amount.add(newAmount));
	}

	/**
	 * A null argument yields a copy equal to this variable.
	 */
	public MgQuantityJRVariable add(MgQuantityJRVariable newVariable) {
		final Map<Metric, BigDecimal> metricToAmountMap = new HashMap<Metric, BigDecimal>(this.metricToAmountMap);
		if (newVariable != null) {
			for (final Entry<Metric, BigDecimal> en : newVariable.metricToAmountMap.entrySet()) {
				add(metricToAmountMap, en.getKey(), en.getValue());
			}
		}
		return new MgQuantityJRVariable(metricToAmountMap);
	}

	/**
	 * A metric missing on the left is stored negated, e.g. {} minus kg 3 gives {kg: -3}, keeping
	 * the result equal to left minus right.
	 */
	private static void subtract(Map<Metric, BigDecimal> metricToAmountMap, Metric metric, BigDecimal newAmount) {
		BigDecimal amount = metricToAmountMap.get(metric);
		metricToAmountMap.put(metric, amount == null ? newAmount.negate() : amount.subtract(newAmount));
	}

	public MgQuantityJRVariable subtract(MgQuantityJRVariable newVariable) {
		final Map<Metric, BigDecimal> metricToAmountMap = new HashMap<Metric, BigDecimal>(this.metricToAmountMap);
		if (newVariable != null) {
			for (final Entry<Metric, BigDecimal> en : newVariable.metricToAmountMap.entrySet()) {
				subtract(metricToAmountMap, en.getKey(), en.getValue());
			}
		}
		return new MgQuantityJRVariable(metricToAmountMap);
	}

	public MgQuantityJRVariable negate() {
		// Setting values on the copy's entries changes only the copy, because the HashMap copy
		// constructor creates its own entries.
		final Map<Metric, BigDecimal> negatedMap = new HashMap<Metric, BigDecimal>(metricToAmountMap);
		for (final Entry<Metric, BigDecimal> en : negatedMap.entrySet()) {
			en.setValue(en.getValue().negate());
		}
		return new MgQuantityJRVariable(negatedMap);
	}

	@Override
	public String toString() {
		final StringBuilder sbuf = new StringBuilder();
		for (final Entry<Metric, BigDecimal> en : metricToAmountMap.entrySet()) {
			// Lines are joined with newlines in HashMap iteration order, so metric order in the
			// output is not fixed; each line gets a leading "\n" that the substring below strips
			// from the first.
			sbuf.append("\n").append(I18n.i18n(new Quantity(en.getValue(), en.getKey()), getSeparator(en.getKey())));
		}
		// An empty map prints as an empty string.
		return sbuf.length() > 0 ? sbuf.substring(1) : "";
	}

	private String getSeparator(Metric metric) {
		return metric.isX() ? "" : "x";
	}
}
