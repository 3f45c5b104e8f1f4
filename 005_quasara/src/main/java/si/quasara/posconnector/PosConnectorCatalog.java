/*
 * Builds a JAXB-serialisable copy of one stored catalog for POS clients. The id-taking constructor
 * opens a Hibernate session, loads the catalog and walks its category tree depth-first, copying
 * every category into a PosConnectorCatalogCategory and every product into a
 * PosConnectorCatalogProduct. The session closes before the constructor returns, so the finished
 * object holds only plain values. The no-argument constructor and the setters let a binding
 * framework create the object empty and fill it field by field.
 */
package si.quasara.posconnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.hibernate.HibernateUtils;

@XmlRootElement
public class PosConnectorCatalog {

	private Long catalogId;
	private PosConnectorCatalogCategory posConnectorRootCatalogCategory;

	public PosConnectorCatalog() {
		super();
	}

	/**
	 * All loading happens here, while the session is open. If findById returns null, the next line
	 * throws a NullPointerException, and the finally block still closes the session.
	 */
	public PosConnectorCatalog(Long catalogId) {
		this.catalogId = catalogId;

		Session session = HibernateUtils.createSession();
		try {
			Catalog catalog = CatalogDAO.getInstance(session)
					.findById(catalogId, false);

			CatalogCategory rootCategory = catalog.getRootCatalogCategory();
			posConnectorRootCatalogCategory = new PosConnectorCatalogCategory(
					rootCategory.getId(), rootCategory.getName(), rootCategory
							.getCode(), rootCategory.getDescription());
			// Fills the root's products and its whole subtree before the constructor returns.
			setChildChildren(posConnectorRootCatalogCategory, rootCategory);
		} finally {
			session.close();
		}
	}

	/**
	 * Fills posConnectorCategory from category: first its products, then one new node per child,
	 * each filled recursively. The finished child list is attached only at the end. Recursion
	 * depth equals the depth of the category tree. A category without children gets an empty list,
	 * not null.
	 */
	private void setChildChildren(
			PosConnectorCatalogCategory posConnectorCategory,
			CatalogCategory category) {
		// add category products
		setCatalogProductsToCategory(posConnectorCategory, category);

		List<PosConnectorCatalogCategory> childCategories = new ArrayList<>();

		for (CatalogCategory childCategory : category.getChildCategories()) {
			PosConnectorCatalogCategory posConnectorChildCategory = new PosConnectorCatalogCategory(
					childCategory.getId(), childCategory.getName(),
					childCategory.getCode(), childCategory.getDescription());
			childCategories.add(posConnectorChildCategory);

			// add child products
			setCatalogProductsToCategory(posConnectorChildCategory,
					childCategory);

			// find and add category children
			setChildChildren(posConnectorChildCategory, childCategory);
		}

		posConnectorCategory.setChildCategories(childCategories);
	}

	/**
	 * Replaces the node's product list with one entry per source product, each priced at the
	 * active price that getActivePrice returns for a new RuleContext.
	 */
	private void setCatalogProductsToCategory(
			PosConnectorCatalogCategory posConnectorCategory,
			CatalogCategory fromCatalogCategory) {
		List<PosConnectorCatalogProduct> products = new ArrayList<PosConnectorCatalogProduct>();
		for (CatalogProduct catalogProduct : fromCatalogCategory.getProducts()) {
			CatalogProductPrice activePrice = catalogProduct
					.getActivePrice(new RuleContext());

			// If there is no active price, or the price has no gross amount, both amount and
			// currency stay null, so the client gets an unpriced product instead of an error.
			BigDecimal grossPriceAmount = activePrice == null
					|| activePrice.getGrossPrice() == null ? null
					: activePrice.getGrossPrice().getAmount();
			String currencyCode = activePrice == null
					|| activePrice.getGrossPrice() == null ? null
					: activePrice.getGrossPrice().getCurrency().getCode();

			Money grossPrice = activePrice == null ? null : activePrice
					.getGrossPrice();

			// The availability flag is whatever isActive(true) reports for the product.
			products.add(new PosConnectorCatalogProduct(
					catalogProduct.getId(), catalogProduct.getName(),
					catalogProduct.getCode(), catalogProduct.getDescription(),
					grossPriceAmount, currencyCode, catalogProduct
							.isActive(true)));
		}
		posConnectorCategory.setProducts(products);
	}

	public PosConnectorCatalogCategory getPosConnectorRootCatalogCategory() {
		return posConnectorRootCatalogCategory;
	}

	public void setPosConnectorRootCatalogCategory(
			PosConnectorCatalogCategory posConnectorRootCatalogCategory) {
		this.posConnectorRootCatalogCategory = posConnectorRootCatalogCategory;
	}

	public Long getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(Long catalogId) {
		this.catalogId = catalogId;
	}
}
