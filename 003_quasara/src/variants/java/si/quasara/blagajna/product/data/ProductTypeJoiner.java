/*
 * Merges one product type, the slave, into another, the master, so that references to the slave
 * end up on the master, and then removes the slave. mergeFirstProductIntoSecond runs its steps in
 * a fixed order over the one session given to the constructor. The steps are: validate, move
 * inventory revision entries and re-close their revisions, repoint order, work order, transfer,
 * package and recalculation-request references, merge catalog products, queue inventory
 * recalculation, and finally delete or soft-delete the slave. The inner processor shares the
 * joiner's session, DAO and both product types, and collects the revisions it changed so they can
 * be re-closed afterwards.
 */
package si.quasara.blagajna.product.data;

import java.sql.SQLException;
import java.sql.Statement;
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
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.common.BusinessException;
import si.quasara.common.util.DateUtils;

public class ProductTypeJoiner {

	private static final Logger LOG = Logger.getLogger(ProductTypeJoiner.class);

	private ProductType slaveProductType;
	private ProductType masterProductType;
	private Session session;
	private ProductTypeDAO productTypeDAO;
	private InventoryRevisionProcessor inventoryRevisionProcessor = new InventoryRevisionProcessor();

	public ProductTypeJoiner(ProductType slaveProductType, ProductType masterProductType, Session session) {
		this.slaveProductType = slaveProductType;
		this.masterProductType = masterProductType;
		this.session = session;
		this.productTypeDAO = ProductTypeDAO.getInstance(session);
	}

	public void mergeFirstProductIntoSecond() {
		// Checks run first, so a rejected join changes nothing.
		performChecks();
		InventoryUtils.disableInventoryTriggersReally(session);

		// Collected before any reference moves, so the set reflects what both product types
		// included before the join; each member gets a recalculation request below.
		Set<ProductType> inventoryProductTypesNeedingRecalculation = new HashSet<>();
		inventoryProductTypesNeedingRecalculation.addAll(masterProductType.getAllIncludedInventoryProductTypes());
		inventoryProductTypesNeedingRecalculation.addAll(slaveProductType.getAllIncludedInventoryProductTypes());

		LOG.info("Product types needing inventory recalculation:");
		for (ProductType productType: inventoryProductTypesNeedingRecalculation) {
			LOG.info(productType.getId() + " - " + productType.getName());
		}

		// Must run before replaceProductTypeWhereNeeded, because it looks up the revision entries
		// still held by the slave.
		inventoryRevisionProcessor.doWork();

		replaceProductTypeWhereNeeded();

		masterProductType.save(session);
		slaveProductType.save(session);
		// Flushes the bulk reference replacements and both saves before catalog products are
		// merged.
		session.flush();

		mergeCatalogProducts();

		// Each request starts at DateUtils.MIN_DATE, so the whole inventory history of these
		// product types is recalculated.
		for (ProductType productType: inventoryProductTypesNeedingRecalculation) {
			requestInventoryRecalculationFor(productType);
		}
		// Drops any request still pointing at the slave, including one the loop above created if
		// the slave was in the set, because the slave is about to be removed.
		deleteRecalculateProductInventoryEventsRequests();

		// In a replication setup the slave is only flagged deleted and saved; otherwise it is
		// deleted outright.
		if (Mediator.getInstance().isReplicationMaster() || Mediator.getInstance().isReplicationSlave()) {
			slaveProductType.setDeleted(true);
			slaveProductType.save(session);
			session.flush();
		} else {
			slaveProductType.delete(session);
		}
	}

	private void mergeCatalogProducts() {
		// If the slave yields a catalog product, it is merged into the master's when the master
		// also yields one; otherwise it is reassigned to the master. If the slave yields null,
		// nothing is done.
		CatalogProduct slaveCatalogProduct = slaveProductType.getCatalogProductIfThereIsOnlyOne();
		if (slaveCatalogProduct != null) {
			CatalogProduct masterCatalogProduct = masterProductType.getCatalogProductIfThereIsOnlyOne();
			if (masterCatalogProduct != null) {
				slaveCatalogProduct.mergeInto(masterCatalogProduct, session);
			} else {
				slaveCatalogProduct.setProductType(masterProductType);
			}
		}
	}

	private void deleteRecalculateProductInventoryEventsRequests() {
		session.createQuery("DELETE FROM RecalculateProductInventoryEventsRequest WHERE productType = :slaveProductType")
				.setParameter("slaveProductType", slaveProductType)
				.executeUpdate();
	}

	private void requestInventoryRecalculationFor(ProductType productType) {
		RecalculateProductInventoryEventsRequest recalculateRequest = new RecalculateProductInventoryEventsRequest(new Date(), productType, DateUtils.MIN_DATE);
		recalculateRequest.save(session);
	}

	private void replaceProductTypeWhereNeeded() {
		productTypeDAO.replaceProductTypesInOrderLines(slaveProductType, masterProductType);
		productTypeDAO.replaceProductTypesInWorkOrderLines(slaveProductType, masterProductType);
		productTypeDAO.replaceProductTypesInInventoryTransferLines(slaveProductType, masterProductType);
		productTypeDAO.replaceProductTypesInPackageTypeComponents(slaveProductType, masterProductType);
		productTypeDAO.replaceProductTypesInRecalculateProductInventoryEventsRequests(slaveProductType, masterProductType);
	}

