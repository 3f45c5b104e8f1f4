/*
 * A quantity input that combines the inherited amount and unit field with a Metric, and shows the
 * metric's code as the unit. Setting a Quantity splits it into amount and metric, and getQuantity
 * joins them again. The bound property is exchanged either as a Quantity or, when switched off, in
 * the parent's own form.
 */
package si.quasara.common.gui.mgwidget;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.util.ObjectUtils;

public class MgQuantityField extends MgAmountAndUnitField {

    private Metric metric;

    private boolean boundPropertyTypeIsQuantity = true;

    public void setQuantity(final Quantity quantity) {
        setValue(quantity == null ? null : quantity.getAmount());
        setMetric(quantity == null ? null : quantity.getMetric());
    }

    public Quantity getQuantity() {
        if (getValue() != null && getMetric() != null) {
            // A Quantity is built only when both an amount and a metric are present. Otherwise the
            // result is null, for example when an amount is typed but no metric has been chosen.
            return new Quantity(getValue(), getMetric());
        }
        return null;
    }

    @Override
    public void reset() {
        super.reset();
        // The metric is cleared after the parent's reset, so the unit text also goes back to null
        // through setMetric.
        setMetric(null);
    }

    public void setMetric(final Metric metric) {
        this.metric = metric;
        setUnit(metric == null ? null : metric.getCode());
    }

    public Metric getMetric() {
        return metric;
    }

    public boolean isBoundPropertyTypeIsQuantity() {
        return boundPropertyTypeIsQuantity;
    }

    /**
     * By default bound property is considered to be of type Quantity,
     * unless explicitly set to false.
     */
    public void setBoundPropertyTypeIsQuantity(final boolean boundPropertyTypeIsQuantity) {
        this.boundPropertyTypeIsQuantity = boundPropertyTypeIsQuantity;
    }

    @Override
    public void setBoundPropertyValue(final Object value) {
        if (boundPropertyTypeIsQuantity) {
            setQuantity((Quantity) value);
        } else {
            super.setBoundPropertyValue(value);
        }
    }

    @Override
    public Object getBoundPropertyValue() {
        if (boundPropertyTypeIsQuantity) {
            return getQuantity();
        }
        return super.getBoundPropertyValue();
    }

    @Override
    public boolean isModified(Object value) {
        // In Quantity mode, this compares the Quantity built by getQuantity against the given
        // value.
        return ObjectUtils.isDifferent(getBoundPropertyValue(), value);
    }
}
