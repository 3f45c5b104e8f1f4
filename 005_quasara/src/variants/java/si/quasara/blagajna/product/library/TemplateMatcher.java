/*
 * Links one purchasing template and its parent stock template to stored product types, then links
 * the stock template's selling children. match runs the purchasing step first. That step finds the
 * purchasing product by barcode, falling back to purchasing siblings, and sets the stock template
 * to the single non-deleted component of that product's current bill of material. The selling step
 * then reads the stock product type and pairs each selling-only sibling with an unclaimed product
 * type whose single component is the stock type, with equal quantity and metric. Whenever a
 * template gets a product type, its catalog product templates are matched against the given
 * catalog.
 */
package si.quasara.blagajna.product.library;

import java.util.LinkedList;
import java.util.List;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.util.ObjectUtils;

class TemplateMatcher {
    private ProductTypeTemplate purchasingTemplate;
    private ProductTypeTemplate stockTemplate;
    private ProductTypeDAO dao;
    private Catalog catalog;

    public TemplateMatcher(ProductTypeDAO dao, Catalog catalog, ProductTypeTemplate purchasingTemplate) {
        this.dao = dao;
        this.catalog = catalog;
        this.purchasingTemplate = purchasingTemplate;
        // This is null when the purchasing template is a root of the tree.
        this.stockTemplate = purchasingTemplate.getParentTemplate();
    }

    public void match() {
        matchPurchasingProduct();
        matchSellingProduct();
    }

    private void matchSellingProduct() {
        // Without a stock template there are no selling siblings, so only catalog products are
        // matched.
        if (stockTemplate == null) {
            if (purchasingTemplate.getProductType() != null) {
                purchasingTemplate.matchCatalogProducts(catalog);
            }
        } else if (stockTemplate.getProductType() == null) {
            for (ProductTypeTemplate template : stockTemplate.getProductTypeTemplates()) {
                if (!template.isMatched()) {
                    template.setProductType(null);
                }
            }
        } else {
            // The list is copied so that claimed types can be removed, which stops two selling
            // templates with the same quantity from taking the same product type.
            List<ProductType> productTypes = new LinkedList<>(dao.findBySingleComponent(stockTemplate.getProductType(), false, true));
            for (ProductTypeTemplate sellingTemplate : stockTemplate.getProductTypeTemplates()) {
                if (!sellingTemplate.isPurchasing() && sellingTemplate.isSelling()) {
                    for (ProductType sellingType : productTypes) {
                        Quantity quantity = sellingType.getComponentQuantitiesMap().get(stockTemplate.getProductType());
                        // ObjectUtils.isDifferent ignores scale, so 0.5 matches 0.50.
                        if (!ObjectUtils.isDifferent(quantity.getAmount(), sellingTemplate.getQuantityForInventoryKeeping()) &&
                                    stockTemplate.getMetric().equals(quantity.getMetric())) {
                            sellingTemplate.setProductType(sellingType);
                            sellingTemplate.matchCatalogProducts(catalog);
                            // Removing during iteration is allowed here only because the break
                            // follows at once.
                            productTypes.remove(sellingType);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void matchPurchasingProduct() {
        // An already matched purchasing template skips this whole step, stock lookup included.
        if (purchasingTemplate.isMatched()) return;
        purchasingTemplate.setProductType(dao.findByBarcode(purchasingTemplate.getBarcode()));
        if (purchasingTemplate.getProductType() != null) {
            purchasingTemplate.matchCatalogProducts(catalog);
        }
        if (stockTemplate != null && !stockTemplate.isMatched()) {
            ProductType productType = purchasingTemplate.getProductType();
            if (productType == null) {
                // The sibling list also contains the purchasing template itself. The first
                // purchasing sibling with a linked or barcode-found type is used.
                for (ProductTypeTemplate template : purchasingTemplate.getParentTemplate().getProductTypeTemplates()) {
                    if (!template.isPurchasing()) continue;
                    if (template.isMatched()) {
                        productType = template.getProductType();
                    } else {
                        productType = dao.findByBarcode(template.getBarcode());
                        template.setProductType(productType);
                        if (productType != null) {
                            template.matchCatalogProducts(catalog);
                        }
                    }
                    if (productType != null) break;
                }
            }
            if (productType == null) {
                stockTemplate.setProductType(null);
            } else {
                // Throws when the purchasing product has no non-deleted component or more than
                // one.
                ProductType component = getInventoryProductType(productType);
                if (component == null) {
                    throw new ProductIncompatibilityException();
                } else {
                    stockTemplate.setProductType(component);
                }
            }
        }
    }

    /**
     * Components [deleted A, B] give B, while [B, C] give null, and so does a list with no
     * non-deleted component.
     */
    private ProductType getInventoryProductType(ProductType productType) {
        ProductType component = null;
        for (ProductType pT : productType.getCurrentBillOfMaterialSnapshot().getComponentProductTypes()) {
            if (pT.isDeleted()) continue;
            if (component == null) {
                component = pT;
            } else {
                return null; // Too many components.
            }
        }
        return component;
    }
}
