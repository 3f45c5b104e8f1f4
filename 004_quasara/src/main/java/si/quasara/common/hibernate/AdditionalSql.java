package si.quasara.common.hibernate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Anotacija, ki doda nadaljne SQL stavke na ustvarjanje uporabniskega tipa.
 * Uporabna lahko je za dodajanje triggerjev in pogledov.
 */
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AdditionalSql {
		
	// Runtime retention is needed so the statements can be read by reflection from a type or
	// field.
	String[] value();
	
}
