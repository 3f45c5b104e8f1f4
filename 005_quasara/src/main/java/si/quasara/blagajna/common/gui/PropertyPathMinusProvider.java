package si.quasara.blagajna.common.gui;

import java.math.BigDecimal;

import si.quasara.common.util.ReflectionUtils;

/**
 * Computes minuend minus subtrahend from two property paths read from the same object.
 */
public class PropertyPathMinusProvider {
	
	private String minuend;
	private String subtrahend;
	
	public PropertyPathMinusProvider(String minuend, String subtrahend) {
		this.minuend = minuend;
		this.subtrahend = subtrahend;
	}
	
	public Number getResult(Object o) {
		Object minuendObject = ReflectionUtils.getValueFromPropertyPath(minuend, o);
		BigDecimal minuend = getBigDecimalAndHandleNulls(minuendObject);
		Object subtrahendObject = ReflectionUtils.getValueFromPropertyPath(subtrahend, o);
		BigDecimal subtrahend = getBigDecimalAndHandleNulls(subtrahendObject);
		return minuend.subtract(subtrahend);
	}
	
	/**
	 * Null counts as zero. A BigDecimal is used as is. Any other value must be a Number and passes
	 * through double, e.g. 0.1 becomes 0.1000000000000000055511151231257827...
	 */
	private BigDecimal getBigDecimalAndHandleNulls(Object object) {
		if (object == null)
			return new BigDecimal(0);
		if (object instanceof BigDecimal)
			return (BigDecimal) object;
		return new BigDecimal(((Number) object).doubleValue());
	}
}
