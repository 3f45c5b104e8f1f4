package si.quasara.blagajna.product.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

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
import si.quasara.common.dao.SoftDeletableCatalogEntityDAO;

public class ProductTypeDAO extends SoftDeletableCatalogEntityDAO<ProductType, Long> {

	private ProductTypeDAO(final Session session) {
		super(ProductType.class, session);
	}


	public static ProductTypeDAO getInstance(final Session session) {
		return new ProductTypeDAO(session);
	}


	/**
	 * Find all non-deleted product types by EAN code (barcode).
	 * 
	 * @param eanCode
	 * @return A list of found product types.
	 */
	public List<ProductType> findByEanCode(final String eanCode) {
		return findByCriteria(new Criterion[]{Restrictions.eq("barcode", eanCode), Restrictions.eq("deleted", false)});
	}


	/**
	 * Find all inventory revision entries for 'productType'.
	 * <code>FROM InventoryRevisionEntry WHERE productType = :productType</code> 
	 * 
	 * @param productType
	 * @return A list of found inventory revision entries. 
	 */
	@SuppressWarnings("unchecked")
	public List<InventoryRevisionEntry> findInventoryRevisionEntriesForProductType(final ProductType productType) {
		final Query q = getSession().createQuery("FROM InventoryRevisionEntry WHERE productType = :productType");
		q.setEntity("productType", productType);
		return q.list();
	}


	/**
	 * Replace all references in order lines for a single product type with some other product type.
	 * <code>UPDATE OrderLine SET productType = :new WHERE productType = :old</code>
	 * 
	 * @param oldProductType
	 * @param newProductType
	 */
	public void replaceProductTypesInOrderLines(final ProductType oldProductType, final ProductType newProductType) {
		final Query q = getSession().createQuery("UPDATE OrderLine SET productType = :new WHERE productType = :old"); 
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}


	public void replaceProductTypesInInventoryTransferLines(final ProductType oldProductType, final ProductType newProductType) {
		final Query q = getSession().createQuery("UPDATE InventoryTransferLine SET productType = :new WHERE productType = :old"); 
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}


	public void replaceProductTypesInPackageTypeComponents(final ProductType oldProductType, final ProductType newProductType) {
		Query q;

		// The order matters. First, old-component quantities are added onto rows already holding
		// the new component in the same bill of material. Then those old rows are deleted. Only
		// then are the remaining old rows repointed. Repointing first would leave two rows for the
		// same component in one bill of material.
		q = getSession().createSQLQuery("UPDATE bill_of_material_components bomc1 SET quantity = bomc1.quantity + bomc2.quantity FROM bill_of_material_components bomc2 WHERE bomc1.bill_of_material_id = bomc2.bill_of_material_id AND bomc1.product_type_id = :new AND bomc2.product_type_id = :old"); 
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();

		q = getSession().createSQLQuery("DELETE FROM bill_of_material_components bomc1 WHERE product_type_id = :old AND EXISTS(SELECT 1 FROM bill_of_material_components bomc2 WHERE bomc2.bill_of_material_id = bomc1.bill_of_material_id AND bomc2.product_type_id = :new)"); 
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();

		q = getSession().createSQLQuery("UPDATE bill_of_material_components SET product_type_id = :new WHERE product_type_id = :old"); 
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}


	public void replaceProductTypesInCatalogProducts(final ProductType oldProductType, final ProductType newProductType) {
		// This keeps already loaded CatalogProduct objects in step with the bulk update below,
		// which bypasses the session. It iterates over a copy so the loop stays valid if
		// setProductType changes the old type's collection.
		for(final CatalogProduct catalogProduct : new ArrayList<CatalogProduct>(oldProductType.getCatalogProducts()))
			catalogProduct.setProductType(newProductType);
		final Query q = getSession().createQuery("UPDATE CatalogProduct SET productType = :new WHERE productType = :old");
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}


	public void replaceProductTypesInRecalculateProductInventoryEventsRequests(final ProductType oldProductType, final ProductType newProductType) {
		final Query q = getSession().createQuery("UPDATE RecalculateProductInventoryEventsRequest SET productType = :new WHERE productType = :old"); 
		q.setEntity("old", oldProductType);
		q.setEntity("new", newProductType);
		q.executeUpdate();
	}


