/*
 * Static checks that a product type group is set and that the catalog products in one group share
 * a tax type. The session-taking validateTaxRate compares the group's other products with each
 * other and throws ValidationException on a mismatch. It hands a difference between them and the
 * proposed tax type to an OnTaxRateMissMatchHandler. The two-argument form opens its own session
 * and throws BusinessException instead. Both go through areTaxesEqual and
 * getDifferentTaxRateProductNames.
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

  public static void validateProductTypeGroup(ProductTypeGroup productTypeGroup,
      String productTypeName) {
    if (productTypeGroup == null) {
      throw new BusinessException(
          I18n.i18n("ProtelPlugin.Close.NullProductTypeGroup",
              "Product type ({0}) needs to be assigned to product type group.",
              productTypeName));
    }
  }

  public static void validateTaxRate(ProductType productType, TaxType taxType,
      CatalogProduct catalogProduct, Session session,
      OnTaxRateMissMatchHandler matchHandler) {
    validateTaxRate(productType.getProductTypeGroup(), taxType, catalogProduct, session,
        matchHandler);
  }

  public static void validateTaxRate(ProductTypeGroup productTypeGroup, TaxType taxType,
      CatalogProduct catalogProduct, Session session,
      OnTaxRateMissMatchHandler matchHandler) {
    List<CatalogProduct> catalogProducts = getCatalogProducts(productTypeGroup, session);
    // When the group has no products, or holds only catalogProduct itself, there is nothing to
    // compare and validation passes.
    if (catalogProducts == null || catalogProducts.size() == 0) {
      return;
    } else if (catalogProducts.size() == 1 && catalogProducts.get(0).equals(catalogProduct)) {
      return;
    } else {
      // The list compares the other products in the group with the first of them, leaving out
      // catalogProduct if it is already a member. A single product on another rate is enough to
      // throw.
      List<CatalogProduct> otherProducts = new ArrayList<CatalogProduct>(catalogProducts);
      // remove(Object) drops the first element equal to catalogProduct and leaves the list
      // unchanged when it is absent. The list still has at least one element, since the case of
      // catalogProduct alone returned above.
      otherProducts.remove(catalogProduct);
      CatalogProduct referenceCatalogProduct = otherProducts.get(0);
      TaxType otherProductsTaxType = referenceCatalogProduct.getTaxType();
      List<String> differentRateProductNames = getDifferentTaxRateProductNames(otherProducts,
          otherProductsTaxType);
      // Example: the group holds A at 22%, B at 22% and C at 9.5%, and catalogProduct is A. The
      // others are B and C, B's 22% is the reference, and C differs, so this throws.
      if (!differentRateProductNames.isEmpty()) {
        throw new ValidationException(
            I18n.i18n("ProtelPlugin.ProductValidator.DifferentTaxTypesInGroup",
                "You have different tax rates on product ({0}) within this product group ({1}).\\n"
                    + "You should fist set them equal.",
                StringUtils.build(differentRateProductNames, ", "), productTypeGroup.getName()));
      }

      // The handler gets the group's rate, not the proposed one. Example: with B and C both at 22%
      // and taxType 9.5%, the handler is asked to set 22% on the product.
      if (!areTaxesEqual(otherProductsTaxType, taxType)) {
        matchHandler.handle(catalogProduct, productTypeGroup, otherProductsTaxType);
      }
    }
  }

  /**
   * Every catalog product found in the group must match taxType. No product is left out and no
   * handler is asked, and a null group passes.
   */
  public static void validateTaxRate(ProductTypeGroup productTypeGroup, TaxType taxType) {
    if (productTypeGroup == null) {
      return;
    }
    // Own session, closed in finally even when the exception is thrown.
    Session session = HibernateUtils.createSession();
    try {
      List<CatalogProduct> catalogProducts = getCatalogProducts(productTypeGroup, session);
      if (catalogProducts == null || catalogProducts.isEmpty()) {
        return;
      }
      List<String> differentRateProductNames = getDifferentTaxRateProductNames(catalogProducts,
          taxType);
      // The message lists at most two product names, because the name list is capped at two.
      if (!differentRateProductNames.isEmpty() || !areTaxesEqual(catalogProducts.get(0).getTaxType(), taxType)) {
        throw new BusinessException(
            I18n.i18n("ProtelPlugin.ProductValidator.DifferentTaxType",
                "Tax type should be the same as on other catalog products ({0}) inside ({1})",
                StringUtils.build(differentRateProductNames, ", "), productTypeGroup.getName()));
      }
    } finally {
      session.close();
    }
  }

  private static boolean areTaxesEqual(TaxType taxType1, TaxType taxType2) {
    // Two nulls count as equal and a single null does not. Otherwise equality comes from compareTo
    // returning 0, not from equals.
    return (taxType1 == null && taxType2 == null) ||
        (taxType1 != null && taxType2 != null && taxType1.compareTo(taxType2) == 0);
  }

  private static List<String> getDifferentTaxRateProductNames(List<CatalogProduct> catalogProducts,
      TaxType taxType) {
    List<String> differentRateProductNames = new ArrayList<String>();
    for (CatalogProduct catalogProduct : catalogProducts) {
      TaxType currentTaxType = catalogProduct.getTaxType();
      if (!areTaxesEqual(currentTaxType, taxType)) {
        differentRateProductNames.add(catalogProduct.getName());
      }
      // The check runs after adding, so the list never holds more than two names. The scan also
      // stops early once two mismatches are found.
      if (differentRateProductNames.size() == 2) {
        break;
      }
    }
    return differentRateProductNames;
  }

  private static List<CatalogProduct> getCatalogProducts(ProductTypeGroup productTypeGroup,
      Session session) {
    CatalogProductDAO catProdDao = CatalogProductDAO.getInstance(session);
    // Uses the caller's session. Closing it is left to whoever opened it.
    return catProdDao.findAllByProductTypeGroup(productTypeGroup);
  }

}
