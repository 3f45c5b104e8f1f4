/*
 * Finds custom property types reachable from targets through their groups, either for one target
 * or for all targets of a target type, building on CatalogEntityDAO.
 */
package si.quasara.blagajna.common.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.CustomPropertyTarget;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.CustomPropertyType;
import si.quasara.common.dao.CatalogEntityDAO;

public class CustomPropertyTypeDAO extends CatalogEntityDAO<CustomPropertyType, Long> {

	private CustomPropertyTypeDAO(Session session) {
		super(CustomPropertyType.class, session);
	}

	public static CustomPropertyTypeDAO getInstance(Session session) {
		return new CustomPropertyTypeDAO(session);
	}

	/**
	 * Walks from the target to its groups and then to their property types. DISTINCT lists a type
	 * only once even when several of the target's groups contain it.
	 */
	public List<CustomPropertyType> find(CustomPropertyTarget target) {
		Query query = getSession().createQuery("SELECT DISTINCT cpt FROM CustomPropertyTarget target JOIN target.groups g"
				+ " JOIN g.customPropertyTypes cpt WHERE target = :target");
		query.setParameter("target", target);
		return query.list();
	}

	/**
	 * Uses the same join as the single-target lookup but matches every target of the given type,
	 * so a type shared by many such targets still appears only once.
	 */
	public List<CustomPropertyType> find(CustomPropertyTargetType targetType) {
		Query query = getSession().createQuery("SELECT DISTINCT cpt FROM CustomPropertyTarget target JOIN target.groups g"
				+ " JOIN g.customPropertyTypes cpt WHERE target.type = :targetType");
		query.setParameter("targetType", targetType);
		return query.list();
	}
}
