/*
 * Builds and runs HQL queries for catalog products on the Hibernate session passed to getInstance,
 * and each call to getInstance creates a fresh DAO. The free-text search in findAll builds its
 * WHERE clause from optional OR'ed LIKE conditions plus an AND'ed category condition, then binds
 * exactly the parameters those conditions name. The other lookups filter by catalog through the
 * product's parent category, and most of them skip soft-deleted rows. Bulk updates move references
 * from one product to another. The summary query attaches each product's newest gross price per
 * price list to rows fetched separately.
 */
package si.quasara.blagajna.product.catalog.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.EncodedBarcodeParser;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductSummary;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.CatalogProductSearchData;
import si.quasara.common.dao.SoftDeletableCatalogEntityDAO;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.StringList;
import si.quasara.common.util.StringUtils;

public class CatalogProductDAO extends SoftDeletableCatalogEntityDAO<CatalogProduct, Long> {

    private CatalogProductDAO(Session session) {
        super(CatalogProduct.class, session);
    }

    public static CatalogProductDAO getInstance(Session session) {
        return new CatalogProductDAO(session);
    }

    public List findAll(CatalogProductSearchData searchData, Integer maxResults) {
        // A category that has not been saved cannot be the parent of any stored product, so the
        // search returns an empty list without querying.
        if (searchData.getCatalogCategory() != null && !HibernateUtils.isPersistent(searchData.getCatalogCategory())) {
            return new ArrayList<>();
        }

        // Text filters are OR'ed together, so a product matches if any one of the given fields
        // matches; the category filter below is AND'ed on top of them.
        StringList conditionList = createOrHqlClause(searchData);
        StringList andConditionList = new StringList(" AND", true);

        ArrayList<CatalogCategory> categoryList = null;
        if (searchData.getCatalogCategory() != null) {
            // Recursive search collects the category and all its non-deleted descendants up front,
            // because the IN list is bound later from this same variable.
            if (searchData.isRecursiveSearch()) {
                categoryList = getCategoryAndDescendants(searchData.getCatalogCategory());
                andConditionList.add(" cp.parentCatalogCategory IN (:categories) ");
            } else {
                andConditionList.add(" cp.parentCatalogCategory = :category ");
            }
        }

        // WHERE 1=1 lets every following condition start with AND whether or not the deleted
        // filter is added. JOIN FETCH loads the product type in the same query, and DISTINCT keeps
        // each product once.
        StringBuilder sb = new StringBuilder("SELECT DISTINCT cp FROM CatalogProduct cp JOIN FETCH cp.productType pt "
                + "WHERE 1=1 " + (searchData.isShowDeletedProducts() ? "" : "AND cp.deleted = false "));

        StringList allConditions = HqlUtils.createAllConditionHqlClause(andConditionList, conditionList);
        if (!allConditions.isEmpty()) {
            sb.append("AND").append(allConditions.toString());
        }

        Query q = getSession().createQuery(sb.toString());

        // Each parameter is bound only when its value is non-empty, which is exactly when
        // createOrHqlClause added the condition naming it; if the two checks drift apart, the
        // query fails on an unbound or unknown parameter. The single name value serves both
        // conditions that use :name.
        setQueryString(q, searchData.getCode(), "code", searchData.isSearchAtStart());
        setQueryString(q, searchData.getName(), "name", searchData.isSearchAtStart());
        setQueryString(q, searchData.getBarcode(), "barcode", searchData.isSearchAtStart());
        setQueryString(q, searchData.getDescription(), "description", searchData.isSearchAtStart());
        if (searchData.getCatalogCategory() != null) {
            if (searchData.isRecursiveSearch()) {
                q.setParameterList("categories", categoryList);
            } else {
                q.setParameter("category", searchData.getCatalogCategory());
            }
        }

        // A null limit returns every match.
        if (maxResults != null) {
            q.setMaxResults(maxResults);
        }

        return q.list();
    }

