/*
 * Merges one product type (the slave) into another (the master) on the single Hibernate session
 * given to the constructor. After validation, it moves the slave's inventory revision entries onto
 * the master and reopens and recloses each closed revision that was touched. It then repoints the
 * remaining references to the master and queues inventory recalculation for every inventory
 * product type included in either product. Finally it deletes the slave, or only flags it deleted
 * under replication. The inner processor's set of affected revisions is filled by its first step
 * and read by its second, so that order must hold.
 */
package si.quasara.blagajna.product.data;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionCloseType;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.inventory.data.RecalculateProductInventoryEventsRequest;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.common.BusinessException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class ProductTypeJoiner {

	private static final Logger LOG = Logger.getLogger(ProductTypeJoiner.class);

	/**
	 * The product type that disappears; its references are moved to masterProductType, which
	 * survives.
	 */
	private ProductType slaveProductType;
	private ProductType masterProductType;

	private Session session;
	private ProductTypeDAO productTypeDAO;

	/**
	 * Holds state between updating revision entries and reclosing revisions, so one joiner
	 * instance serves one merge.
	 */
	private InventoryRevisionProcessor inventoryRevisionProcessor = new InventoryRevisionProcessor();

	/**
	 * Nothing is validated here; all checks run at the start of mergeFirstProductIntoSecond.
	 */
	public ProductTypeJoiner(ProductType slaveProductType, ProductType masterProductType, Session session) {
		this.slaveProductType = slaveProductType;
		this.masterProductType = masterProductType;
		this.session = session;
		productTypeDAO = ProductTypeDAO.getInstance(session);
	}

	public void mergeFirstProductIntoSecond() {
		performChecks();

		// Inventory triggers are switched off before any inventory data changes; openAndReclose
		// tests this state to decide whether to rebuild dispatch events by hand.
		InventoryUtils.disableInventoryTriggersReally(session);

		// Built before any reference changes, from both products; the HashSet drops duplicates,
		// e.g. master including {A, B} and slave including {B, C} gives {A, B, C} and three
		// recalculation requests.
		Set<ProductType> inventoryProductTypesNeedingRecalculation = new HashSet<ProductType>();
		inventoryProductTypesNeedingRecalculation.addAll(masterProductType.getAllIncludedInventoryProductTypes());
		inventoryProductTypesNeedingRecalculation.addAll(slaveProductType.getAllIncludedInventoryProductTypes());

		LOG.info("Product types needing inventory recalculation:");
		for (ProductType productType : inventoryProductTypesNeedingRecalculation) {
			LOG.info(productType.getId() + " - " + productType.getName());
		}


		// Revision entries are merged before bulk replacement, because the DAO finds them by the
		// slave product type.
		inventoryRevisionProcessor.doWork();

		replaceProductTypeWhereNeeded();
		masterProductType.save(session);
		slaveProductType.save(session);
		// Flushes pending entity changes so the recalculation requests and the bulk HQL delete
		// below run against the updated rows.
		session.flush();

		for (ProductType productType : inventoryProductTypesNeedingRecalculation) {
			requestInventoryRecalculationFor(productType);
		}

		// Removes requests still pointing at the slave, including one the loop above saved if the
		// slave itself was in the set, since the slave is about to go.
		deleteRecalculateProductInventoryEventsRequests();

		// With replication active the slave row is kept and only marked deleted; otherwise the row
		// is removed.
		if (Mediator.getInstance().isReplicationMaster() || Mediator.getInstance().isReplicationSlave()) {
			slaveProductType.setDeleted(true);
			slaveProductType.save(session);
			session.flush();
		} else {
			slaveProductType.delete(session);
		}
	}

	/**
	 * Bulk HQL delete that goes straight to the database without loading request entities into the
	 * session.
	 */
	private void deleteRecalculateProductInventoryEventsRequests() {
		session.createQuery("DELETE FROM RecalculateProductInventoryEventsRequest WHERE productType = :slaveProductType")
			.setParameter("slaveProductType", slaveProductType)
			.executeUpdate();
	}

	/**
	 * DateUtils.MIN_DATE as the start asks for recalculation over the product type's whole
	 * history.
	 */
	private void requestInventoryRecalculationFor(ProductType productType) {
		RecalculateProductInventoryEventsRequest recalculateRequest = new RecalculateProductInventoryEventsRequest(new Date(),
			productType, DateUtils.MIN_DATE);
		recalculateRequest.save(session);
	}

	/**
	 * Repoints order lines, inventory transfer lines, package components, catalog products and
	 * pending recalculation requests from slave to master via DAO updates.
	 */
	private void replaceProductTypeWhereNeeded() {
		productTypeDAO.replaceProductTypesInOrderLines(slaveProductType, masterProductType);
		productTypeDAO.replaceProductTypesInInventoryTransferLines(slaveProductType, masterProductType);
		productTypeDAO.replaceProductTypesInPackageTypeComponents(slaveProductType, masterProductType);
		productTypeDAO.replaceProductTypesInCatalogProducts(slaveProductType, masterProductType);
		productTypeDAO.replaceProductTypesInRecalculateProductInventoryEventsRequests(slaveProductType, masterProductType);
	}

	/**
	 * A null master gives IllegalArgumentException, a self-join or a deleted product gives
	 * IllegalStateException, and mismatched metrics or inventory methods give a localized
	 * BusinessException.
	 */
	private void performChecks() {
		if (masterProductType == null) {
			throw new IllegalArgumentException("Parameter cannot be null");
		}

		if (masterProductType.equals(slaveProductType)) {
			throw new IllegalStateException("Cannot join a ProductType with itself");
		}

		if (masterProductType.isDeleted()) {
			throw new IllegalStateException("Cannot join to a deleted ProductType");
		}

		if (slaveProductType.isDeleted()) {
			throw new IllegalStateException("Cannot join a deleted ProductType");
		}

		if (!masterProductType.getMetric().equals(slaveProductType.getMetric())) {
			throw new BusinessException(
				I18n.i18n("ProductType.CannotJoinOnNonequalMetrics",
					"Cannot join because metrics do not match")
			);
		}


		// Rejected only when the slave keeps inventory by product type and the master does not;
		// the reverse combination is allowed.
		if (slaveProductType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE
			&& masterProductType.getInventoryKeepingMethod() != InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {

			throw new BusinessException(I18n.i18n(
				"ProductTypesForm.CannotJoinProductsWithIncompatibleInventoryKeepingMethodsError",
				"Can't join products, because product {0} is set to keep inventory on its own\n" +
					" and {1} not! You need to first adjust inventory keeping methods!",
				slaveProductType.getName(), masterProductType.getName())
			);
		}
	}

	private class InventoryRevisionProcessor {
		/**
		 * Revisions that held a non-empty slave entry, collected so each is reclosed once even if
		 * it held several such entries.
		 */
		private Set<InventoryRevision> affectedInventoryRevisions = new HashSet<InventoryRevision>();

		private void doWork() {
			updateInventoryRevisionEntries();
			openAndRecloseAffectedInventoryRevisions();
		}

		private void openAndRecloseAffectedInventoryRevisions() {
			try {
				// Triggers on entry and price tables stay off while revisions are reopened and
				// reclosed, then are re-enabled before a full inventory recalculation;
				// SQLException is rethrown unchecked.
				HibernateUtils.executeUpdate(session.connection(), "ALTER TABLE inventory_revision_entries DISABLE TRIGGER ALL");
				HibernateUtils.executeUpdate(session.connection(), "ALTER TABLE inventory_revision_prices DISABLE TRIGGER ALL");
				for (InventoryRevision inventoryRevision : affectedInventoryRevisions) {
					// Open revisions are skipped, since only closed ones carry generated inventory
					// events.
					if (inventoryRevision.isClosed()) {
						openAndReclose(inventoryRevision);
					}
				}
				HibernateUtils.executeUpdate(session.connection(), "ALTER TABLE inventory_revision_entries ENABLE TRIGGER ALL");
				HibernateUtils.executeUpdate(session.connection(), "ALTER TABLE inventory_revision_prices ENABLE TRIGGER ALL");
				InventoryUtils.recalculateInventory(session);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		private void openAndReclose(InventoryRevision inventoryRevision) throws SQLException {
			// Removes the revision's inventory events, reopens and recloses it with its previous
			// close type, then refills the events from inventory_revision_inventory_events_view.
			HibernateUtils.executeUpdate(session.connection(), "DELETE FROM inventory_events "
				+ "WHERE inventory_revision_id = " + inventoryRevision.getId());
			SalesOrder consumptionOrder = inventoryRevision.getConsumptionOrder();

			// With triggers off, the consumption order's dispatch events are also removed here and
			// rebuilt below, because nothing else regenerates them.
			if (InventoryUtils.areInventoryTriggersDisabled(session) && consumptionOrder != null) {
				for (DispatchEvent dispatchEvent : consumptionOrder.getDispatchEvents()) {
					HibernateUtils.executeUpdate(session.connection(), "DELETE FROM inventory_events "
						+ "WHERE order_event_id = " + dispatchEvent.getId());
				}

			}

			// Read before reopening so the revision is closed again the same way.
			InventoryRevisionCloseType closeType = inventoryRevision.getCloseType();
			inventoryRevision.reopen(session);
			session.flush();
			inventoryRevision.close(session, closeType);
			HibernateUtils.executeUpdate(session.connection(), "INSERT INTO inventory_events " +
				"SELECT * FROM inventory_revision_inventory_events_view " +
				"WHERE inventory_revision_id = " + inventoryRevision.getId());

			if (InventoryUtils.areInventoryTriggersDisabled(session) && consumptionOrder != null) {
				// Flushes so the view reads the reclosed revision's state before dispatch events
				// are reinserted.
				session.flush();

				for (DispatchEvent dispatchEvent : consumptionOrder.getDispatchEvents()) {
					HibernateUtils.executeUpdate(session.connection(), "INSERT INTO inventory_events " +
						"SELECT * FROM order_inventory_events_order_events_view " +
						"WHERE order_event_id = " + dispatchEvent.getId());
				}

			}
		}

		private void updateInventoryRevisionEntries() {
			List<InventoryRevisionEntry> revisionEntries =
				productTypeDAO.findInventoryRevisionEntriesForProductType(slaveProductType);

			for (InventoryRevisionEntry existingEntry : revisionEntries) {
				processExistingEntry(existingEntry);
			}
		}

		/**
		 * Every fetched entry is deleted, including those skipped because they have no revision or
		 * are empty.
		 */
		private void processExistingEntry(InventoryRevisionEntry existingEntry) {
			InventoryRevision inventoryRevision = existingEntry.getInventory();
			if (!(inventoryRevision == null) && !existingEntry.isEmpty()) {
				processExistingEntry2(existingEntry, inventoryRevision);
			}
			existingEntry.delete(session);
		}

		/**
		 * The slave's price is dropped from the revision and its quantity moved to the master's
		 * entry for the same department. If the revision already has a master entry for department
		 * D, the slave entry is added into it. Otherwise a copy with the master type is added.
		 */
		private void processExistingEntry2(InventoryRevisionEntry existingEntry, InventoryRevision inventoryRevision) {
			affectedInventoryRevisions.add(inventoryRevision); //so I know whom to recalculate

			//first fix the price...
			inventoryRevision.getPrices().remove(existingEntry.getProductType());

			//and then the entries
			InventoryRevisionEntry entry = inventoryRevision.findEntry(masterProductType, existingEntry.getDepartment());
			if (entry == null) {
				entry = existingEntry.createCopyWithNewProductType(masterProductType);
				inventoryRevision.addEntry(entry);
			} else {
				entry.add(existingEntry);
			}
			inventoryRevision.removeEntry(existingEntry);
		}

	}
}
