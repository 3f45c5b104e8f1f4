/*
 * Running total of quantities, one amount per metric, for report sums in which amounts in
 * different metrics can't be combined. add, subtract and negate each copy the map and return a new
 * object, leaving this one unchanged, and a null argument gives a plain copy. toString prints one
 * translated quantity per line.
 */
package si.quasara.blagajna.common.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;

/**
 * Quantities expressed in one or more metrics.
 */
public class MgQuantityJRVariable{
    /**
     * One amount per metric; a metric missing from the map counts as zero.
     */
    private Map<Metric, BigDecimal> metricToAmountMap = new HashMap<Metric, BigDecimal>();

    public MgQuantityJRVariable() {
    }

    public MgQuantityJRVariable(Quantity value) {
        metricToAmountMap.put(value.getMetric(), value.getAmount());
    }

    private MgQuantityJRVariable(Map<Metric, BigDecimal> metricToAmountMap) {
        this.metricToAmountMap = metricToAmountMap;
    }

    private static void add(Map<Metric, BigDecimal> metricToAmountMap, Metric metric, BigDecimal newAmount) {
        BigDecimal amount = metricToAmountMap.get(metric);
        // A metric not yet in the map takes the new amount as it is: {kg: 2} plus {kg: 3, pcs: 1}
        // gives {kg: 5, pcs: 1}.
        metricToAmountMap.put(metric, amount == null ? newAmount : amount.add(newAmount));
    }

    public MgQuantityJRVariable add(MgQuantityJRVariable newVariable) {
        Map<Metric, BigDecimal> metricToAmountMap = new HashMap<Metric, BigDecimal>(this.metricToAmountMap);
        if(newVariable != null) {
            for (Map.Entry<Metric, BigDecimal> entry : newVariable.metricToAmountMap.entrySet()) {
                add(metricToAmountMap, entry.getKey(), entry.getValue());
            }
        }
        return new MgQuantityJRVariable(metricToAmountMap);
    }

    private static void subtract(Map<Metric, BigDecimal> metricToAmountMap, Metric metric, BigDecimal newAmount) {
        BigDecimal amount = metricToAmountMap.get(metric);
        // A missing metric starts from zero, so its amount is negated: {kg: 2} minus {pcs: 1}
        // gives {kg: 2, pcs: -1}.
        metricToAmountMap.put(metric, amount == null ? newAmount.negate() : amount.subtract(newAmount));
    }
    
    // todo:? is there a generic way to do subtract and add? An interface with add and subtract?
    public MgQuantityJRVariable subtract(MgQuantityJRVariable newVariable) {
        Map<Metric, BigDecimal> metricToAmountMap = new HashMap<Metric, BigDecimal>(this.metricToAmountMap);
        if(newVariable != null) {
            for (Map.Entry<Metric, BigDecimal> entry : newVariable.metricToAmountMap.entrySet()) {
                subtract(metricToAmountMap, entry.getKey(), entry.getValue());
            }
        }
        return new MgQuantityJRVariable(metricToAmountMap);
    }

    public MgQuantityJRVariable negate() {
        Map<Metric, BigDecimal> metricToAmountMap = new HashMap<Metric, BigDecimal>(this.metricToAmountMap);
        // Values are changed through the copy's entrySet, so this object's own map stays
        // untouched.
        for (Map.Entry<Metric, BigDecimal> entry : metricToAmountMap.entrySet()) {
            entry.setValue(entry.getValue().negate());
        }
        return new MgQuantityJRVariable(metricToAmountMap);
    }

    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder();
        for (Map.Entry<Metric, BigDecimal> entry : metricToAmountMap.entrySet()) {
            sbuf.append("\n").append(I18n.i18n(new Quantity(entry.getValue(), entry.getKey()), "x"));
        }
        // Drops the newline added before the first entry, and an empty map prints as an empty
        // string. Line order follows HashMap iteration, which is unspecified.
        return sbuf.length() > 0 ? sbuf.substring(1) : "";
    }
}
