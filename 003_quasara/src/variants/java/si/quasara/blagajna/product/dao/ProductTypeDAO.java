/*
 * Runs queries and bulk changes on product types for one Hibernate session. Lookups filter by
 * barcode, catalog, group, bill-of-material inventory method, book-keeping account or type, and
 * most of them skip soft-deleted rows. The replace* methods repoint every reference from one
 * product type to another, table by table, through bulk statements. The caller runs them one after
 * another when merging two products. Some finders build HQL text step by step and bind only the
 * parameters whose clauses were added, so each added clause and its binding must stay in step.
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
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeSummary;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.common.dao.SoftDeletableCatalogEntityDAO;

public class ProductTypeDAO extends SoftDeletableCatalogEntityDAO<ProductType, Long> {
    private ProductTypeDAO(Session session) {
        super(ProductType.class, session);
    }
    
    public static ProductTypeDAO getInstance(Session session) {
        return new ProductTypeDAO(session);
    }
    
    /**
     * Only non-deleted rows match; findByAllEanCode below also returns deleted ones. A list is
     * returned because the barcode is not assumed to be unique.
     */
    public List<ProductType> findByEanCode(String eanCode) {
        return findByCriteria(new Criterion[] {
                Restrictions.eq("barcode", eanCode),
                Restrictions.eq("deleted", false)});
    }
    
    public List<ProductType> findByAllEanCode(String eanCode) {
        return findByCriteria(new Criterion[] {Restrictions.eq("barcode", eanCode)});
    }
    
    /**
     * Find all inventory revision entry for given product type. This does not include
     * any parent product types.
     */
    public List<InventoryRevisionEntry> findInventoryRevisionEntriesForProductType(
            ProductType productType) {
        Query query = getSession().createQuery(
                "FROM InventoryRevisionEntry WHERE productType = :productType");
        query.setEntity("productType", productType);
        return query.list();
    }
    
    /**
     * Bulk HQL updates run directly in the database, so OrderLine objects already loaded in this
     * session keep their old productType until they are refreshed.
     */
    public void replaceProductTypesInOrderLines(ProductType oldProductType, ProductType newProductType) {
        Query query = getSession().createQuery(
                "UPDATE OrderLine SET productType = :new WHERE productType = :old");
        query.setEntity("old", oldProductType);
        query.setEntity("new", newProductType);
        query.executeUpdate();
    }

    public void replaceProductTypesInWorkOrderLines(ProductType oldProductType, ProductType newProductType) {
        Query query = getSession().createQuery(
                "UPDATE WorkOrderLine SET productType = :new WHERE productType = :old");
        query.setEntity("old", oldProductType);
        query.setEntity("new", newProductType);
        query.executeUpdate();
    }

    public void replaceProductTypesInInventoryTransferLines(ProductType oldProductType, ProductType newProductType) {
        Query query = getSession().createQuery(
                "UPDATE InventoryTransferLine SET productType = :new WHERE productType = :old");
        query.setEntity("old", oldProductType);
        query.setEntity("new", newProductType);
        query.executeUpdate();
    }

    public void replaceProductTypesInPackageTypeComponents(ProductType oldProductType, ProductType newProductType) {
        Query q = null;
        
        // update quantity of existing components with target product type
        q = getSession().createSQLQuery(
                "UPDATE bill_of_material_components bomc1 "
                + "SET quantity = bomc1.quantity + bomc2.quantity "
                + "FROM bill_of_material_components bomc2 "
                + "WHERE bomc1.bill_of_material_id = bomc2.bill_of_material_id "
                + "AND bomc1.product_type_id = :new "
                + "AND bomc2.product_type_id = :old"
        );
        // setEntity binds the entity's identifier, which is what the native product_type_id
        // columns compare against.
        q.setEntity("old", oldProductType);
        q.setEntity("new", newProductType);
        q.executeUpdate();
        
        // remove all components with given product type ("oldProductType"),
        // but only if there exist a component with product type equal to "newProductType"
        q = getSession().createSQLQuery(
                "DELETE FROM bill_of_material_components bomc1 "
                + "WHERE product_type_id = :old "
                + "AND EXISTS"
                + "("
                + "SELECT 1 "
                + "FROM bill_of_material_components bomc2 "
                + "WHERE bomc2.bill_of_material_id = bomc1.bill_of_material_id "
                + "AND bomc2.product_type_id = :new"
                + ")"
        );
        q.setEntity("old", oldProductType);
        q.setEntity("new", newProductType);
        q.executeUpdate();
        
        // update product types in all existing components with set "oldProductType" to "newProductType"
        q = getSession().createSQLQuery(
                "UPDATE bill_of_material_components "
                + "SET product_type_id = :new "
                + "WHERE product_type_id = :old"
        );
        q.setEntity("old", oldProductType);
        q.setEntity("new", newProductType);
        q.executeUpdate();
    }

    public void replaceProductTypesInRecalculateProductInventoryEventsRequests(ProductType oldProductType, ProductType newProductType) {
        Query query = getSession().createQuery(
                "UPDATE RecalculateProductInventoryEventsRequest SET productType = :new WHERE productType = :old");
        query.setEntity("old", oldProductType);
        query.setEntity("new", newProductType);
        query.executeUpdate();
    }
    
    public List<ProductTypeSummary> findAll(Set<ProductRole> productRoles,
            boolean includeOnlyProductsIncludedInInventoryRevisions,
            InventoryKeepingMethod inventoryKeepingMethod, 
            Collection<Catalog> catalogs) {
        
        // A null catalog collection is treated as empty, which drops the catalog join and the
        // catalog filter entirely.
        if (catalogs == null) {
            catalogs = Collections.emptyList();
        }
        
        // When this string is empty, no selling or purchasing restriction is added to the WHERE
        // clause.
        String sellingAndPurchasingConditions = ProductUtils.createSellingAndPurchasingConditions(productRoles);
        
        // select all products incl. products that are not on any catalog and those that have current catalog
        if (inventoryKeepingMethod == InventoryKeepingMethod.NO_INVENTORY) {
            // select only products without bills of material (may be used with or without catalogs)
            throw new IllegalArgumentException("Not implemented!");
        }

        // The catalog condition keeps products with no catalog and products in one of the given
        // catalogs. A product listed only in other catalogs is left out. No DISTINCT is applied,
        // so a product in two of the given catalogs, or with two matching bills, yields more than
        // one summary row.
        Query q = getSession().createQuery("SELECT new "
                + ProductTypeSummary.class.getName()
                + "(pt.id, pt.name, pt.code, pt.barcode, pt.metric.code, pt.salesValue) " 
                + "FROM ProductType pt "
                + (catalogs.isEmpty() ? "" : "LEFT JOIN pt.catalogs c ")
                + (inventoryKeepingMethod == null ? "" : "LEFT JOIN pt.billsOfMaterial bom ")
                + "WHERE pt.deleted = false "
                + (catalogs.isEmpty() ? "" : "AND (c IS NULL OR c IN (:catalogs)) ")
                + (includeOnlyProductsIncludedInInventoryRevisions ? "AND pt.includedInInventoryRevision=true " : "")
                + (sellingAndPurchasingConditions.length() > 0 ? "AND " + sellingAndPurchasingConditions + " " : "")
                + (inventoryKeepingMethod == null ? "" : "AND bom.inventoryKeepingMethod = :inventoryKeepingMethod ")
                );
        
        // Parameters are bound only when their clause was added above; binding a name that is
        // absent from the query text would fail.
        if (inventoryKeepingMethod != null) {
            q.setParameter("inventoryKeepingMethod", inventoryKeepingMethod);
        }
        if (!catalogs.isEmpty()) {
            q.setParameterList("catalogs", catalogs);
        }
        
        return q.list();
    }
    
    public List<ProductType> findIncludedInInventoryRevision() {
        return findIncludedInInventoryRevision(Collections.<ProductTypeGroup> emptyList(), null);
    }
    
    public List<ProductType> findIncludedInInventoryRevision(Collection<ProductTypeGroup> productTypeGroups,
            Inventory inventory) {
        
        Catalog catalog = null;
        // The catalog filter applies only when catalog visibility is enabled globally and an
        // inventory is given. The catalog then comes from the inventory's organization unit, and
        // products with no catalogs still match.
        if (GlobalSettings.getInstance().isProductTypeCatalogVisibilityEnabled() && inventory != null) {
            Party organizationUnit = inventory.getOrganizationUnit();
            catalog = organizationUnit.getCatalog();
        }
        
        String hql = "SELECT pt FROM ProductType pt "
                + "WHERE pt.deleted = false "
                + "AND pt.includedInInventoryRevision = true ";
        
        if (catalog != null) {
            hql += "AND (size(pt.catalogs) = 0 OR :catalog IN elements(pt.catalogs)) ";
        }

        boolean addProductTypeGroupsParameterToQuery = false;
        // optionally, apply group filter
        if (!productTypeGroups.isEmpty()) {
            // can also contain null (product types without group)
            if (productTypeGroups.contains(null)) {
                if (productTypeGroups.size() == 1) {
                    // product types without group only
                    hql += "AND pt.productTypeGroup IS NULL ";
                } else {
                    // product types without group + product types of the listed groups
                    hql += "AND (pt.productTypeGroup IS NULL OR pt.productTypeGroup IN (:productTypeGroups)) ";
                    addProductTypeGroupsParameterToQuery = true;
                }
            } else {
                // product types of the listed groups only
                hql += "AND pt.productTypeGroup IN (:productTypeGroups) ";
                addProductTypeGroupsParameterToQuery = true;
            }
        }
        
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
    
    public List<ProductType> findAllByInventoryKeepingMethod(InventoryKeepingMethod method) {
        // The WHERE clause on bom drops products without a bill, so the left join works as an
        // inner join. Deleted products are not excluded, and a product with several matching bills
        // appears several times.
        return getSession().createQuery("SELECT pt FROM ProductType pt "
                + "LEFT JOIN pt.billsOfMaterial bom "
                + "WHERE bom.inventoryKeepingMethod = :ikm")
            .setParameter("ikm", method)
            .list();
    }
    
    public List<ProductType> findAllByBookKeepingAccount(BookKeepingAccount bookKeepingAccount) {
        Query q = getSession().createQuery(
                "FROM ProductType p WHERE :account IN elements(p.bookKeepingAccounts)");
        q.setParameter("account", bookKeepingAccount);
        return q.list();
    }
    
    /**
     * Find all product types whose bill of material, valid at current date, has the given
     * component as its only component.
     * 
     * @param component the single component
     */
    public List<ProductType> findBySingleComponent(ProductType component,
            Boolean purchasing, Boolean selling) {
        // Open bill dates are replaced by far past and far future bounds, so a bill with no dates
        // is valid now. DISTINCT collapses the repeated rows caused by the fetch joins.
        String hql = "SELECT DISTINCT pt FROM ProductType pt "
                + "LEFT JOIN FETCH pt.billsOfMaterial bom "
                + "LEFT JOIN FETCH pt.measurements m "
                + "LEFT JOIN FETCH bom.components c "
                + "WHERE "
                + ":now BETWEEN "
                + "coalesce(bom.dateInterval.fromDate, '1900-1-1') "
                + "AND "
                + "coalesce(bom.dateInterval.toDate, '9999-1-1') "
                + "AND size(bom.components) = 1 "
                + "AND minindex(bom.components) = :component "
                + (purchasing == null ? "" : "AND pt.purchasing = :purchasing ")
                + (selling == null ? "" : "AND pt.selling = :selling ");
        Query q = getSession().createQuery(hql);
        q.setParameter("now", new Date());
        q.setParameter("component", component);
        // A null purchasing or selling flag means that flag is not filtered at all.
        if (purchasing != null) {
            q.setBoolean("purchasing", purchasing);
        }
        if (selling != null) {
            q.setBoolean("selling", selling);
        }
        return q.list();
    }

    public List<ProductType> findProductTypesByBarcode(List<String> barcodes) {
        // A null or empty list returns a new empty list without running a query, so an empty IN
        // parameter list is never bound.
        if (barcodes == null || barcodes.size() == 0) {
            return new ArrayList<ProductType>();
        }
        Query q = getSession().createQuery(
                "SELECT pt FROM ProductType pt WHERE pt.deleted=false AND pt.barcode IN (:barcodes)");
        q.setParameterList("barcodes", barcodes);
        return q.list();
    }
    
    public ProductType findByBarcode(String barcode) {
        Query q = getSession().createQuery("SELECT pt FROM ProductType pt WHERE pt.deleted=false AND pt.barcode = :barcode");
        q.setString("barcode", barcode);
        List l = q.list();
        // Null is returned both when nothing matches and when several non-deleted products share
        // the barcode.
        if (l.size() == 1) {
            return (ProductType)l.get(0);
        } else {
            return null;
        }
    }
    
    public String findLastUsedBarcodeByPrefix(String prefix) {
        // max compares barcodes as strings, not numbers. With prefix 383, barcode 38399 beats
        // 383100. Deleted products are included, and when nothing matches the single row holds
        // null. The prefix goes into LIKE unescaped, so % or _ in it act as wildcards.
        Query q = getSession().createQuery("SELECT max(pt.barcode) FROM ProductType pt WHERE pt.barcode LIKE :prefix");
        q.setString("prefix", prefix + "%");
        return (String)q.list().get(0);
    }
    
    public List<ProductType> findProductLibraryExportableProductTypes() {
        // Matches non-deleted products that have a bill with inventory by product type. It also
        // matches products whose bill has no inventory and whose lower-cased name starts with the
        // fixed literal prefix. DISTINCT removes repeats from the fetch joins.
        Query q = getSession().createQuery(
                "SELECT distinct p FROM ProductType p LEFT JOIN FETCH p.measurements m LEFT JOIN FETCH p.billsOfMaterial b LEFT JOIN FETCH b.components WHERE "
                + "(p IN (SELECT bom.parentProductType FROM BillOfMaterial bom WHERE bom.inventoryKeepingMethod = :inventoryByProductType) "
                + "   OR ((p IN (SELECT bom.parentProductType FROM BillOfMaterial bom WHERE bom.inventoryKeepingMethod = :noInventory)) AND lower(p.name) LIKE 'nov artikel%'))"
                + " AND p.deleted = false"
        );
        q.setParameter("inventoryByProductType", InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
        q.setParameter("noInventory", InventoryKeepingMethod.NO_INVENTORY);
        return q.list();
    }

    public List<ProductType> findAllByType(ProductTypeType type) {
        Query q = getSession().createQuery("FROM ProductType WHERE deleted = false AND type = :pt");
        q.setParameter("pt", type);
        return q.list();
    }
    
    public List<ProductType> findAllNotInCatalog(Catalog catalog) {
        // Only non-deleted products with at least one of the selling, purchasing or manufactured
        // flags set are considered. A product is excluded if any catalog product in any category
        // of the given catalog points to it.
        Query q = getSession().createQuery(
                "SELECT p FROM ProductType p "
                + "WHERE p.deleted = false "
                + "AND (p.selling = true OR p.purchasing = true OR p.manufactured = true) "
                + "AND NOT EXISTS (SELECT 1 FROM CatalogProduct cp JOIN cp.parentCatalogCategory cc WHERE cc.catalog = :catalog AND cp.productType = p)"
        );
        q.setParameter("catalog", catalog);
        return q.list();
    }

    @Override
    public List<ProductType> findAll() {
        // skip duplicate entries
        ArrayList<ProductType> list = new ArrayList<ProductType>();
        // The inherited result can repeat an entity. contains uses ProductType.equals and keeps
        // the first occurrence in order, at quadratic cost in the list size.
        for (ProductType productType : super.findAll()) {
            if (!list.contains(productType)) {
                list.add(productType);
            }
        }
        return list;
    }
    
    public List<ProductType> findAllWithBarcode() {
        ArrayList<ProductType> list = new ArrayList<>();
        // Calls the inherited findAll rather than the override above, so duplicates are skipped
        // here as well. Products whose barcodes collection is empty are also dropped.
        for (ProductType productType : super.findAll()) {
            if (!list.contains(productType) && !productType.getBarcodes().isEmpty()) {
                list.add(productType);
            }
        }
        return list;
    }
}
