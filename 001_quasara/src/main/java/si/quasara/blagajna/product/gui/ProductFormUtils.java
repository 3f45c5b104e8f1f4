/*
 * Static helpers behind the product-type form decide whether a product type may be deleted, ask
 * the user for the start date of a new bill of material, and queue inventory recalculation when a
 * bill of material changes. updateInventoryEvents first compares the new bill of material with the
 * stored ones through InventoryKeepingData, which reduces each bill to a map from stocked product
 * type to quantity per unit. It then saves one recalculation request for each product type that
 * differs, inside a long-running task with progress text. getPurchasePackaging is separate: it
 * queries the currently valid purchasing bills of material that contain a given component.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.util.dbfixes.FullInventoryRestore;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.dao.InventoryRevisionDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.RecalculateProductInventoryEventsRequest;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.PurchasePackagingLine;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class ProductFormUtils  {
	public final static Logger LOG = Logger.getLogger(ProductUtils.class);

	/**
	 * Shows a warning dialog when deletion is refused. Use the four-argument overload with
	 * silently set to true to get only the answer.
	 */
	public static boolean isProductTypeDeletable(ProductType productType, Session session, JComponent parent) {
		return isProductTypeDeletable(productType, session, parent, false);
	}

	public static boolean isProductTypeDeletable(ProductType productType, Session session, JComponent parent, boolean silently) {
		// The per-inventory scan runs only when the product has inventory events with non-zero
		// amounts; otherwise deletion is allowed at once. The scan returns false at the first
		// inventory with a non-zero available quantity, so the dialog names only that inventory.
		if (productType.hasNonZeroAmountInventoryEvents(session)) {
			// Only if inventory is zero it can be deleted for sure.
			// If zero in every inventory, then optimistically assume it's OK.
			for (Inventory inventory : InventoryDAO.getInstance(session).findAll()) {
				Quantity quantityAvailable = inventory.getQuantityAvailable(productType);
				if (!quantityAvailable.isZero()) {
					if (!silently) {
						MgOptionPane.showMessageDialog(
							parent,
							I18n.i18n("ProductListForm.ProductTypeStillInInventoryMessage",
								"This product cannot be deleted, because its quantity on stock in '{0}' is {1}.",
									new Object[]{
										inventory.getName(),
										quantityAvailable.toLocalizedString()
									}
							),
							I18n.i18n("ProductListForm.ProductTypeStillInInventoryTitle", "Product type still in inventory"),
							MgOptionPane.MessageType.WARNING_MESSAGE);
					}
					return false;
				}
			}
		}
		// Reached when there are no non-zero events, or when every inventory shows zero available.
		return true;
	}

	/**
	 * The user is asked repeatedly until the chosen date is outside the locked period. The last
	 * closed revision of the workstation's default inventory is looked up up front, so it can be
	 * compared with the chosen date afterwards.
	 */
	public static Date getNewBillOfMaterialFromDate(JComponent parent, Session session) {
		Inventory defaultInventory = Workstation.currentWorkstation(session).getDefaultInventory(session);

		InventoryRevision lastClosedRevison = null;
		// Without a default inventory there is no revision to compare against, so the confirmation
		// step below is skipped.
		if (defaultInventory != null) {
			lastClosedRevison = InventoryRevisionDAO.getInstance(session).findLastClosed(defaultInventory);
		}

		Date newBillOfMaterialFromDate;
		while (true) {
			newBillOfMaterialFromDate = MgOptionPane.showDateInputDialog(
				parent,
				I18n.i18n("ProductTypeForm.InventoryEventsWillBeModified.Message",
					"You have made changes to the way inventory is kept for this product. " +
						"This will change all past inventory events."),
				I18n.i18n("ProductTypeForm.InventoryEventsWillBeModified.Title", "Inventory events will be modified"),
				User.currentUser().getInternalProperties().getDateProperty(
					"ProductTypeForm.BOMChangeDate", DateUtils.today()));
			// A null answer (no date entered) is checked as DateUtils.MIN_DATE, so an empty answer
			// is accepted only if the earliest date is not locked.
			if (!DataLockingUtils.isLocked(ObjectUtils.coalesce(newBillOfMaterialFromDate, DateUtils.MIN_DATE))) {
				break;
			}
			UserExceptionDialog.showError(I18n.i18n("ProductTypeForm.BillOfMaterialFromDateIsInsideLockedPeriod",
				"The date {0} is inside locked period. Please enter a different date.", new Object[]{newBillOfMaterialFromDate}));
		}
		// Example: if the last closed revision is at the end of March and the chosen date is in
		// January, the revision timestamp is after the date, so the OK/Cancel warning is shown.
		if (lastClosedRevison != null &&
			lastClosedRevison.getTimestamp().after(ObjectUtils.coalesce(newBillOfMaterialFromDate, DateUtils.MIN_DATE))) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
				parent,
				I18n.i18n("ProductTypeForm.BillOfMaterialFromDateIsBeforeClosedRevison",
					"The date {0} is before last closed inventory revision {1}. The change may affect inventory revison differences.",
					new Object[] {
						newBillOfMaterialFromDate, lastClosedRevison.getTimestamp()
					}),
				I18n.i18n("ProductTypeForm.BillOfMaterialFromDateIsBeforeClosedRevison.Title", "Change confirmation"),
				MgOptionPane.OptionType.OK_CANCEL_OPTION,
				MgOptionPane.MessageType.WARNING_MESSAGE);
			// Cancel aborts the whole action through AbortActionException instead of returning a
			// value.
			if (answer == MgOptionPaneAnswer.CANCEL) {
				throw new AbortActionException();
			}
		}
		// Coalescing here means both the remembered default for the next dialog and the returned
		// date are never null.
		newBillOfMaterialFromDate = ObjectUtils.coalesce(newBillOfMaterialFromDate, DateUtils.MIN_DATE);
		User.currentUser().getInternalProperties().setProperty("ProductTypeForm.BOMChangeDate", newBillOfMaterialFromDate);
		return newBillOfMaterialFromDate;
	}

	/**
	 * The set of affected product types is computed before the task starts, in a separate session.
	 * The task then saves one request per product type through the caller's session, stamped with
	 * the current time and the bom's valid-from date, and flushes after each one.
	 */
	public static void updateInventoryEvents(Session session, JComponent parent, ProductType productType, BillOfMaterial bom) {
		LOG.info("Recalculating inventory for the following product types:");
		final Set<ProductType> productTypesNeedingInventoryRecalculation =
			determineProductTypesNeedingInventoryRecalculation(productType, bom);
		// FullInventoryRestore is used here only to supply the task's title text.
		final FullInventoryRestore fullInventoryRestore = new FullInventoryRestore();
		LongRunningTaskUtils.runTask(
			parent,
			new LongRunningTask() {
				// i counts finished product types and productType holds the one in progress;
				// getMinorText reads both for the progress display.
				private int i = 0;
				private ProductType productType;

				public void run(ProgressCallBack progressCallBack) {
					for (ProductType productType : productTypesNeedingInventoryRecalculation) {
						this.productType = productType;
						LOG.info(productType.getId() + " - " + productType.getName());
						RecalculateProductInventoryEventsRequest recalculateRequest =
							new RecalculateProductInventoryEventsRequest(
								new Date(), productType, bom.getValidFrom());
						recalculateRequest.save(session);
						session.flush();
						i += 1;
					}
				}

				public String getTitle() {
					return fullInventoryRestore.getProgressText();
				}

				public String getMajorText() {
					return I18n.i18n("ProductTypeForm.InventoryRecalulation",
						"Recalculating inventory from {0}.",
						new Object[] {I18n.i18n(bom.getValidFrom(), DateFormatKey.SHORT_DATE)});
				}

				public String getMinorText() {
					// Returns empty until the loop has picked its first product type.
					if (productType == null) {
						return "";
					}
					// Example: with 3 product types, while the second one is processed i is 1, so
					// this reads "2/3 " followed by its name.
					return i + 1 + "/" + productTypesNeedingInventoryRecalculation.size() + " " +  productType.getName();
				}

				public boolean isMinorTextVisible() {
					return true;
				}

				public void performAfterCompletion() {}
			});
	}

	/**
	 * Determine the product types whose inventory stocking differs between the stored bills of material
	 * (valid on or after the new one's start date) and the new bill of material.
	 * @return - product types whose inventory needs to be recalculated
	 */
	private static Set<ProductType> determineProductTypesNeedingInventoryRecalculation(ProductType productType, BillOfMaterial newBom) {
		final InventoryKeepingData newIKD = new InventoryKeepingData(productType, newBom);
		final Date newBomFromDate = newBom.getFromDate();
		// A fresh session is opened so the stored product type and its bills of material are
		// loaded apart from the caller's session.
		final Session session = HibernateUtils.createSession();
		try {
			Set<ProductType> set = new HashSet<>();
			final ProductType oldProductType = HibernateUtils.loadInSession(session, productType);
			for (BillOfMaterial oldBom : oldProductType.getBillsOfMaterial()) {
				// The old data uses the stored product type's inventory keeping method and the new
				// data uses the edited one, so a change of method alone can make the maps differ.
				InventoryKeepingData oldIKD = new InventoryKeepingData(oldProductType, oldBom);
				// A null start date means every stored bill is compared; otherwise, bills that are
				// not valid on or after that date are skipped.
				if (newBomFromDate != null && !oldBom.isValidOnOrAfter(newBomFromDate)) {
					continue;
				}
				// Differences from all remaining old bills are merged, so a product type is
				// included if it differs from any one of them.
				set.addAll(getInventoryProductsThatDiffer(oldIKD, newIKD));
			}
			return set;
		} finally {
			// Closes the temporary session even when loading or comparing fails.
			session.close();
		}
	}

	/**
	 * Compares the two component maps key by key, treating a key missing on one side as zero.
	 * Example: old {A: 2, B: 1} and new {A: 2.00, C: 1} give {B, C}. A is equal because compareTo
	 * ignores scale, B is 1 vs 0, and C is 0 vs 1.
	 */
	private static Set<ProductType> getInventoryProductsThatDiffer(InventoryKeepingData oldIKD, InventoryKeepingData newIKD) {
		Map<ProductType, BigDecimal> oldInventoryProductMap = oldIKD.getInventoryComponentMap();
		Map<ProductType, BigDecimal> newInventoryProductMap = newIKD.getInventoryComponentMap();
		Set<ProductType> productsThatDiffer = new HashSet<>();

		for (ProductType productType : union(oldInventoryProductMap.keySet(), newInventoryProductMap.keySet())) {
			BigDecimal oldQuantity = ObjectUtils.coalesce(oldInventoryProductMap.get(productType), BigDecimal.ZERO);
			BigDecimal newQuantity = ObjectUtils.coalesce(newInventoryProductMap.get(productType), BigDecimal.ZERO);
			if (oldQuantity.compareTo(newQuantity) != 0) {
				productsThatDiffer.add(productType);
			}
		}

		return productsThatDiffer;
	}

	/**
	 * Used above to iterate over the keys present in either map.
	 */
	private static <T> Set<T> union(Set<T>... sets) {
		Set<T> set = new HashSet<>();
		for (Set<T> s : sets) {
			set.addAll(s);
		}
		return set;
	}

	/**
	 * Pairs a product type with one of its bills of material, so the pair can be reduced to the
	 * quantities of stocked product types per unit.
	 */
	private static class InventoryKeepingData {
		private ProductType productType;
		private BillOfMaterial billOfMaterial;

		private InventoryKeepingData(ProductType productType, BillOfMaterial billOfMaterial) {
			this.productType = productType;
			this.billOfMaterial = billOfMaterial;
		}

		/**
		 * Products with no stock or transient stock contribute nothing. A product stocked by its
		 * own type counts itself with quantity one. A product stocked by its included types uses
		 * the component amounts of its bill of material.
		 */
		public Map<ProductType, BigDecimal> getInventoryComponentMap() {
			switch (productType.getInventoryKeepingMethod()) {
				case NO_INVENTORY:
				case TRANSIENTLY_STOCK:
					return Collections.emptyMap();
				case INVENTORY_BY_PRODUCT_TYPE:
					return Collections.singletonMap(productType, BigDecimal.ONE);
				case INVENTORY_BY_INCLUDED_PRODUCT_TYPES:
					return convertQuantitiesToBigDecimals(billOfMaterial.getInventoryComponentMap());
				default:
					throw new IllegalArgumentException("Unknown inventory keeping method: " + productType.getInventoryKeepingMethod());
			}
		}

		private static Map<ProductType, BigDecimal> convertQuantitiesToBigDecimals(Map<ProductType, Quantity> inventoryProductMap) {
			Map<ProductType, BigDecimal> map = new HashMap<>();
			for (Map.Entry<ProductType, Quantity> entry : inventoryProductMap.entrySet()) {
				// Only the amount of each Quantity is kept, so its unit plays no part in the
				// comparison.
				map.put(entry.getKey(), entry.getValue().getAmount());
			}
			return map;
		}
	}

    /**
     * Returns one line per (parent product type, bill of material) pair where the bill is valid
     * now, has the product as a key of its components, and belongs to a parent that is not deleted
     * and is marked purchasing. Open date bounds are replaced with far past and far future dates.
     * Each line carries the per-package quantity and the product's own metric.
     */
    public static List<PurchasePackagingLine> getPurchasePackaging(ProductType product, Session session) {
		// Select purchase packaging for the specified product.
		// Purchase packaging is bill of materials for a product type, which is marked as purchasing,
		// and contains the specified product type (component).
		String hql = "" +
			"SELECT" +
			" pt, bom" +
			" FROM BillOfMaterial bom" +
			" JOIN bom.parentProductType pt " +
			"WHERE " +
				":now BETWEEN coalesce(bom.dateInterval.fromDate, '1900-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1')" +
				" AND :component = any indices(bom.components)" +
				" AND pt.deleted = false AND pt.purchasing = true";
		Query q = session.createQuery(hql);
		q.setParameter("now", new Date());
		q.setParameter("component", product);

		List<PurchasePackagingLine> list = new ArrayList<>();
		for (Object[] row : (List<Object[]>) q.list()) {
			BillOfMaterial bom = (BillOfMaterial) row[1];
			// The query requires the product to be a key of components, so this lookup finds the
			// quantity of the product in that package.
			BigDecimal quantity = bom.getComponents().get(product);
			list.add(new PurchasePackagingLine((ProductType)row[0], quantity, product.getMetric()));
		}

		return list;
    }
}