    /**
     * Lower-cases the value to match the lower(...) applied to the columns in the HQL, and leaves
     * it to StringUtils to turn it into a LIKE pattern according to searchAtStart.
     */
    private void setQueryString(Query q, String value, String field, boolean searchAtStart) {
        if (!StringUtils.isEmptyOrNull(value)) {
            q.setString(field, StringUtils.addPercentSign(value.toLowerCase(), searchAtStart));
        }
    }

    /**
     * Walks the category tree breadth-first, using the list itself as the queue: index points at
     * the next category whose children are loaded and appended, and the loop stops once every
     * entry has been visited. For A with children B and C, and D under B, the list grows [A] →
     * [A,B,C] → [A,B,C,D] and ends with four entries. Deleted children and everything beneath them
     * are left out, while the starting category is always included.
     */
    private ArrayList<CatalogCategory> getCategoryAndDescendants(CatalogCategory catalogCategory) {
        ArrayList<CatalogCategory> list = new ArrayList<>();
        list.add(catalogCategory);
        int index = 0;
        do {
            list.addAll(getSession()
                    .createQuery("SELECT ct FROM CatalogCategory ct WHERE ct.parentCatalogCategory = :category AND ct.deleted = false")
                    .setParameter("category", list.get(index)).list());
            index++;
        } while (index < list.size());
        return list;
    }

    private StringList createOrHqlClause(CatalogProductSearchData searchData) {
        StringList conditionList = new StringList(" OR", true);

        if (!StringUtils.isEmptyOrNull(searchData.getCode())) {
            conditionList.add(" lower(cp.code) LIKE :code ");
        }
        if (!StringUtils.isEmptyOrNull(searchData.getName())) {
            conditionList.add(" lower(cp.name) LIKE :name ");
            // The same name pattern is tried against the product type's name, so a product is
            // found by either name.
            conditionList.add(" lower(cp.productType.name) LIKE :name");
        }
        if (!StringUtils.isEmptyOrNull(searchData.getBarcode())) {
            conditionList.add(" lower(cp.productType.barcode) LIKE :barcode ");
        }
        if (!StringUtils.isEmptyOrNull(searchData.getDescription())) {
            conditionList.add(" lower(cp.description) LIKE :description ");
        }

        return conditionList;
    }

    /**
     * Runs a bulk HQL update straight in the database and discards the affected row count.
     * OrderLine objects already loaded in this session keep their old reference until they are
     * reloaded. The three methods below follow the same pattern for other entities that reference
     * a product.
     */
    public void replaceCatalogProductsInOrderLines(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
        Query q = getSession().createQuery("UPDATE OrderLine SET catalogProduct = :new WHERE catalogProduct = :old");
        q.setEntity("old", oldCatalogProduct);
        q.setEntity("new", newCatalogProduct);
        q.executeUpdate();
    }

    public void replaceCatalogProductsInDailyOfferLines(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
        Query q = getSession().createQuery("UPDATE DailyOfferLine SET catalogProduct = :new WHERE catalogProduct = :old");
        q.setEntity("old", oldCatalogProduct);
        q.setEntity("new", newCatalogProduct);
        q.executeUpdate();
    }

    public void replaceCatalogProductsInRegistrations(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
        Query q = getSession().createQuery("UPDATE MealRegistration SET catalogProduct = :new WHERE catalogProduct = :old");
        q.setEntity("old", oldCatalogProduct);
        q.setEntity("new", newCatalogProduct);
        q.executeUpdate();
    }

    public void replaceCatalogProductsInOrgUnitSettings(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
        // Here the column is defaultCatalogProduct rather than catalogProduct.
        Query q = getSession().createQuery("UPDATE OrganizationUnitSettings SET defaultCatalogProduct = :new WHERE defaultCatalogProduct = :old");
        q.setEntity("old", oldCatalogProduct);
        q.setEntity("new", newCatalogProduct);
        q.executeUpdate();
    }

