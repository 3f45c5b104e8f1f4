/*
 * Memoizes session.load results per id for the entity type given as the subclass's generic
 * argument; a null id returns null without touching the session.
 */
package si.quasara.common.hibernate;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.common.data.Entity;

public abstract class EntityCache<ENTITY extends Entity> {
	
	private final Class<ENTITY> clazz;
	private Map<Long,ENTITY> cache = new HashMap<Long,ENTITY>();
	private Session session;
	
	@SuppressWarnings("unchecked")
	public EntityCache(Session session) {
		this.session = session;
		// Works only when a direct subclass names a concrete type argument, as in extends
		// EntityCache<X>.
		this.clazz = (Class<ENTITY>)((ParameterizedType)
				getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	public ENTITY getEntity(Long entityId) {
		if (entityId == null)
			return null;
		if (!cache.containsKey(entityId))
			cache.put(entityId, (ENTITY)session.load(clazz, entityId));
		return cache.get(entityId);
	}

}