	/**
	 * Rejects a null master, a product type joined with itself, and a deleted master or slave. It
	 * also rejects differing metrics, and a slave that keeps inventory by product type joined into
	 * a master that doesn't; these last two raise BusinessException with a translated message.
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
			throw new BusinessException(I18n.i18n("ProductType.CannotJoinOnNonequalMetrics", "Cannot join because metrics do not match"));
		}
		if (slaveProductType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE && masterProductType.getInventoryKeepingMethod() != InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
			throw new BusinessException(I18n.i18n("ProductTypesForm.CannotJoinProductsWithIncompatibleInventoryKeepingMethodsError", "Can't join products, because product {0} is set to keep inventory on its own\n and {1} not! You need to first adjust inventory keeping methods!", slaveProductType.getName(), masterProductType.getName() ));
		}
	}

	/**
	 * Moves the slave's inventory revision entries onto the master and rebuilds the inventory
	 * events of every closed revision it touched. doWork must update before it re-closes, because
	 * the first step fills affectedInventoryRevisions, which the second reads.
	 */
	private class InventoryRevisionProcessor {

		private Set<InventoryRevision> affectedInventoryRevisions = new HashSet<>();

		private void doWork() {
			updateInventoryRevisionEntries();
			openAndRecloseAffectedInventoryRevisions();
		}

		private void executeSql(String sql) throws SQLException {
			// Runs raw SQL on the session's own JDBC connection; try-with-resources closes the
			// statement when done.
			try (Statement statement = session.connection().createStatement()) {
				statement.execute(sql);
			}
		}

		private void openAndRecloseAffectedInventoryRevisions() {
			try {
				// Triggers on both tables are off only while revisions are reopened and closed
				// again; they are switched back on before the full inventory recalculation.
				executeSql("ALTER TABLE inventory_revision_entries DISABLE TRIGGER ALL");
				executeSql("ALTER TABLE inventory_revision_prices DISABLE TRIGGER ALL");

				for (InventoryRevision inventoryRevision: affectedInventoryRevisions) {
					// Open revisions are skipped, and their events are not rebuilt here.
					if (inventoryRevision.isClosed()) {
						openAndReclose(inventoryRevision);
					}
				}

				executeSql("ALTER TABLE inventory_revision_entries ENABLE TRIGGER ALL");
				executeSql("ALTER TABLE inventory_revision_prices ENABLE TRIGGER ALL");

				InventoryUtils.recalculateInventory(session);
			} catch (SQLException e) {
				// SQLException is checked, so it is wrapped and the merge fails with an unchecked
				// exception.
				throw new RuntimeException(e);
			}
		}

		private void openAndReclose(InventoryRevision inventoryRevision) throws SQLException {
			// Clears the revision's own events first, so the reinsert from the view below doesn't
			// duplicate them.
			executeSql(
					"DELETE FROM inventory_events WHERE inventory_revision_id = " + inventoryRevision.getId());
			SalesOrder consumptionOrder = inventoryRevision.getConsumptionOrder();
			// Events for the consumption order's dispatch events are cleared and rebuilt only
			// while inventory triggers are disabled and the revision has a consumption order.
			if (InventoryUtils.areInventoryTriggersDisabled(session) && consumptionOrder != null) {
				for (DispatchEvent dispatchEvent: consumptionOrder.getDispatchEvents()) {
					executeSql(
							"DELETE FROM inventory_events WHERE order_event_id = " + dispatchEvent.getId());
				}
			}
			// The close type is read before reopen, so the revision is closed again the same way.
			InventoryRevisionCloseType closeType = inventoryRevision.getCloseType();
			inventoryRevision.reopen(session);
			// Flushes the reopen before close, so both state changes reach the database in that
			// order.
			session.flush();
			inventoryRevision.close(session, closeType);
			executeSql(
					"INSERT INTO inventory_events SELECT * FROM inventory_revision_inventory_events_view" +
							" WHERE inventory_revision_id = " + inventoryRevision.getId());
			if (InventoryUtils.areInventoryTriggersDisabled(session) && consumptionOrder != null) {
				// Flushes what close wrote, so the order events view reads current rows.
				session.flush();
				for (DispatchEvent dispatchEvent: consumptionOrder.getDispatchEvents()) {
					executeSql(
							"INSERT INTO inventory_events SELECT * FROM order_inventory_events_order_events_view" +
									" WHERE order_event_id = " + dispatchEvent.getId());
				}
			}
		}

		private void updateInventoryRevisionEntries() {
			List<InventoryRevisionEntry> revisionEntries = productTypeDAO.findInventoryRevisionEntriesForProductType(slaveProductType);
			for (InventoryRevisionEntry existingEntry : revisionEntries) {
				processExistingEntry(existingEntry);
			}
		}

		private void processExistingEntry(InventoryRevisionEntry existingEntry) {
			InventoryRevision inventoryRevision = existingEntry.getInventory();
			if (inventoryRevision != null && !existingEntry.isEmpty()) {
				processExistingEntry2(existingEntry, inventoryRevision);
			}
			// Every slave entry is deleted; only non-empty entries that belong to a revision are
			// merged into the master first.
			existingEntry.delete(session);
		}

		private void processExistingEntry2(InventoryRevisionEntry existingEntry, InventoryRevision inventoryRevision) {
			affectedInventoryRevisions.add(inventoryRevision);
			// Drops the revision's price for the slave product type, because the entry moves to
			// the master.
			inventoryRevision.getPrices().remove(existingEntry.getProductType());

			// A revision keeps one master entry per department. If one exists, the slave entry is
			// added into it; otherwise a copy of the slave entry with the master product type is
			// added.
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