    @Deprecated
    public void resetCatalogProductsTaxType(ProductTypeGroup productTypeGroup, TaxType newTaxType) {
        // Only non-deleted products whose product type belongs to the given group get the new tax
        // type.
        Query q = getSession().createQuery("UPDATE CatalogProduct cp SET cp.taxType = :newTax "
                + "WHERE cp.productType IN (SELECT pt.id FROM ProductType pt WHERE pt.productTypeGroup = :ptg AND cp.deleted = false)");
        q.setParameter("newTax", newTaxType);
        q.setEntity("ptg", productTypeGroup);
        q.executeUpdate();
    }

    public List<CatalogProduct> findAllByProductType(ProductType productType) {
        // There is no deleted filter, so soft-deleted products are returned too.
        Query q = getSession().createQuery("FROM CatalogProduct cp WHERE cp.productType = :pt");
        q.setEntity("pt", productType);
        return q.list();
    }

    public List<CatalogProduct> findAllByProductTypeGroup(ProductTypeGroup productTypeGroup) {
        // A null group selects products whose type has no group, since HQL "= null" would match
        // nothing.
        Query q = getSession().createQuery("SELECT cp FROM CatalogProduct cp JOIN cp.productType pt "
                + (productTypeGroup != null ? "WHERE pt.productTypeGroup = :ptg " : "WHERE pt.productTypeGroup IS NULL ")
                + "AND cp.deleted = false");
        if (productTypeGroup != null) {
            q.setEntity("ptg", productTypeGroup);
        }
        return q.list();
    }

    public List<CatalogProductSummary> getCatalogProductSummaries(Catalog catalog, boolean includeNonActiveCatalogProducts) {
        // A constructor expression builds the summary rows directly. Although the category and tax
        // type are left-joined, the WHERE conditions on categ drop products without a category,
        // while a missing tax type still yields a row with a null tt. Non-active products are
        // included only on request, and rows are ordered by product name.
        Query query = getSession().createQuery("SELECT new si.quasara.blagajna.product.catalog.data.CatalogProductSummary"
                + "(cp.id, cp.name, cp.code, pt.barcode, tt, pt.name, categ.name) "
                + "FROM CatalogProduct cp JOIN cp.productType pt LEFT JOIN cp.taxType tt LEFT JOIN cp.parentCatalogCategory categ "
                + "WHERE cp.deleted = false AND categ.deleted = false AND categ.catalog = :catalog "
                + (includeNonActiveCatalogProducts ? "" : "AND cp.active = true ")
                + "ORDER BY cp.name").setParameter("catalog", catalog);

        List<CatalogProductSummary> summaries = query.list();
        // Indexing by id lets the price rows below be attached in one pass.
        Map<Long, CatalogProductSummary> idsToSummariesMap = new HashMap<>();
        for (CatalogProductSummary catalogProductSummary : summaries) {
            idsToSummariesMap.put(catalogProductSummary.getId(), catalogProductSummary);
        }
        // Fetches, for every product in every catalog, the price rows for which no other row of
        // the same product and price list has a later validFrom, that is, the newest price per
        // price list. The current date plays no part, and two rows sharing the newest validFrom
        // are both returned. For example, prices valid from day 1 and day 5 on one list keep only
        // the day-5 row.
        List<Object[]> priceRows = getSession()
                .createQuery("SELECT cpp.catalogProduct.id, cpp.priceList, cpp.grossPrice FROM CatalogProduct cp JOIN cp.prices cpp "
                        + "WHERE NOT EXISTS (SELECT 1 FROM CatalogProductPrice cpp1 "
                        + "   WHERE cpp1.catalogProduct = cpp.catalogProduct AND cpp1.priceList = cpp.priceList "
                        + "   AND cpp1.validFrom > cpp.validFrom)")
                .list();
        for (Object[] priceRow : priceRows) {
            CatalogProductSummary summary = idsToSummariesMap.get(priceRow[0]);
            // Prices of products outside this catalog, or filtered out above, have no summary and
            // are skipped.
            if (summary != null) {
                summary.addGrossPrice((PriceList) priceRow[1], (Money) priceRow[2]);
            }
        }

        return summaries;
    }

