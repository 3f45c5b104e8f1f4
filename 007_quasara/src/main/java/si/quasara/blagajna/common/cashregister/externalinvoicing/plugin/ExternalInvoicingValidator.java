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

/**
 * Static checks that keep all non-deleted catalog products of one product type group on the same
 * tax type.
 */
public class ExternalInvoicingValidator {

    public static void validateProductTypeGroup(ProductTypeGroup productTypeGroup, String productTypeName) {
        if (productTypeGroup == null) {
            throw new BusinessException(I18n.i18n("ProtelPlugin.Close.NullProductTypeGroup",
                            "Product type ({0}) needs to be assigned to product type group.", new Object[]{productTypeName}));
        }
    }

    /**
     * Uses the group of productType, so productType must not be null; a null group is passed on
     * unchanged.
     */
    public static void validateTaxRate(ProductType productType, TaxType taxType, CatalogProduct catalogProduct, Session session,
                                       OnTaxRateMissMatchHandler matchHandler) {
        validateTaxRate(productType.getProductTypeGroup(), taxType, catalogProduct, session, matchHandler);
    }
    
    /**
     * Returns without checking when the group has no catalog products. Throws a
     * ValidationException naming up to two non-deleted other products whose tax type differs from
     * the first other product's. Otherwise calls matchHandler when that tax type differs from taxType.
     */
    public static void validateTaxRate(ProductTypeGroup productTypeGroup, TaxType taxType, CatalogProduct catalogProduct, Session session,
                                       OnTaxRateMissMatchHandler matchHandler) {
        List<CatalogProduct> catalogProducts = getCatalogProducts(productTypeGroup, session);
        if(catalogProducts == null || catalogProducts.size() == 0) {
            return;
        } 
        if (catalogProducts.size() == 1 && catalogProducts.get(0).equals(catalogProduct)) {
            // the product being saved is the only one in the group,
            // so there is nothing to compare it with
            return;
        }
        // The other products are compared with the first of them, leaving out catalogProduct.
        List<CatalogProduct> otherProducts = new ArrayList<>(catalogProducts);
        otherProducts.remove(catalogProduct);
        CatalogProduct referenceCatalogProduct = otherProducts.get(0);
        TaxType otherProductsTaxType = referenceCatalogProduct.getTaxType();
        List<String> differentRateProductNames = getDifferentTaxRateProductNames(otherProducts, otherProductsTaxType);
        if (!differentRateProductNames.isEmpty()) {
            throw new ValidationException(
                    I18n.i18n("ProtelPlugin.ProductValidator.DifferentTaxTypesInGroup",
                            "You have different tax rates on product ({0}) within this product group ({1}).\\n"
                                    + "You should fist set them equal.",
                            new Object[]{StringUtils.build(differentRateProductNames, ", "),
                            productTypeGroup != null ? productTypeGroup.getName() : "- NO GROUP -"}));
        }
        // Deleted products are skipped by the scan above, so a deleted first product is not
        // compared either.
        if (!referenceCatalogProduct.isDeleted() && !areTaxesEqual(otherProductsTaxType, taxType)) {
            matchHandler.handle(catalogProduct, productTypeGroup, otherProductsTaxType);
        }
    }
   
    
    /**
     * Opens and closes its own session. Unlike the overload above, any difference throws a
     * BusinessException and no handler is called.
     */
    public static void validateTaxRate(ProductTypeGroup productTypeGroup, TaxType taxType) {
        if(productTypeGroup == null) {
            // catalog product is not assigned to any product type group,
            // which means that we do not have to validate its tax type
            return;
        }
        Session session = HibernateUtils.createSession();
        try {
            List<CatalogProduct> catalogProducts = getCatalogProducts(productTypeGroup, session);
            if ((catalogProducts != null) && (!catalogProducts.isEmpty())) {
                List<String> differentRateProductNames = getDifferentTaxRateProductNames(catalogProducts, taxType);
                if (differentRateProductNames.isEmpty()) {
                    CatalogProduct cp = catalogProducts.get(0);
                    TaxType otherProductsTaxType = cp.getTaxType();
                    if(areTaxesEqual(otherProductsTaxType, taxType)) {
                        return;
                    }
                }
                // Also reached when no names were collected but the first product's tax type
                // differs, so {0} may be empty.
                throw new BusinessException(
                        I18n.i18n("ProtelPlugin.ProductValidator.DifferentTaxType",
                                "Tax type should be the same as on other catalog products ({0}) inside ({1})",
                                new Object[]{StringUtils.build(differentRateProductNames, ", "),productTypeGroup.getName()}));
            }
        } finally {
            session.close();
        }
    }

    /**
     *
     * @param taxType1 first tax type
     * @param taxType2 second tax type
     * @return true if first tax type is equal to second tax type, or both are equal null (default tax rate)
     */
    private static boolean areTaxesEqual(TaxType taxType1, TaxType taxType2) {
        // A null tax type stands for the default rate and matches only another null. Non-null
        // types are matched by compareTo, not equals.
        return (taxType1 == null && taxType2 == null) || (taxType1 != null && taxType2 != null && taxType1.compareTo(taxType2) == 0);
    }

    private static List<String> getDifferentTaxRateProductNames(List<si.quasara.blagajna.product.catalog.data.CatalogProduct> catalogProducts,
                                                                TaxType taxType) {
        List<String> differentRateProductNames = new ArrayList<>();
        for(CatalogProduct catalogProduct : catalogProducts) {
            if (catalogProduct.isDeleted()) {
                continue;
            }
            TaxType currentTaxType = catalogProduct.getTaxType();
            if (!areTaxesEqual(currentTaxType, taxType)) {
                differentRateProductNames.add(catalogProduct.getName());
            }
            // Stops after two mismatches, so the error messages list at most two names.
            if(differentRateProductNames.size() == 2) {
                break;
            }
        }
        return differentRateProductNames;
    }

    private static List<CatalogProduct> getCatalogProducts(ProductTypeGroup productTypeGroup, Session session) {
        CatalogProductDAO catProdDao = CatalogProductDAO.getInstance(session);
        return catProdDao.findAllByProductTypeGroup(productTypeGroup);
    }
}
