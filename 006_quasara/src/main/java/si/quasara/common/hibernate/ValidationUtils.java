/*
 * Checks a new string against the column length declared on an entity field before it is stored,
 * and raises a localized business error if it is too long.
 */
package si.quasara.common.hibernate;

import java.lang.reflect.Field;

import javax.persistence.Column;

import si.quasara.common.BusinessException;
import si.quasara.common.i18n.I18n;

public class ValidationUtils {

	/**
	 * Searches the object's class and then each superclass, so fields declared privately in a
	 * parent are found too; returns null if no class declares the field.
	 */
	public static Field findField(Object object, String fieldName) {
		Class clazz = object.getClass();
		while (true) {
			try {
				return clazz.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// not declared here, continue with the superclass
			}
			clazz = clazz.getSuperclass();
			if (clazz == null) {
				return null;
			}
		}
	}

	public static void checkFieldLength(Object object, String fieldName, String newFieldValue, String errorMessage) {
		if (newFieldValue == null) {
			return;
		}
		Field field = findField(object, fieldName);
		if (field == null) {
			throw new RuntimeException("No field " + fieldName +" in " + object.getClass());
		}
		field.setAccessible(true);
		// With no @Column the limit is 255; for example, length 40 and a 41-character value throw,
		// with 40 formatted into the message.
		int maxFieldLength = field.getAnnotation(Column.class) == null ? 255 : field.getAnnotation(Column.class).length();
		if (newFieldValue.length() > maxFieldLength) {
			throw new BusinessException(I18n.format(errorMessage, maxFieldLength), object.getClass(), fieldName);
		}
	}

}
