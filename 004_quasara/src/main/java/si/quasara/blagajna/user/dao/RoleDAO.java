package si.quasara.blagajna.user.dao;

import org.hibernate.Session;

import si.quasara.blagajna.user.data.Role;
import si.quasara.common.dao.NamedAndDescribedEntityDAO;

public class RoleDAO extends NamedAndDescribedEntityDAO<Role, Long> {

	private RoleDAO(Session session) {
		super(Role.class, session);
	}

	/**
	 * Every call returns a new DAO bound to the given session.
	 */
	public static RoleDAO getInstance(Session session) {
		return new RoleDAO(session);
	}

}
