/*
 * Callback that receives an entity's property state, names and Hibernate types when it is saved.
 */
package si.quasara.common.data;

import java.io.Serializable;

import org.hibernate.type.Type;

public interface MgOnSaveInterceptorListener {
    boolean onSave(Serializable entity, Object[] state, String[] propertyNames, Type[] types);
}
