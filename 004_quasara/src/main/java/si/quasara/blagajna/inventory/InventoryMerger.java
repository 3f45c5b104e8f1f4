/*
 * Merges one inventory into another inside a single transaction. Each listed entity field is
 * repointed from the source inventory to the target by a bulk HQL update. The source is then
 * deleted and inventory values are recalculated. Callers construct the merger with both
 * inventories and call merge(), which owns the session.
 */
package si.quasara.blagajna.inventory;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class InventoryMerger {
	public static final Logger LOG = Logger.getLogger(InventoryMerger.class);
	
	/**
	 * Entity and property pairs substituted into the update HQL; InventoryTransfer appears twice
	 * because both its from and to fields can hold an inventory.
	 */
	private final static List<ClassAndField> FIELDS_REFERENCING_INVENTORY = Arrays.asList(
			new ClassAndField("Workstation", "defaultInventory"),
			new ClassAndField("Department", "inventory"),
			new ClassAndField("OrderPreparationPoint", "inventory"),
			new ClassAndField("InventoryPartyRole", "inventory"),
			new ClassAndField("InventoryRevision", "inventory"),
			new ClassAndField("InventoryTransfer", "from"),
			new ClassAndField("InventoryTransfer", "to"),
			new ClassAndField("MealPlan", "inventory"),
			new ClassAndField("OrderLine", "inventory"),
			new ClassAndField("WorkOrder", "outputInventory"),
			new ClassAndField("WorkOrderLine", "inventory")
			);
	
	private Inventory fromInventory;
	private Inventory toInventory;
	
	public InventoryMerger(Inventory fromInventory, Inventory toInventory) {
		super();
		this.fromInventory = fromInventory;
		this.toInventory = toInventory;
	}

	/**
	 * Opens its own session and transaction. A HibernateException is rolled back and rethrown, and
	 * the session is closed on every path.
	 */
	public void merge() {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			try {
				merge(session);
				tx.commit();
			} catch (HibernateException e) {
				tx.rollback();
				throw e;
			}
		} finally {
			session.close();
		}
	}

	private void merge(Session session) {
		// Both held inventories are replaced by the instances HibernateUtils.loadInSession returns
		// for this session, so the updates and the delete bind those instances.
		fromInventory = HibernateUtils.loadInSession(session, fromInventory);
		toInventory = HibernateUtils.loadInSession(session, toInventory);
		for (ClassAndField classAndField : FIELDS_REFERENCING_INVENTORY) {
			replaceInventory(session, classAndField);
		}
		// Runs only after every listed field has been repointed, so none of them still names the
		// source inventory when it is deleted.
		fromInventory.delete(session);
		LOG.info("Recalculating inventory value...");
		InventoryUtils.recalculateInventory(session);
	}

	private void replaceInventory(Session session, ClassAndField classAndField) {
		LOG.info("Replacing inventory reference " + classAndField.className + "." + classAndField.fieldName);
		// For InventoryTransfer.from this builds UPDATE InventoryTransfer x SET
		// x.from=:toInventory WHERE x.from=:fromInventory; only the constant names from the list
		// reach the string.
		Query query = session
				.createQuery(
						"UPDATE " + classAndField.className + " x SET x." + classAndField.fieldName + "=:toInventory WHERE x."
								+ classAndField.fieldName + "=:fromInventory")
				.setParameter("fromInventory", fromInventory).setParameter("toInventory", toInventory);
		int rowsAffected = query.executeUpdate();
		LOG.info("rows affected: " + rowsAffected);
	}
	
	private static class ClassAndField {
		private String className;
		private String fieldName;
		private ClassAndField(String className, String fieldName) {
			super();
			this.className = className;
			this.fieldName = fieldName;
		}
	}
}
