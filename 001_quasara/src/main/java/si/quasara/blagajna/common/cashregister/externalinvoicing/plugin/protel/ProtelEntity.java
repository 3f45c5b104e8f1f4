/*
 * Converts one XML text value by the declared class of the target field, matching boxed Integer,
 * Boolean, Date, Money and BigDecimal exactly. Any other field type, a primitive one included,
 * gets the original untrimmed string.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import si.quasara.blagajna.common.data.Money;

/**
 * Base of the objects read from Protel's XML: turns an element's text into the type of the field
 * it fills.
 */
public abstract class ProtelEntity {

	protected Object castValueToDesiredFieldType(Field field, String value) {
		Class<?> type = field.getType();
		try {
			if (type == Integer.class) {
				return Integer.valueOf(value.trim());
			} else if (type == Boolean.class) {
				// True for "1" or any casing of "true"; every other text, such as "0" or "yes",
				// gives false.
				return "1".equals(value.trim()) || Boolean.parseBoolean(value.trim());
			} else if (type == Date.class) {
				return ProtelPlugin.getDateFormat().parse(value.trim());
			} else if (type == Money.class) {
				return new Money(new BigDecimal(value.trim()));
			} else if (type == BigDecimal.class) {
				return new BigDecimal(value.trim());
			}
			return value;
		} catch (ParseException e) {
			throw new RuntimeException("Protel value " + value + " is not a date for " + field.getName(), e);
		}
	}
}
