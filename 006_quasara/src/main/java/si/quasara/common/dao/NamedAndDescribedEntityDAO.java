package si.quasara.common.dao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.common.data.NamedAndDescribedEntity;

/**
 * Generic DAO.
 * 
 * 
 * @param <T>
 *            entity type
 * @param <ID>
 *            id type
 */
public class NamedAndDescribedEntityDAO<T extends NamedAndDescribedEntity, ID extends Serializable> extends NamedEntityDAO<T, ID> {
	/**
	 * Public, unlike the protected constructor it calls.
	 */
	public NamedAndDescribedEntityDAO(Class<T> persistentClass, Session session) {
		super(persistentClass, session);
	}

	/**
	 * Finds entities by the name.
	 * 
	 * @param name
	 *            name
	 * @return list of same name entities
	 */
	@Override
	public List<T> findByName(String name) {
		// Exact equality on name. May return several entities, ordered by name, then id.
		return findByCriteria(Restrictions.eq("name", name));
	}

}
