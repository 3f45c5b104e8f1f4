/*
 * Hibernate queries and bulk updates over catalog products in one session. Text search builds HQL
 * from the filled search fields plus an optional category subtree, and binds a parameter only for
 * each condition it added. Other methods look up products by product type, product type group or
 * barcode, including barcode templates with wildcards. They also move references from one product
 * to another in order lines, daily offer lines, registrations and unit settings. Summaries combine
 * a product query with a separate query for current prices, joined in memory by id.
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
	 * Returns at most maxResults rows when that is given, and otherwise all matches. Deleted
	 * products are left out unless the search asks for them.
	 */
	public List findAll(CatalogProductSearchData searchData, Integer maxResults) {
		if (searchData.getCatalogCategory() != null) {
			if (!HibernateUtils.isPersistent(searchData.getCatalogCategory())) {
				// An unsaved category cannot contain any products
				return new ArrayList<CatalogProduct>();
			}
		}

		// Text conditions are joined with OR, while the category condition goes into a separate
		// AND list, and HqlUtils combines the two lists.
		StringList conditionList = this.createOrHqlClause(searchData);

		StringList andConditionList = new StringList(" AND", true);
		ArrayList<CatalogCategory> categoryList = null;

		if (searchData.getCatalogCategory() != null) {
			if (searchData.isRecursiveSearch()) {
				// For a recursive search the category is expanded to itself plus all its
				// non-deleted descendants, and is matched with IN.
				categoryList = this.getCategoryAndDescendants(searchData.getCatalogCategory());
				andConditionList.add(" cp.parentCatalogCategory IN (:categories) ");
			} else {
				andConditionList.add(" cp.parentCatalogCategory = :category ");
			}
		}

		// WHERE 1=1 lets each later condition start with AND. JOIN FETCH loads the product type
		// with each product, and DISTINCT keeps one row per product.
		StringBuilder sb = new StringBuilder("SELECT DISTINCT cp FROM CatalogProduct cp JOIN FETCH cp.productType pt WHERE 1=1 "
				+ (searchData.isShowDeletedProducts() ? "" : "AND cp.deleted = false "));

		StringList allConditions = HqlUtils.createAllConditionHqlClause(andConditionList, conditionList);

		if (!allConditions.isEmpty()) {
			sb.append("AND").append(allConditions.toString());
		}

		Query q = this.getSession().createQuery(sb.toString());
		// Each parameter is bound under the same non-empty test that added its condition in
		// createOrHqlClause, so every named parameter in the HQL is bound and no extra one is set.
		this.setQueryString(q, searchData.getCode(), "code", searchData.isSearchAtStart());
		this.setQueryString(q, searchData.getName(), "name", searchData.isSearchAtStart());
		this.setQueryString(q, searchData.getBarcode(), "barcode", searchData.isSearchAtStart());
		this.setQueryString(q, searchData.getDescription(), "description", searchData.isSearchAtStart());

		if (searchData.getCatalogCategory() != null) {
			if (searchData.isRecursiveSearch()) {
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
	 * Lowercases the value to match the lower() calls in the conditions before StringUtils adds
	 * the LIKE percent signs. Empty or null values are skipped.
	 */
	private void setQueryString(Query q, String value, String field, boolean searchAtStart) {
		if (!StringUtils.isEmptyOrNull(value)) {
			q.setString(field, StringUtils.addPercentSign(value.toLowerCase(), searchAtStart));
		}
	}

	/**
	 * Breadth-first walk that uses the list itself as the queue; index points at the next category
	 * whose non-deleted children are appended. With root A, children B and C, and D under B, the
	 * list grows from [A] to [A,B,C] to [A,B,C,D], and the loop stops once index reaches 4. The
	 * root is kept even if it is deleted.
	 */
	private ArrayList<CatalogCategory> getCategoryAndDescendants(CatalogCategory catalogCategory) {
		ArrayList<CatalogCategory> list = new ArrayList<CatalogCategory>();

		list.add(catalogCategory);

		int index = 0;

		do {
			list.addAll(this
					.getSession()
					.createQuery(
							"SELECT ct FROM CatalogCategory ct WHERE ct.parentCatalogCategory = :category AND ct.deleted = false")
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

		// The name term is searched in both the product name and its product type name, and both
		// conditions share one :name parameter.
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
	 * The four replace methods run bulk HQL updates that move every reference from the old product
	 * to the new one. As bulk statements they bypass the session, so entities already loaded keep
	 * their old values.
	 */
	public void replaceCatalogProductsInOrderLines(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
		Query q = this.getSession().createQuery("UPDATE OrderLine SET catalogProduct = :new WHERE catalogProduct = :old");
		q.setEntity("old", oldCatalogProduct);
		q.setEntity("new", newCatalogProduct);
		q.executeUpdate();
	}

	public void replaceCatalogProductsInDailyOfferLines(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
		Query q = this.getSession().createQuery("UPDATE DailyOfferLine SET catalogProduct = :new WHERE catalogProduct = :old");
		q.setEntity("old", oldCatalogProduct);
		q.setEntity("new", newCatalogProduct);
		q.executeUpdate();
	}

	public void replaceCatalogProductsInRegistrations(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
		Query q = this.getSession().createQuery("UPDATE Registration SET catalogProduct = :new WHERE catalogProduct = :old");
		q.setEntity("old", oldCatalogProduct);
		q.setEntity("new", newCatalogProduct);
		q.executeUpdate();
	}

	public void replaceCatalogProductsInOrgUnitSettings(CatalogProduct oldCatalogProduct, CatalogProduct newCatalogProduct) {
		Query q = this.getSession().createQuery(
				"UPDATE OrganizationUnitSettings SET defaultCatalogProduct = :new WHERE defaultCatalogProduct = :old");
		q.setEntity("old", oldCatalogProduct);
		q.setEntity("new", newCatalogProduct);
		q.executeUpdate();
	}

	@Deprecated
	public void resetCatalogProductsTaxType(ProductTypeGroup productTypeGroup, TaxType newTaxType) {
		Query q = this
				.getSession()
				.createQuery(
						"UPDATE CatalogProduct cp SET cp.taxType = :newTax WHERE cp.productType IN " +
								"(SELECT pt.id FROM ProductType pt WHERE pt.productTypeGroup = :ptg AND cp.deleted = false)");
		q.setParameter("newTax", newTaxType);
		q.setEntity("ptg", productTypeGroup);
		q.executeUpdate();
	}

	/**
	 * Unlike the group lookup below, this includes deleted products.
	 */
	public List<CatalogProduct> findAllByProductType(ProductType productType) {
		Query q = this.getSession().createQuery("FROM CatalogProduct cp WHERE cp.productType = :pt");
		q.setEntity("pt", productType);

		return q.list();
	}

	public List<CatalogProduct> findAllByProductTypeGroup(ProductTypeGroup productTypeGroup) {
		Query q = this
				.getSession()
				.createQuery(
						"SELECT cp FROM CatalogProduct cp JOIN cp.productType pt WHERE pt.productTypeGroup = :ptg AND cp.deleted = false");
		q.setEntity("ptg", productTypeGroup);

		return q.list();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<CatalogProductSummary> getCatalogProductSummaries(Catalog catalog, boolean includeNonActiveCatalogProducts) {
		Query query = this
				.getSession()
				.createQuery(
						"SELECT new " +
								""
								+ "si.quasara.blagajna.product.catalog.data.CatalogProductSummary" +
								"(cp.id, cp.name, cp.code, pt.barcode, tt, pt.name, categ.name) "
								+ "FROM CatalogProduct cp JOIN cp.productType pt LEFT JOIN cp.taxType tt "
								+ "LEFT JOIN cp.parentCatalogCategory categ WHERE "
								+ "cp.deleted = false AND categ.deleted = false AND categ.catalog = :catalog "
								+ (includeNonActiveCatalogProducts ? "" : "AND cp.active = true ") + "ORDER BY cp.name").setParameter("catalog",
						catalog);

		List<CatalogProductSummary> summaries = query.list();
		Map<Long, CatalogProductSummary> idsToSummariesMap = new HashMap<Long, CatalogProductSummary>();

		for (CatalogProductSummary catalogProductSummary : summaries) {
			idsToSummariesMap.put(catalogProductSummary.getId(), catalogProductSummary);
		}

		// The second query picks, for each product and price list, the price rows that have no
		// later validFrom, which is the current price. It is not limited to the catalog, so rows
		// whose id is not among the summaries are skipped. All rows sharing the latest validFrom
		// pass.
		List<Object[]> priceRows = this
				.getSession()
				.createQuery(
						"SELECT cpp.catalogProduct.id, cpp.priceList, cpp.grossPrice FROM CatalogProduct cp JOIN cp.prices cpp "
								+ "WHERE NOT EXISTS (SELECT 1 FROM CatalogProductPrice cpp1 "
								+ "   WHERE cpp1.catalogProduct = cpp.catalogProduct AND cpp1.priceList = cpp.priceList "
								+ "   AND cpp1.validFrom > cpp.validFrom)").list();

		for (Object[] priceRow : priceRows) {
			CatalogProductSummary summary = idsToSummariesMap.get(priceRow[0]);

			if (summary != null) {
				summary.addGrossPrice((PriceList)priceRow[1], (Money)priceRow[2]);
			}
		}

		return summaries;
	}

	/**
	 * setMaxResults(1) stops uniqueResult from failing when several products share the barcode. It
	 * returns null when nothing matches.
	 */
	public CatalogProduct findByBarcode(Catalog catalog, String barcode) {
		return (CatalogProduct)this
				.getSession()
				.createQuery(
						"SELECT cp FROM CatalogProduct cp JOIN cp.productType pt JOIN cp.parentCatalogCategory pcc "
								+ "WHERE pt.barcode=:barcode AND pcc.catalog=:catalog AND cp.deleted = false AND pt.deleted = false")
				.setParameter("catalog", catalog).setParameter("barcode", barcode).setMaxResults(1).uniqueResult();
	}

	@SuppressWarnings("unchecked")
	public List<CatalogProduct> findByBarcodeWithWildcards(Catalog catalog, String barcode) {
		return (List<CatalogProduct>)this
				.getSession()
				.createQuery(
						"SELECT cp FROM CatalogProduct cp JOIN cp.productType pt JOIN cp.parentCatalogCategory pcc "
								+ "WHERE :barcode like regexp_replace(pt.barcode, '[qQxX#]', '_', 'gi') "
								+ "AND pcc.catalog=:catalog AND cp.deleted = false AND pt.deleted = false")
				.setParameter("catalog", catalog).setParameter("barcode", barcode).list();
	}
}
