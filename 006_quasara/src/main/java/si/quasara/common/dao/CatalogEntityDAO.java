package si.quasara.common.dao;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import si.quasara.common.data.CatalogEntity;
import si.quasara.common.data.SoftDeletable;

/**
 * Generic DAO.
 * 
 * 
 * @param <T>
 *            entity type
 * @param <ID>
 *            id type
 */
public class CatalogEntityDAO<T extends CatalogEntity, ID extends Serializable> extends NamedEntityDAO<T, ID> {

	public CatalogEntityDAO(Class<T> persistentClass, Session session) {
		super(persistentClass, session);
	}

	public static CatalogEntityDAO getInstance(Class persistentClass, Session session) {
		return new CatalogEntityDAO(persistentClass, session);
	}

	/**
	 * Finds entity by the code.
	 * 
	 * @param code
	 *            code
	 * @return entity
	 */
	public T findByCode(String code) {
		// Several entities can share a code. The first in name, then id order is returned, and
		// deleted entities are included.
		List<T> list = findByCriteria(Restrictions.eq("code", code));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Counts entities with specified code.
	 * 
	 * @param code
	 *            code
	 * @param id
	 *            id of the entity to exclude, may be null
	 * @return number of entities
	 */
	public int countByCode(String code, Long id) {
		List<Criterion> list = new LinkedList<Criterion>();
		list.add(Restrictions.eq("code", code));

		// Only for soft-deletable classes: deleted rows are left out, so they do not hold a code.
		if (SoftDeletable.class.isAssignableFrom(getPersistentClass())) {
			list.add(Restrictions.eq("deleted", false));
		}

		if (id != null) {
			// Leaving out the entity's own id lets it be saved again with its unchanged code.
			list.add(Restrictions.not(Restrictions.eq("id", id)));
		}

		return countByCriteria(list.toArray(new Criterion[list.size()]));
	}

	/**
	 * Checks if code is already taken.
	 * 
	 * @param code
	 *            code
	 * @param id
	 *            id
	 * @return <code>true</code> if code is taken, <code>false</code> otherwise
	 */
	public boolean isCodeTaken(String code, Long id) {
		return countByCode(code, id) != 0;
	}

}