	/**
	 * Find all product types for all product catalogs and only sales prices.
	 * 
	 * @return A list of selected product ids, names and prices.
	 */
	@SuppressWarnings("unchecked")
	public List<ProductTypeSummary> findAll(final Set<ProductRole> productRoles, final boolean includeOnlyProductsIncludedInInventoryRevisions, final InventoryKeepingMethod inventoryKeepingMethod, Collection<Catalog> catalogs) {
		// A null catalog collection is treated as "no catalog filter".
		if(catalogs == null) {
			catalogs = Collections.emptyList();
		}
		final String sellingAndPurchasingConditions = ProductUtils.createSellingAndPurchasingConditions(productRoles);
		// TODO: Implement 'inventoryKeepingMethod == NO_INVENTORY' case or remove NO_INVENTORY as an allowed value of this method!
		if (inventoryKeepingMethod == InventoryKeepingMethod.NO_INVENTORY) throw new IllegalArgumentException("Not implemented!");
		final Query q = getSession().createQuery(
				"SELECT DISTINCT new si.quasara.blagajna.product.data.ProductTypeSummary(" +
				"pt.id, pt.name, pt.code, pt.barcode, pt.metric.code, pt.salesValue)" +
				" FROM ProductType pt " 
				
				+ (catalogs.isEmpty() ? "" : "LEFT JOIN pt.catalogs c ")
				+ (inventoryKeepingMethod == null ? "" : "LEFT JOIN pt.billsOfMaterial bom ")
				
				+ "WHERE pt.deleted = false " 
				+ (catalogs.isEmpty() ? "" : "AND (c IS NULL OR c IN (:catalogs)) ")
				+ (includeOnlyProductsIncludedInInventoryRevisions ? "AND pt.includedInInventoryRevision=true " : "") 
				+ (sellingAndPurchasingConditions.length() > 0 ? "AND " + sellingAndPurchasingConditions + " " : "") 
				+ (inventoryKeepingMethod == null ? "" : "AND bom.inventoryKeepingMethod = :inventoryKeepingMethod ")
		);
		if (inventoryKeepingMethod != null) {
			q.setParameter("inventoryKeepingMethod", inventoryKeepingMethod);
		}
		if(catalogs.isEmpty() == false) {
			q.setParameterList("catalogs", catalogs);
		}
		final List<ProductTypeSummary> list = q.list();
		return list;
	}


	/**
	 * Given a set of product type groups (can include NULL for product types with no product type group),
	 * find all product types, marked as being included in inventory revision.
	 * 
	 * @param productTypeGroups  Product type groups as criteria.
	 * @param inventory  Current inventory (for current organization unit).
	 * @return A list of product types statisfying the given criteria. 
	 */
	public List<ProductType> findIncludedInInventoryRevision(final Collection<ProductTypeGroup> productTypeGroups, final Inventory inventory) {
		
		// A null element in the collection stands for "products without a group". An empty
		// collection applies no group filter at all.
		final boolean includeProductsWithNoGroup = productTypeGroups.contains(null);
		Catalog catalog = null;
		// The catalog filter applies only when catalog visibility is enabled and the organization
		// unit has a catalog. Products in no catalog are always visible.
		if(GlobalSettings.getInstance().isProductTypeCatalogVisibilityEnabled()){
		    Party organizationUnit = inventory.getOrganizationUnit();
		    catalog = organizationUnit.getCatalog();
		}
		
		String hql = "SELECT pt FROM ProductType pt " +
			"WHERE pt.deleted = false " +
			"AND pt.includedInInventoryRevision = true ";
		if(catalog != null) {
		    hql +=   "AND (size(pt.catalogs) = 0 OR :catalog IN elements(pt.catalogs)) ";
		}
		boolean addProductTypeGroupsParameterToQuery = false; 
		if (productTypeGroups.isEmpty() == false){
			if (includeProductsWithNoGroup){
				// The collection holds only null, so only ungrouped products match and no list
				// parameter is bound.
				if (productTypeGroups.size() == 1){
					hql += "AND pt.productTypeGroup IS NULL ";
				}
				else {
					hql += "AND (pt.productTypeGroup IS NULL OR pt.productTypeGroup IN (:productTypeGroups)) ";
					addProductTypeGroupsParameterToQuery = true;
				}
			}
			else {
				hql += "AND pt.productTypeGroup IN (:productTypeGroups) ";
				addProductTypeGroupsParameterToQuery = true;
			}
		}
		hql += "ORDER BY pt.name";
		final Query query = getSession().createQuery(hql);
		if(catalog != null) {
		    query.setParameter("catalog", catalog);
		}
		if (addProductTypeGroupsParameterToQuery){
			query.setParameterList("productTypeGroups", productTypeGroups);
		}
		@SuppressWarnings("unchecked")
		final List<ProductType> list = query.list();
		return list;
	}


	@SuppressWarnings("unchecked")
	public List<ProductType> findAllByInventoryKeepingMethod(final InventoryKeepingMethod method) {
		final Query q = getSession().createQuery(
				"FROM ProductType p " +
				"WHERE p.inventoryKeepingMethod = :ikm");
		q.setParameter("ikm", method);
		final List<ProductType> list =  q.list();
		return list;
	}


