/*
 * Runtime-retained annotation holding one required string for a class, field or method; subclasses
 * inherit a class-level value.
 */
package si.quasara.common.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({
        ElementType.TYPE,
        ElementType.FIELD,
        ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface I18nName {
	String value();
}