    public CatalogProduct findByBarcode(Catalog catalog, String barcode) {
        // setMaxResults(1) keeps uniqueResult from failing when several products in the catalog
        // share the barcode. No order is given, so which product comes back is unspecified, and
        // null comes back when none matches.
        return (CatalogProduct) getSession().createQuery("SELECT cp FROM CatalogProduct cp JOIN cp.productType pt "
                + "JOIN cp.parentCatalogCategory pcc WHERE pt.barcode=:barcode AND pcc.catalog=:catalog "
                + "AND cp.deleted = false AND pt.deleted = false")
                .setParameter("catalog", catalog)
                .setParameter("barcode", barcode).setMaxResults(1).uniqueResult();
    }

    public CatalogProduct findByCode(Catalog catalog, String code) {
        // Unlike findByCode(String, Catalog), this one does not join the product type, so products
        // whose type is deleted are still found.
        return (CatalogProduct) getSession().createQuery("SELECT cp FROM CatalogProduct cp "
                + "JOIN cp.parentCatalogCategory pcc WHERE cp.code=:code AND pcc.catalog=:catalog "
                + "AND cp.deleted = false")
                .setParameter("catalog", catalog)
                .setParameter("code", code).setMaxResults(1).uniqueResult();
    }

    public List<CatalogProduct> findByBarcodeWithWildcards(Catalog catalog, String barcode) {
        // Stored barcodes may hold wildcard characters from EncodedBarcodeParser.SQL_REGEX, and
        // regexp_replace turns each of them into the LIKE single-character wildcard before the
        // scanned barcode is matched against that pattern. A stored 21gggg5 becomes 21____5, which
        // matches a scanned 2101255. Several products can match, hence a list.
        return getSession().createQuery("SELECT cp FROM CatalogProduct cp JOIN cp.productType pt "
                + "JOIN cp.parentCatalogCategory pcc WHERE :barcode like regexp_replace(pt.barcode, '" + EncodedBarcodeParser.SQL_REGEX + "', '_', 'gi') AND pcc.catalog=:catalog "
                + "AND cp.deleted = false AND pt.deleted = false")
                .setParameter("catalog", catalog).setParameter("barcode", barcode).list();
    }

    public List<CatalogProduct> findTimeProducts(Catalog catalog) {
        return getSession().createQuery("SELECT cp FROM CatalogProduct cp JOIN cp.productType pt "
                + "JOIN cp.parentCatalogCategory pcc WHERE cp.isTimeProduct = true AND pcc.catalog = :catalog "
                + "AND cp.deleted = false AND pt.deleted = false")
                .setParameter("catalog", catalog).list();
    }

    public List<CatalogProduct> findWoltProducts(Catalog catalog) {
        // The sale flag lives in the additional properties, so all non-deleted products of the
        // catalog are loaded and filtered in memory.
        List<CatalogProduct> list = getSession().createQuery("SELECT cp FROM CatalogProduct cp JOIN cp.productType pt "
                + "JOIN cp.parentCatalogCategory pcc WHERE pcc.catalog = :catalog "
                + "AND cp.deleted = false AND pt.deleted = false")
                .setParameter("catalog", catalog).list();
        return list.stream().filter(cp -> {
            return cp.getAdditionalProperties().isSoldOnWolt();
        }).collect(Collectors.toList());
    }

    public CatalogProduct findByCode(String code, Catalog catalog) {
        // Works like findByCode(Catalog, String) but also requires a non-deleted product type;
        // note the swapped argument order.
        return (CatalogProduct) getSession().createQuery("SELECT cp FROM CatalogProduct cp JOIN cp.productType pt "
                + "JOIN cp.parentCatalogCategory pcc WHERE cp.code = :code AND pcc.catalog = :catalog "
                + "AND cp.deleted = false AND pt.deleted = false")
                .setParameter("catalog", catalog).setParameter("code", code).setMaxResults(1).uniqueResult();
    }
}
