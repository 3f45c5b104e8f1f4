/*
 * Checks that a product type group is present and that the catalog products within one group share
 * a tax type. The products of a group are loaded through CatalogProductDAO. Deleted products are
 * skipped when mismatches are collected, and at most two mismatching names are gathered for the
 * error text. The five-argument check uses the caller's session and reports a differing reference
 * product through OnTaxRateMissMatchHandler. The two-argument check opens and closes its own
 * session and throws instead.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.BusinessException;
import si.quasara.common.ValidationException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class ExternalInvoicingValidator {

	public static void validateProductTypeGroup(final ProductTypeGroup productTypeGroup, final String productTypeName) {
		// An empty or null name leaves the placeholder blank; otherwise the name is wrapped in
		// parentheses, e.g. "(Drinks)".
		if (productTypeGroup == null) {
			throw new BusinessException(I18n.i18n("ProtelPlugin.Close.NullProductTypeGroup",
					"Product type {0} needs to be assigned to product type group.",
					StringUtils.isEmptyOrNull(productTypeName) ? "" : "(" + productTypeName + ")"));
		}
	}

	public static void validateTaxRate(final ProductType productType, final TaxType taxType, final CatalogProduct currentCatalogProduct,
			final Session session, final OnTaxRateMissMatchHandler matchHandler) {
		// Looks up the group from the product type, so the type itself must not be null.
		validateTaxRate(productType.getProductTypeGroup(), taxType, currentCatalogProduct, session, matchHandler);
	}

	public static void validateTaxRate(final ProductTypeGroup productTypeGroup, final TaxType taxType, final CatalogProduct currentCatalogProduct,
			final Session session, final OnTaxRateMissMatchHandler matchHandler) {

		List<CatalogProduct> catalogProducts = getCatalogProducts(productTypeGroup, session);
		if (catalogProducts == null || catalogProducts.size() == 0) {
			return;
		}
		// Saving the only product of a group never conflicts with itself.
		if (catalogProducts.size() == 1 && catalogProducts.get(0).equals(currentCatalogProduct)) {
			// product that is being saved is the only one in the group
			return;
		}
		// For example, saving with tax type A into a group whose non-deleted products have A, B
		// and C collects the B and C product names and throws a ValidationException listing them.
		List<String> differentRateProductNames = getDifferentTaxRateProductNames(catalogProducts, taxType);
		if (!differentRateProductNames.isEmpty()) {
			throw new ValidationException(I18n.i18n("ProtelPlugin.ProductValidator.DifferentTaxTypesInGroup", 
					"You have different tax rates on product ({0}) within this product group ({1}).\\nYou should fist set them equal.", 
					StringUtils.build(differentRateProductNames, ", "), productTypeGroup != null ? productTypeGroup.getName() : "- NO GROUP -"));
		}
		// check if tax rate differs from previously saved products
		CatalogProduct referenceCatalogProduct = catalogProducts.get(0);
		// This is reached only when every non-deleted product matches, so a deleted reference product
		// is not compared.
		TaxType otherProductsTaxType = referenceCatalogProduct.getTaxType();
		if (!referenceCatalogProduct.isDeleted() && !areTaxesEqual(otherProductsTaxType, taxType)) {
			matchHandler.handle(currentCatalogProduct, productTypeGroup, otherProductsTaxType);
		}
	}

	public static void validateTaxRate(ProductTypeGroup productTypeGroup, TaxType taxType) {
		// Without a group there is nothing to compare against, so any tax type passes.
		if (productTypeGroup == null) {
			return;
		}

		Session session = HibernateUtils.createSession();
		try {
			List<CatalogProduct> catalogProducts = getCatalogProducts(productTypeGroup, session);
			if (catalogProducts == null || catalogProducts.isEmpty()) {
				return;
			}

			List<String> differentRateProductNames = getDifferentTaxRateProductNames(catalogProducts, taxType);
			// Unlike the session-taking overload, this compares the first loaded product even when
			// it is deleted, and any mismatch throws a BusinessException.
			if (!differentRateProductNames.isEmpty() || !areTaxesEqual(catalogProducts.get(0).getTaxType(),taxType)) {
				throw new BusinessException(I18n.i18n("ProtelPlugin.ProductValidator.DifferentTaxType",
						"Tax type should be the same as on other catalog products ({0}) inside ({1})",
						StringUtils.build(differentRateProductNames, ", "), productTypeGroup.getName()));
			}
		} finally {
			// The session opened here is closed on every path, including the early return and the
			// exception.
			session.close();
		}
	}

	private static boolean areTaxesEqual(TaxType taxType1, final TaxType taxType2) {
		// Two null tax types count as equal and exactly one null counts as different; otherwise
		// compareTo decides.
		return taxType1 == null && taxType2 == null ||
				(taxType1 != null && taxType2 != null) && taxType1.compareTo(taxType2) == 0;
	}

	private static List<String> getDifferentTaxRateProductNames(List<CatalogProduct> catalogProducts, final TaxType taxType) {
		List<String> differentRateProductNames = new ArrayList<>();
		for (CatalogProduct catalogProduct : catalogProducts) {
			if (catalogProduct.isDeleted()) {
				continue;
			}
			TaxType currentTaxType = catalogProduct.getTaxType();
			if (!areTaxesEqual(currentTaxType, taxType)) {
				differentRateProductNames.add(catalogProduct.getName());
			}
			// Collection stops at two names, so error messages list at most two products.
			if (differentRateProductNames.size() == 2) {
				// we have all the info we need
				break;
			}
		}

		return differentRateProductNames;
	}

	private static List<CatalogProduct> getCatalogProducts(final ProductTypeGroup productTypeGroup, final Session session) {
		CatalogProductDAO catProdDao = CatalogProductDAO.getInstance(session);
		return catProdDao.findAllByProductTypeGroup(productTypeGroup);
	}

}
