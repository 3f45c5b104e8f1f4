/*
 * Exposes the inherited generic persistence operations for purchase orders, creating a fresh DAO
 * for the session passed to getInstance.
 */
package si.quasara.blagajna.order.dao;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.common.dao.GenericDAO;

public class PurchaseOrderDAO extends GenericDAO<PurchaseOrder, Long> {

	private PurchaseOrderDAO(Session session) {
		super(PurchaseOrder.class, session);
	}

	public static PurchaseOrderDAO getInstance(Session session) {
		return new PurchaseOrderDAO(session);
	}
}
