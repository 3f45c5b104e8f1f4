/*
 * Reads and rewrites product types through the Hibernate session passed to getInstance, so the
 * caller owns that session and its transaction. Lookups filter by barcode, catalog, group, role,
 * bill of material, account or type, and most of them exclude soft-deleted rows. The replace
 * methods move references from one product type to another in order lines, transfer lines,
 * bill-of-material components, catalog products and recalculation requests. They only move
 * references; none of them deletes the old type.
 */
package si.quasara.blagajna.product.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeSummary;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.common.dao.SoftDeletableCatalogEntityDAO;

/**
 * Instances are made only through getInstance; the private constructor ties the inherited DAO
 * logic to ProductType.
 */
public class ProductTypeDAO extends SoftDeletableCatalogEntityDAO<ProductType, Long> {

	private ProductTypeDAO(Session session) {
		super(ProductType.class, session);
	}

	public static ProductTypeDAO getInstance(Session session) {
		return new ProductTypeDAO(session);
	}

	public List<ProductType> findByEanCode(String eanCode) {
		// Returns a list because nothing here stops several non-deleted types from sharing a
		// barcode.
		return findByCriteria(Restrictions.eq("barcode", eanCode), Restrictions.eq("deleted", false));
	}

	public List<InventoryRevisionEntry> findInventoryRevisionEntriesForProductType(ProductType productType) {
		// The query filters only on the product type, so entries are returned whatever their other
		// state.
		Query q = getSession().createQuery("FROM InventoryRevisionEntry WHERE productType = :productType");
		q.setEntity("productType", productType);
		return q.list();
	}

	public void replaceProductTypesInOrderLines(ProductType oldProductType, ProductType newProductType) {
		// A bulk HQL update writes straight to the database, so OrderLine objects already loaded
		// in this session keep the old reference until they are reloaded.
		Query q = getSession().createQuery("UPDATE OrderLine SET productType = :new WHERE productType = :old");
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}

	public void replaceProductTypesInInventoryTransferLines(ProductType oldProductType, ProductType newProductType) {
		Query q = getSession().createQuery("UPDATE InventoryTransferLine SET productType = :new WHERE productType = :old");
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}

	/**
	 * A bill may already hold a component row for the new type. Simply repointing the old row
	 * would then leave two rows for one type, so the three statements merge first, delete second
	 * and repoint last. With new×2 and old×3 in one bill, step one gives new×5, step two drops the
	 * old row, and step three finds nothing. A bill holding only old×3 is skipped by the first two
	 * steps and ends as new×3.
	 */
	public void replaceProductTypesInPackageTypeComponents(ProductType oldProductType, ProductType newProductType) {
		// Avoid duplicate entries of component for the same product type
		Query q = getSession().createSQLQuery(
				"UPDATE bill_of_material_components bomc1 SET quantity = bomc1.quantity + bomc2.quantity FROM bill_of_material_components bomc2 WHERE bomc1.bill_of_material_id = bomc2.bill_of_material_id AND bomc1.product_type_id = :new AND bomc2.product_type_id = :old");
		// setEntity binds the entity's identifier, which the native SQL compares with
		// product_type_id.
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();

		// This must run after the quantity merge; otherwise the old quantity would be deleted
		// before it was added to the new row.
		q = getSession().createSQLQuery(
				"DELETE FROM bill_of_material_components bomc1 WHERE product_type_id = :old AND EXISTS(SELECT 1 FROM bill_of_material_components bomc2 WHERE bomc2.bill_of_material_id = bomc1.bill_of_material_id AND bomc2.product_type_id = :new)");
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();

		// Only bills that had no row for the new type still hold old rows at this point.
		q = getSession().createSQLQuery("UPDATE bill_of_material_components SET product_type_id = :new WHERE product_type_id = :old");
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}

	public void replaceProductTypesInCatalogProducts(ProductType oldProductType, ProductType newProductType) {
		// The loop runs over a copy, so it is not affected if setProductType changes the old
		// type's collection. It keeps loaded objects in line with the bulk update below, which
		// also covers rows not loaded into the collection.
		for (CatalogProduct catalogProduct : new ArrayList<>(oldProductType.getCatalogProducts())) {
			catalogProduct.setProductType(newProductType);
		}
		Query q = getSession().createQuery("UPDATE CatalogProduct SET productType = :new WHERE productType = :old");
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}

	public void replaceProductTypesInRecalculateProductInventoryEventsRequests(ProductType oldProductType, ProductType newProductType) {
		Query q = getSession().createQuery("UPDATE RecalculateProductInventoryEventsRequest SET productType = :new WHERE productType = :old");
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}

