/*
 * Generic Hibernate data access for inventory transfers, reached through getInstance.
 */
package si.quasara.blagajna.inventory.dao;

import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.common.dao.GenericDAO;

public class InventoryTransferDAO extends GenericDAO<InventoryTransfer, Long> {

	private InventoryTransferDAO(Session session) {
		super(InventoryTransfer.class, session);
	}
	
	/**
	 * Returns a new DAO bound to the supplied session on every call.
	 */
	public static InventoryTransferDAO getInstance(Session session) {
		return new InventoryTransferDAO(session);
	}
}
