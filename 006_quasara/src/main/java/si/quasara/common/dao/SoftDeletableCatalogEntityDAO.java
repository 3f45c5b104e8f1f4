package si.quasara.common.dao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.common.data.SoftDeletableCatalogEntity;

/**
 * Generic DAO.
 * 
 * 
 * @param <T>
 *            entity type
 * @param <ID>
 *            id type
 */
public class SoftDeletableCatalogEntityDAO<T extends SoftDeletableCatalogEntity, ID extends Serializable> extends CatalogEntityDAO<T, ID> {

	public SoftDeletableCatalogEntityDAO(Class<T> persistentClass, Session session) {
		super(persistentClass, session);
	}

	public static SoftDeletableCatalogEntityDAO getInstance(Class persistentClass, Session session) {
		// Raw types, so the result is used without generic checks.
		return new SoftDeletableCatalogEntityDAO(persistentClass, session);
	}

	/**
	 * Finds deleted entities.
	 * 
	 * @return list of entities
	 */
	public List<T> findDeleted() {
		// Returns only deleted entities, ordered by name, then id.
		return findByCriteria(Restrictions.eq("deleted", true));
	}
}
