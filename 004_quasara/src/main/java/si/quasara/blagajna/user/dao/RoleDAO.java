/*
 * Gives Hibernate access to Role entities with the name lookups of NamedAndDescribedEntityDAO;
 * getInstance builds a new DAO per Session.
 */
package si.quasara.blagajna.user.dao;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.user.data.Role;
import si.quasara.common.dao.NamedAndDescribedEntityDAO;

public class RoleDAO extends NamedAndDescribedEntityDAO<Role, Long> {

	private RoleDAO(Session session) {
		super(Role.class, session);
	}

	public static RoleDAO getInstance(Session session) {
		return new RoleDAO(session);
	}

	/**
	 * Like findByName, with the case of the name ignored.
	 */
	public List<Role> findByNameIgnoreCase(String name) {
		// The ignoreCase equality makes the match case-insensitive, so more than one role can come
		// back.
		return findByCriteria(Restrictions.eq("name", name).ignoreCase());
	}

}
