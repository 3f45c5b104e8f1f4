/*
 * Queries and bulk-updates catalog products through HQL on the session the DAO was created with.
 * findAll turns search data into one query in which the free-text conditions are joined by OR and
 * the category filter by AND. The same non-empty checks decide both which clauses exist and which
 * parameters get bound, so the two places must stay in step. Other methods find products by
 * barcode, code, product type or group, repoint references from one product to another across
 * several entities, and build lightweight summaries carrying each product's latest price per price
 * list.
 */
package si.quasara.blagajna.product.catalog.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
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

	/**
	 * Returns an empty list before any query runs when the category is not persistent. Deleted
	 * products are excluded unless the search asks for them, and the product type is fetch-joined.
	 * When maxResults is not null it caps the number of rows.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List findAll(CatalogProductSearchData searchData, Integer maxResults) {
		
		if (searchData.getCatalogCategory() != null && !HibernateUtils.isPersistent(searchData.getCatalogCategory()))
			return new ArrayList<CatalogProduct>();

		StringList conditionList = createOrHqlClause(searchData);
		StringList andConditionList = new StringList(" AND", true);
		
		ArrayList<CatalogCategory> categoryList = null; 
		if (searchData.getCatalogCategory() != null) {
			if (searchData.isRecursiveSearch()) {
				// A recursive search needs the whole category subtree as an IN list, and that list
				// is gathered here before the query is built.
				categoryList = getCategoryAndDescendants(searchData.getCatalogCategory());
				andConditionList.add(" cp.parentCatalogCategory IN (:categories) ");
			} else {
				andConditionList.add(" cp.parentCatalogCategory = :category ");
			}						
		}
		
		StringBuilder sb = new StringBuilder(
				"SELECT DISTINCT cp FROM CatalogProduct cp "
				+ "JOIN FETCH cp.productType pt "
				+ "WHERE 1=1 "
				+ (searchData.isShowDeletedProducts() ? "" : "AND cp.deleted = false ")
			);
		
		// WHERE 1=1 lets every later condition start with AND. The merged conditions are appended
		// only when non-empty, so an empty search still yields valid HQL.
		StringList allConditions = HqlUtils.createAllConditionHqlClause(andConditionList, conditionList);

		if (!allConditions.isEmpty()) {
			sb.append("AND").append(allConditions.toString());
		}

		Query q = getSession().createQuery(sb.toString());

		// Each bind is skipped for an empty value, matching createOrHqlClause, which leaves the
		// clause out in that case. Binding a parameter name that the query lacks makes Hibernate
		// throw.
		setQueryString(q, searchData.getCode(), "code", searchData.isSearchAtStart());
		setQueryString(q, searchData.getName(), "name", searchData.isSearchAtStart());
		setQueryString(q, searchData.getBarcode(), "barcode", searchData.isSearchAtStart());				
		setQueryString(q, searchData.getDescription(), "description", searchData.isSearchAtStart());				

		if (searchData.getCatalogCategory() != null) {
			if (searchData.isRecursiveSearch()) {
				// categoryList is non-null here because the same two conditions above filled it.
				q.setParameterList("categories", categoryList);
			} else {
				q.setParameter("category", searchData.getCatalogCategory());
			}			
		}
		if (maxResults != null) {
			q.setMaxResults(maxResults);
		}
		return q.list();
	}

	/**
	 * Lowercases the value to match the lower() calls in the clauses. addPercentSign receives
	 * searchAtStart to choose where the wildcard goes.
	 */
	private void setQueryString(Query q, String value, String field, boolean searchAtStart) {
		if (!StringUtils.isEmptyOrNull(value))
			q.setString(field, StringUtils.addPercentSign(value.toLowerCase(), searchAtStart));
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<CatalogCategory> getCategoryAndDescendants(CatalogCategory catalogCategory) {
		ArrayList<CatalogCategory> list = new ArrayList<>();
		list.add(catalogCategory);
		int index = 0;
		do {
			list.addAll(
				getSession()
					.createQuery("SELECT ct FROM CatalogCategory ct "
							+ "WHERE ct.parentCatalogCategory = :category "
							+ "AND ct.deleted = false")
					.setParameter("category", list.get(index)).list()
			);
			index++;
		} while(index < list.size());
		
		return list;
	}

	/**
	 * A name adds two alternatives that share the name parameter, so the term can match either the
	 * product name or its product type name. The list is empty when all four fields are empty.
	 */
	private StringList createOrHqlClause(CatalogProductSearchData searchData) {
		StringList conditionList = new StringList(" OR", true);

		if (!StringUtils.isEmptyOrNull(searchData.getCode())) {
			conditionList.add(" lower(cp.code) LIKE :code ");
		}
		if (!StringUtils.isEmptyOrNull(searchData.getName())) {
			conditionList.add(" lower(cp.name) LIKE :name ");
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
	 * Bulk HQL update run directly in the database. It bypasses entities already loaded in the
	 * session, so OrderLine objects held there keep the old product until they are refreshed.
	 */
	public void replaceCatalogProductsInOrderLines(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
		Query q = getSession().createQuery("UPDATE OrderLine SET catalogProduct = :new WHERE catalogProduct = :old");
		q.setEntity("old", oldCatalogProduct);
		q.setEntity("new", newCatalogProduct);
		q.executeUpdate();
	}
	
	/**
	 * Same bulk update as for order lines, applied to daily offer lines.
	 */
	public void replaceCatalogProductsInDailyOfferLines(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
		Query q = getSession().createQuery("UPDATE DailyOfferLine SET catalogProduct = :new WHERE catalogProduct = :old");
		q.setEntity("old", oldCatalogProduct);
		q.setEntity("new", newCatalogProduct);
		q.executeUpdate();
	}

	/**
	 * Same bulk update, applied to registrations.
	 */
	public void replaceCatalogProductsInRegistrations(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
		Query q = getSession().createQuery("UPDATE Registration SET catalogProduct = :new WHERE catalogProduct = :old");
		q.setEntity("old", oldCatalogProduct);
		q.setEntity("new", newCatalogProduct);
		q.executeUpdate();
	}

	/**
	 * Same bulk update, but on defaultCatalogProduct instead of catalogProduct.
	 */
	public void replaceCatalogProductsInOrgUnitSettings(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
		Query q = getSession().createQuery("UPDATE OrganizationUnitSettings SET defaultCatalogProduct = :new WHERE defaultCatalogProduct = :old");
		q.setEntity("old", oldCatalogProduct);
		q.setEntity("new", newCatalogProduct);
		q.executeUpdate();
	}

	@Deprecated
	public void resetCatalogProductsTaxType(ProductTypeGroup productTypeGroup, TaxType newTaxType) {
		Query q = getSession().createQuery(
				"UPDATE CatalogProduct cp SET cp.taxType = :newTax "
				+ "WHERE cp.productType IN (SELECT pt.id FROM ProductType pt "
				+ "WHERE pt.productTypeGroup = :ptg AND cp.deleted = false)");
		q.setParameter("newTax", newTaxType);
		q.setEntity("ptg", productTypeGroup);
		q.executeUpdate(); 
	}
	
	@SuppressWarnings("unchecked")
	public List<CatalogProduct> findAllByProductType(ProductType productType) {
		Query q = getSession().createQuery("FROM CatalogProduct cp WHERE cp.productType = :pt");
		q.setEntity("pt", productType);
		return q.list();
	}
	
	@SuppressWarnings("unchecked")
	public List<CatalogProduct> findAllByProductTypeGroup(ProductTypeGroup productTypeGroup) {
		// A null group selects products whose type has no group, because an equality test against
		// null would match nothing. The ptg parameter is bound only when the clause uses it.
		Query q = getSession().createQuery(
				"SELECT cp FROM CatalogProduct cp JOIN cp.productType pt "
				+ ( (productTypeGroup != null) ? "WHERE pt.productTypeGroup = :ptg " : "WHERE pt.productTypeGroup IS NULL ")
				+ "AND cp.deleted = false");
		if (productTypeGroup != null) {
			q.setEntity("ptg", productTypeGroup);
		}
		return q.list();
	}

	/**
	 * Finds minimum-sized catalog product summaries.
	 */
	public List<CatalogProductSummary> getCatalogProductSummaries(Catalog catalog, boolean includeNonActiveCatalogProducts) {
		// The WHERE conditions on categ require a category, so products without one drop out
		// despite the left join. Products without a tax type stay in, with a null tax type.
		// Summaries are ordered by product name.
		Query query = getSession()
			.createQuery(
				"SELECT new si.quasara.blagajna.product.catalog.data.CatalogProductSummary"
				+ "(cp.id, cp.name, cp.code, pt.barcode, tt, pt.name, categ.name) "
				+ "FROM CatalogProduct cp "
				+ "JOIN cp.productType pt "
				+ "LEFT JOIN cp.taxType tt "
				+ "LEFT JOIN cp.parentCatalogCategory categ "
				+ "WHERE cp.deleted = false "
				+ "AND categ.deleted = false "
				+ "AND categ.catalog = :catalog "
				+ (includeNonActiveCatalogProducts ? "" : "AND cp.active = true ")
				+ "ORDER BY cp.name")
			.setParameter("catalog", catalog);

		@SuppressWarnings("unchecked")
		List<CatalogProductSummary> summaries = query.list();

		// Indexes the summaries by id so that the price pass can attach prices in a single loop.
		Map<Long, CatalogProductSummary> idsToSummariesMap = new HashMap<>();
		for(CatalogProductSummary catalogProductSummary :summaries) {
			idsToSummariesMap.put(catalogProductSummary.getId(), catalogProductSummary);
		}

		@SuppressWarnings("unchecked")
		List<Object[]> priceRows = getSession()
			.createQuery(
				"SELECT cpp.catalogProduct.id, cpp.priceList, cpp.grossPrice "
				+ "FROM CatalogProduct cp "
				+ "JOIN cp.prices cpp "
				+ "WHERE NOT EXISTS "
				+ "(SELECT 1 FROM CatalogProductPrice cpp1 "
				+ "   WHERE cpp1.catalogProduct = cpp.catalogProduct "
				+ "   AND cpp1.priceList = cpp.priceList "
				+ "   AND cpp1.validFrom > cpp.validFrom)")
			.list();
		
		for(Object[] priceRow :priceRows) {
			// priceRow[0] is the product id, used as a Long key. Prices for products outside these
			// summaries are ignored.
			CatalogProductSummary summary = idsToSummariesMap.get(priceRow[0]);
			if (summary != null) {
				summary.addGrossPrice((PriceList) priceRow[1], (Money) priceRow[2]);
			}
		}
		
		return summaries;
		
	} // end getCatalogProductSummaries()

	/**
	 * setMaxResults(1) keeps uniqueResult from failing when several products share the barcode,
	 * but with no ordering the row returned is not fixed. Returns null when nothing matches.
	 */
	public CatalogProduct findByBarcode(Catalog catalog, String barcode) {
		return (CatalogProduct) this.getSession().createQuery(
				"SELECT cp FROM CatalogProduct cp "
				+ "JOIN cp.productType pt "
				+ "JOIN cp.parentCatalogCategory pcc "
				+ "WHERE pt.barcode=:barcode "
				+ "AND pcc.catalog=:catalog "
				+ "AND cp.deleted = false "
				+ "AND pt.deleted = false")
			.setParameter("catalog", catalog)
			.setParameter("barcode", barcode)
			.setMaxResults(1)
			.uniqueResult();
	}

	/**
	 * Same single-row approach as findByBarcode, but matching the product code; the product type
	 * is not checked for deletion here.
	 */
	public CatalogProduct findByCode(Catalog catalog, String code) {
		return (CatalogProduct) this.getSession().createQuery(
				"SELECT cp FROM CatalogProduct cp "
				+ "JOIN cp.parentCatalogCategory pcc "
				+ "WHERE cp.code=:code "
				+ "AND pcc.catalog=:catalog "
				+ "AND cp.deleted = false")
			.setParameter("catalog", catalog)
			.setParameter("code", code)
			.setMaxResults(1)
			.uniqueResult();
	}

	/**
	 * The stored barcode acts as the pattern. regexp_replace turns each q, Q, x, X or # into the
	 * LIKE single-character wildcard, so a stored 123XX matches an input of 12345. Any percent
	 * sign or underscore in a stored barcode also acts as a wildcard.
	 */
	public List<CatalogProduct> findByBarcodeWithWildcards(Catalog catalog, String barcode) {
		List<CatalogProduct> found = this.getSession().createQuery(
				"SELECT cp FROM CatalogProduct cp "
				+ "JOIN cp.productType pt "
				+ "JOIN cp.parentCatalogCategory pcc "
				+ "WHERE :barcode like regexp_replace(pt.barcode, '[qQxX#]', '_', 'gi') "
				+ "AND pcc.catalog=:catalog "
				+ "AND cp.deleted = false "
				+ "AND pt.deleted = false")
			.setParameter("catalog", catalog)
			.setParameter("barcode", barcode)
			.list();
		return found;
	}
}