	/**
	 * Builds HQL from optional filters. A null catalogs collection is treated as empty, and an
	 * empty one adds no catalog join. A null inventoryKeepingMethod adds no bill-of-material join.
	 * The result is a list of projected summaries, not entities.
	 */
	public List<ProductTypeSummary> findAll(Set<ProductRole> productRoles, boolean includeOnlyProductsIncludedInInventoryRevisions,
			InventoryKeepingMethod inventoryKeepingMethod, Collection<Catalog> catalogs) {
		if (catalogs == null) {
			catalogs = Collections.emptyList();
		}
		// An empty string means no role condition, and then no "AND" is appended for it.
		String sellingAndPurchasingConditions = ProductUtils.createSellingAndPurchasingConditions(productRoles);
		// NO_INVENTORY is rejected before any query is built.
		if (inventoryKeepingMethod == InventoryKeepingMethod.NO_INVENTORY) {
			throw new IllegalArgumentException("Not implemented!");
		}
		// Types with no catalog pass the catalog filter through "c IS NULL". DISTINCT keeps a type
		// that matches several catalogs or bills to one summary.
		Query q = getSession().createQuery("SELECT DISTINCT new si.quasara.blagajna.product.data.ProductTypeSummary(pt.id, pt.name, pt.code, pt.barcode, pt.metric.code, pt.salesValue) FROM ProductType pt "
				+ (catalogs.isEmpty() ? "" : "LEFT JOIN pt.catalogs c ") + (inventoryKeepingMethod == null ? "" : "LEFT JOIN pt.billsOfMaterial bom ") + "WHERE pt.deleted = false "
				+ (catalogs.isEmpty() ? "" : "AND (c IS NULL OR c IN (:catalogs)) ") + (includeOnlyProductsIncludedInInventoryRevisions ? "AND pt.includedInInventoryRevision=true " : "")
				+ (sellingAndPurchasingConditions.length() > 0 ? "AND " + sellingAndPurchasingConditions + " " : "")
				+ (inventoryKeepingMethod == null ? "" : "AND bom.inventoryKeepingMethod = :inventoryKeepingMethod "));
		// Each parameter is bound only when its clause was appended, because binding a name that
		// the query does not contain would fail.
		if (inventoryKeepingMethod != null) {
			q.setParameter("inventoryKeepingMethod", inventoryKeepingMethod);
		}
		if (!catalogs.isEmpty()) {
			q.setParameterList("catalogs", catalogs);
		}
		return q.list();
	}

	/**
	 * A null element in productTypeGroups stands for "no group". {null} selects only ungrouped
	 * types, {null, A} selects ungrouped types or A, {A} selects only A, and an empty collection
	 * applies no group filter. The catalog filter applies only when the global setting is on and
	 * the inventory's organization unit has a catalog; types with no catalogs always pass it.
	 */
	public List<ProductType> findIncludedInInventoryRevision(Collection<ProductTypeGroup> productTypeGroups, Inventory inventory) {
		final boolean includeProductsWithNoGroup = productTypeGroups.contains(null);
		Catalog catalog = null;
		if (GlobalSettings.getInstance().isProductTypeCatalogVisibilityEnabled()) {
			Party organizationUnit = inventory.getOrganizationUnit();
			catalog = organizationUnit.getCatalog();
		}
		String hql = "SELECT pt FROM ProductType pt WHERE pt.deleted = false AND pt.includedInInventoryRevision = true ";
		if (catalog != null) {
			hql += "AND (size(pt.catalogs) = 0 OR :catalog IN elements(pt.catalogs)) ";
		}
		boolean addProductTypeGroupsParameterToQuery = false;
		if (!productTypeGroups.isEmpty()) {
			if (includeProductsWithNoGroup) {
				if (productTypeGroups.size() == 1) {
					// Only "no group" is selected -> include only product types with no group!
					hql += "AND pt.productTypeGroup IS NULL ";
				} else {
					// Include also product types in selected groups
					hql += "AND (pt.productTypeGroup IS NULL OR pt.productTypeGroup IN (:productTypeGroups)) ";
					addProductTypeGroupsParameterToQuery = true;
				}
			} else {
				hql += "AND pt.productTypeGroup IN (:productTypeGroups) ";
				addProductTypeGroupsParameterToQuery = true;
			}
		}
		// Rows are sorted by name so the revision list comes back in a stable order.
		hql += "ORDER BY pt.name";
		Query query = getSession().createQuery(hql);
		if (catalog != null) {
			query.setParameter("catalog", catalog);
		}
		if (addProductTypeGroupsParameterToQuery) {
			query.setParameterList("productTypeGroups", productTypeGroups);
		}
		return query.list();
	}

	/**
	 * Binds method.name(), so a null method throws NullPointerException. Deleted types are not
	 * excluded.
	 */
	public List<ProductType> findAllByInventoryKeepingMethod(InventoryKeepingMethod method) {
		Query q = getSession().createQuery("FROM ProductType p WHERE p.inventoryKeepingMethod = :ikm");
		q.setParameter("ikm", method.name());
		return q.list();
	}

	public List<ProductType> findAllByBookKeepingAccount(BookKeepingAccount bookKeepingAccount) {
		// Matches every type whose bookKeepingAccounts collection holds the account, including
		// deleted types.
		Query q = getSession().createQuery("FROM ProductType p WHERE :account IN elements(p.bookKeepingAccounts)");
		q.setParameter("account", bookKeepingAccount);
		return q.list();
	}

