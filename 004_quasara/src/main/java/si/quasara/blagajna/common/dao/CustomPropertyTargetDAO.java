/*
 * Reads CustomPropertyTarget entities over a Hibernate session that the caller supplies, adding to
 * NamedEntityDAO a lookup of all targets that share one target type.
 */
package si.quasara.blagajna.common.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.CustomPropertyTarget;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.common.dao.NamedEntityDAO;

public class CustomPropertyTargetDAO extends NamedEntityDAO<CustomPropertyTarget, Long> {

	private CustomPropertyTargetDAO(Session session) {
		super(CustomPropertyTarget.class, session);
	}

	public static CustomPropertyTargetDAO getInstance(Session session) {
		return new CustomPropertyTargetDAO(session);
	}

	/**
	 * Returns every target whose type equals the argument, in no defined order because the query
	 * has no ORDER BY; a type with no targets yields an empty list.
	 */
	public List<CustomPropertyTarget> find(CustomPropertyTargetType targetType) {
		Query query = getSession().createQuery("FROM CustomPropertyTarget target WHERE target.type = :targetType");
		query.setParameter("targetType", targetType);
		return query.list();
	}
}
