/*
 * Gives access to CatalogShortcut rows through a Hibernate session, adding a lookup of the
 * shortcuts that point to a given catalog entity.
 */
package si.quasara.blagajna.product.selector.dao;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.CatalogEntity;

public class CatalogShortcutDAO extends GenericDAO<CatalogShortcut, Long> {

	/**
	 * Private so instances come only from getInstance, each bound to the session it is given.
	 */
	private CatalogShortcutDAO(Session session) {
		super(CatalogShortcut.class, session);
	}
	
	/**
	 * Returns a new DAO on every call; nothing is cached or shared between sessions.
	 */
	public static CatalogShortcutDAO getInstance(Session session) {
		return new CatalogShortcutDAO(session);
	}
	
	public List<CatalogShortcut> find(CatalogEntity catalogEntry) {
		// Builds an equality criterion on the catalogEntry property, so only shortcuts referencing
		// exactly this entity are returned.
		return findByCriteria(Restrictions.eq("catalogEntry", catalogEntry));
	}

}