	/**
	 * Finds types whose bill of material is valid now and has exactly one component, and that
	 * component's collection index equals the given type. Missing dates fall back to 1900 and
	 * 9999, so an open interval always covers now. A null purchasing or selling flag adds no
	 * filter. The fetch joins load bills, measurements and components in one query, and DISTINCT
	 * removes the repeated roots those joins produce.
	 */
	public List<ProductType> findBySingleComponent(ProductType component, Boolean purchasing, Boolean selling) {
		String hql = "SELECT DISTINCT pt FROM ProductType pt LEFT JOIN FETCH pt.billsOfMaterial bom LEFT JOIN FETCH pt.measurements m LEFT JOIN FETCH bom.components c WHERE :now " +
				"BETWEEN coalesce(bom.dateInterval.fromDate, '1900-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') AND size(bom.components) = 1 AND minindex(bom.components) = :component " +
				(purchasing == null ? "" : "AND pt.purchasing = :purchasing ") +
				(selling == null ? "" : "AND pt.selling = :selling ");
		Query q = getSession().createQuery(hql);
		// "Now" is the JVM clock at the moment of the call.
		q.setParameter("now", new Date());
		q.setParameter("component", component);
		if (purchasing != null) {
			q.setBoolean("purchasing", purchasing);
		}
		if (selling != null) {
			q.setBoolean("selling", selling);
		}
		return q.list();
	}

	public List<ProductType> findProductTypesByBarcode(List<String> barcodes) {
		// Returns early on a null or empty list, so no query with an empty IN list is built.
		if (barcodes == null || barcodes.size() == 0)
			return new ArrayList<>();

		Query q = getSession().createQuery("SELECT pt FROM ProductType pt WHERE pt.deleted=false AND pt.barcode IN (:barcodes)");
		q.setParameterList("barcodes", barcodes);

		return q.list();
	}

	public ProductType findByBarcode(String barcode) {
		Query q = getSession().createQuery("SELECT pt FROM ProductType pt WHERE pt.deleted=false AND pt.barcode = :barcode");
		q.setString("barcode", barcode);
		List l = q.list();
		// Returns null both when nothing matches and when more than one non-deleted type has the
		// barcode.
		return l.size() == 1 ? (ProductType) l.get(0) : null;
	}

	/**
	 * max compares strings, so "1239" beats "12345". Deleted types count too. The aggregate always
	 * yields one row, whose value is null when no barcode starts with the prefix. A % or _ inside
	 * the prefix acts as a wildcard.
	 */
	public String findLastUsedBarcodeByPrefix(String prefix) {
		Query q = getSession().createQuery("SELECT max(pt.barcode) FROM ProductType pt WHERE pt.barcode LIKE :prefix");
		q.setString("prefix", prefix + "%");
		return (String) q.list().get(0);
	}

	/**
	 * Keeps non-deleted types that have a bill of material kept by product type, or a bill with no
	 * inventory and a name starting with 'nov artikel' in any letter case. Measurements, bills and
	 * components are fetched eagerly, and distinct removes the duplicate roots.
	 */
	public List<ProductType> findProductLibraryExportableProductTypes() {
		Query q = getSession().createQuery(
				"SELECT distinct p FROM ProductType p " + "LEFT JOIN FETCH p.measurements m " + "LEFT JOIN FETCH p.billsOfMaterial b " + "LEFT JOIN FETCH b.components "
						+ "WHERE (" + "p IN (" + "SELECT bom.parentProductType FROM BillOfMaterial bom WHERE bom.inventoryKeepingMethod = :inventoryByProductType" + ") "
						+ "   OR (" + "(p IN (" + "SELECT bom.parentProductType FROM BillOfMaterial bom WHERE bom.inventoryKeepingMethod = :noInventory" + ")" + ") "
						+ "AND lower(p.name) LIKE 'nov artikel%'" + ")" + ") " + "AND p.deleted = false");
		q.setParameter("inventoryByProductType", InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
		q.setParameter("noInventory", InventoryKeepingMethod.NO_INVENTORY);
		return q.list();
	}

	public List<ProductType> findAllByType(ProductTypeType type) {
		Query q = getSession().createQuery("FROM ProductType WHERE deleted = false AND type = :pt");
		q.setParameter("pt", type);
		return q.list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ProductType> findAll() {
		List<ProductType> list = new ArrayList<>();
		for(ProductType productType : super.findAll()) {
			if(!list.contains(productType)) {
				list.add(productType);
			}
		}
		return list;
	}

	/**
	 * Uses the same de-duplication, and also drops types whose getBarcodes() is empty.
	 */
	public List<ProductType> findAllWithBarcode() {
		ArrayList<ProductType> list = new ArrayList<>();
		for (ProductType productType : super.findAll()) {
			if (!list.contains(productType) && !productType.getBarcodes().isEmpty()) {
				list.add(productType);
			}
		}
		return list;
	}

}
