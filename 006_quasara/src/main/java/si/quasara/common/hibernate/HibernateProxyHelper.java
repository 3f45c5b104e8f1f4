/*
 * Reads an entity's class or id without making Hibernate load a lazy proxy from the database.
 */
package si.quasara.common.hibernate;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

import si.quasara.common.data.Entity;

public class HibernateProxyHelper {

	public static Class getClassWithoutInitializingProxy(Object object) {
		return org.hibernate.proxy.HibernateProxyHelper.getClassWithoutInitializingProxy(object);
	}

	public static Long getIdWithoutInitializingProxy(Entity entity) {
		if (entity instanceof HibernateProxy) {
			HibernateProxy proxy = (HibernateProxy) entity;
			LazyInitializer li = proxy.getHibernateLazyInitializer();
			// The proxy's initializer already holds the identifier it was created with, so reading
			// it triggers no load; the cast assumes Long ids.
			return (Long) li.getIdentifier();
		}
		return entity.getId();
	}
}