	/**
	 * Find products that have only one component in its bill of material(s).
	 * 
	 * @param component  A component to be searched for inside bill of materials.
	 * @param purchasing  Only purchasable products.
	 * @param selling  Only sellable products.
	 */
	@SuppressWarnings("unchecked")
	public List<ProductType> findBySingleComponent(final ProductType component, final Boolean purchasing, final Boolean selling) {
		// The FETCH joins repeat the parent row once per joined child, so DISTINCT is needed to
		// get each product once. The WHERE conditions also restrict which bills of material are
		// fetched.
		final String hql = "SELECT DISTINCT pt FROM ProductType pt " +
				"LEFT JOIN FETCH pt.billsOfMaterial bom " +
				"LEFT JOIN FETCH pt.measurements m " +

				"LEFT JOIN FETCH bom.components c " +
				"WHERE :now BETWEEN coalesce(bom.dateInterval.fromDate, '1900-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') " +

				"AND size(bom.components) = 1 " +
				"AND minindex(bom.components) = :component " +

				(purchasing == null ? "" : "AND pt.purchasing = :purchasing ") +
				(selling == null ? "" : "AND pt.selling = :selling ");
		final Query q = getSession().createQuery(hql);
		q.setParameter("now", new Date());
		q.setParameter("component", component);
		if (purchasing != null) q.setBoolean("purchasing", purchasing);
		if (selling != null) q.setBoolean("selling", selling);
		final List<ProductType> list = q.list();

		return list;
	}


	@SuppressWarnings("unchecked")
	public List<ProductType> findProductTypesByBarcode(final List<String> barcodes) {
		// An empty list returns early because an empty IN list cannot be bound.
		if (barcodes == null || barcodes.size() == 0) return new ArrayList<ProductType>();
		final Query q = getSession().createQuery("SELECT pt FROM ProductType pt WHERE pt.deleted=false AND pt.barcode IN (:barcodes)");
		q.setParameterList("barcodes", barcodes);
		final List<ProductType> list =  q.list();
		return list;
	}
	
	/**
	 * Find product type by it's barcode. Barcode needs to be unique property.
	 *  
	 * @param barcode of product type
	 * @return product type which barcode was searching
	 * @return null if there's no product type with searched barcode
	 */
	public ProductType findByBarcode(final String barcode) {
		final Query q = getSession().createQuery("SELECT pt FROM ProductType pt WHERE pt.deleted=false AND pt.barcode = :barcode");
		q.setString("barcode", barcode);
		final List<ProductType> list = q.list();
		// Returns null both when nothing matches and when more than one non-deleted product shares
		// the barcode.
		if(list.size() == 1) {
			return list.get(0);
		}
		return null;
	}


    /**
     * Find the last used barcode by its prefix. If no barcodes with prefix are
     * used then the null is returned.
     * 
     * @param prefix
     * @return  The last used barcode with matching prefix, or null if no barcodes with matching prefix exist.
     */
    public String findLastUsedBarcodeByPrefix(final String prefix) {
	// The maximum is computed on strings, so it is lexicographic: "99" sorts after "100". Only
	// barcodes of equal length compare like numbers. Deleted products are included.
	final Query q = getSession().createQuery("SELECT max(pt.barcode) FROM ProductType pt WHERE pt.barcode LIKE :prefix");
	q.setString("prefix", prefix + "%");
	// An aggregate always returns one row, and its value is null when nothing matches.
	return (String) q.list().get(0);
    }
    
    /**
     * Find product types for product library export. Subselect fetches only distinct product types with inventory by
     * product type or if product type has no inventory and 
     * product name starts with "Nov artikel".
     * @return list of product types
     */
    @SuppressWarnings("unchecked")
    public List<ProductType> findProductLibraryExportableProductTypes() {
	// Products with inventory kept by product type qualify, as do NO_INVENTORY products whose name
	// starts with "nov artikel" in any letter case. DISTINCT removes the duplicates produced by
	// the FETCH joins.
	final Query q = getSession().createQuery(
		  "SELECT distinct p "
		+ "FROM ProductType p "
		+ "LEFT JOIN FETCH p.measurements m "
		+ "LEFT JOIN FETCH p.billsOfMaterial b "
		+ "LEFT JOIN FETCH b.components "
		+ "WHERE "
		+ "(p IN (SELECT bom.parentProductType FROM BillOfMaterial bom WHERE bom.inventoryKeepingMethod = :inventoryByProductType) "
		+ "   OR ((p IN (SELECT bom.parentProductType FROM BillOfMaterial bom WHERE bom.inventoryKeepingMethod = :noInventory)) AND lower(p.name) LIKE 'nov artikel%')) "
		+ "AND p.deleted = false"
	);

	q.setParameter("inventoryByProductType", InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
	q.setParameter("noInventory", InventoryKeepingMethod.NO_INVENTORY);

	final List<ProductType> list = q.list();

	return list;
    }

    /**
     * Find all ProductTypes and clear all duplicate references of ProductTypes.
     */
    @Override
    public List<ProductType> findAll() {
	// Duplicates are removed with equals while keeping first-seen order. The contains check makes
	// this quadratic in the result size.
	final List<ProductType> list = new ArrayList<ProductType>();

	for(final ProductType productType : super.findAll()){
	    if(!list.contains(productType)){
		list.add(productType);
	    }
	}

	return list;
    }
}
