/*
 * Hibernate queries over inventory revisions: the earliest revision of an inventory, all of its
 * revisions newest first, and the most recent revision entry before a given moment for one product
 * type and department.
 */
package si.quasara.blagajna.inventory.dao;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.dao.GenericDAO;

public class InventoryRevisionDAO extends GenericDAO<InventoryRevision, Long> {

	private InventoryRevisionDAO(Session session) {
		super(InventoryRevision.class, session);
	}
	
	public static InventoryRevisionDAO getInstance(Session session) {
		return new InventoryRevisionDAO(session);
	}

	/**
	 * Sorts ascending by timestamp and fetches at most one row, so it returns the earliest
	 * revision, or null when the inventory has none.
	 */
	public InventoryRevision findFirst(Inventory inventory) {
		Criteria criteria = createCriteria()
				.add(Expression.eq("inventory", inventory))
				.addOrder(Order.asc("timestamp"));
		criteria.setMaxResults(1);
		List list = criteria.list();
		if (list.isEmpty()) {
			return null;
		} else {
			return (InventoryRevision) list.get(0);
		}
	}
	
	/**
	 * Lists every revision of the inventory, newest timestamp first.
	 */
	public List<InventoryRevision> find(Inventory inventory) {
		Criteria criteria = createCriteria()
				.add(Expression.eq("inventory", inventory))
				.addOrder(Order.desc("timestamp"));
		return criteria.list();
	}
	
	/**
	 * Picks the entry from the latest revision strictly before the timestamp. With revisions at
	 * 10:00 and 12:00 and a 12:00 argument, it returns the 10:00 entry. With no earlier match,
	 * uniqueResult yields null.
	 */
	public InventoryRevisionEntry findPreviousInventoryRevisionEntry(Date timestamp, ProductType productType, Department department) {
		Query query = getSession().createQuery("FROM InventoryRevisionEntry ire " 
				+ "WHERE ire.inventoryRevision.timestamp < :timestamp AND ire.productType = :productType AND ire.department = :department "
				+ "ORDER BY ire.inventoryRevision.timestamp DESC")
				.setParameter("timestamp", timestamp)
				.setParameter("productType", productType)
				.setParameter("department", department)
				.setMaxResults(1);
		return (InventoryRevisionEntry)query.uniqueResult();
	}
}
