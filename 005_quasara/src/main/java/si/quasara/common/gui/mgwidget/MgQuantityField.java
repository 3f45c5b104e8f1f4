/*
 * A field that shows an amount with a unit and holds a Quantity: the amount becomes the value, and
 * the metric's code becomes the displayed unit. When boundPropertyTypeIsQuantity is true, which is
 * the default, binding reads and writes whole Quantity objects. Otherwise binding falls through to
 * the superclass. Modification is judged by comparing the current bound value with the given one.
 */
package si.quasara.common.gui.mgwidget;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.util.ObjectUtils;

public class MgQuantityField extends MgAmountAndUnitField {
	private Metric metric;
	private boolean boundPropertyTypeIsQuantity = true;


	public void setQuantity(Quantity quantity) {
		// A null quantity clears both the value and the metric.
		setValue(quantity == null ? null : quantity.getAmount());
		setMetric(quantity == null ? null : quantity.getMetric());
	}


	public Quantity getQuantity() {
		// A new Quantity is returned even when empty, with a null amount and a null metric.
		return new Quantity(getValue(), getMetric());
	}


	@Override
	public void reset() {
		super.reset();
		// Reset also clears the metric, and with it the unit.
		setMetric(null);
	}


	public void setMetric(Metric metric) {
		this.metric = metric;
		setUnit(metric == null ? null : metric.getCode());
	}


	public Metric getMetric() {
		return metric;
	}


	public boolean isBoundPropertyTypeIsQuantity() {
		return boundPropertyTypeIsQuantity;
	}


	public void setBoundPropertyTypeIsQuantity(
			boolean boundPropertyTypeIsQuantity) {
		this.boundPropertyTypeIsQuantity = boundPropertyTypeIsQuantity;
	}


	@Override
	public void setBoundPropertyValue(Object value) {
		if (boundPropertyTypeIsQuantity) {
			setQuantity((Quantity)value);
		} else {
			super.setBoundPropertyValue(value);
		}
	}


	@Override
	public Object getBoundPropertyValue() {
		if (boundPropertyTypeIsQuantity) {
			return getQuantity();
		} else {
			return super.getBoundPropertyValue();
		}
	}


	@Override
	public boolean isModified(Object value) {
		return ObjectUtils.isDifferent(getBoundPropertyValue(), value);
	}
}
