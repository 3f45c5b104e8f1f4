/*
 * Generic Hibernate data access for inventory transfer lines, obtained through getInstance.
 */
package si.quasara.blagajna.inventory.dao;

import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.common.dao.GenericDAO;

public class InventoryTransferLineDAO extends GenericDAO<InventoryTransferLine, Long> {

	private InventoryTransferLineDAO(Session session) {
		super(InventoryTransferLine.class, session);
	}
	
	/**
	 * The constructor is private, so this factory creates a fresh instance per session on each
	 * call.
	 */
	public static InventoryTransferLineDAO getInstance(Session session) {
		return new InventoryTransferLineDAO(session);
	}

}
