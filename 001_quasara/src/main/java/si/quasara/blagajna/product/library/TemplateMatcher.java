/*
 * Links a purchasing template, and the stock template above it, to product types already stored,
 * so only templates left unmatched need new products later. The purchasing side is found by
 * barcode, falling back to sibling purchasing templates, and the stock product is taken as that
 * product's single live bill-of-material component. Selling siblings are then paired with products
 * built on that stock product by equal amount and metric. Each matched template also pairs its
 * catalog product templates with the given catalog, and all results are written into the templates
 * themselves.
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
        // The stock template is the purchasing template's parent; null means the purchasing
        // template stands alone with no stock level above it.
        stockTemplate = purchasingTemplate.getParentTemplate();
    }

    public void match() {
        // Order matters: the selling step reads the stock template's product type, which the
        // purchasing step sets.
        matchPurchasingProduct();
        matchSellingProduct();
    }

    private void matchSellingProduct() {
        // Without a stock template, only catalog products of an already matched purchasing
        // template are paired.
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
            // Candidates are products whose only component is the stock product; they are copied
            // into a modifiable list so a product taken by one selling template is removed and
            // cannot match another.
            List<ProductType> productTypes = new LinkedList<ProductType>(dao.findBySingleComponent(stockTemplate.getProductType(), false, true));
            for (ProductTypeTemplate sellingTemplate : stockTemplate.getProductTypeTemplates()) {
                if (!sellingTemplate.isPurchasing() && sellingTemplate.isSelling()) {
                    for (ProductType productType : productTypes) {
                        Quantity quantity = productType.getComponentQuantitiesMap().get(stockTemplate.getProductType());
                        // Amounts are compared by value regardless of scale, so an amount of 1.0
                        // matches a quantity of 1.00.
                        if (!ObjectUtils.isDifferent(quantity.getAmount(), sellingTemplate.getQuantityForInventoryKeeping()) &&
                                stockTemplate.getMetric().equals(quantity.getMetric())) {
                            sellingTemplate.setProductType(productType);
                            sellingTemplate.matchCatalogProducts(catalog);
                            // Removing from the list being iterated is only possible because the
                            // loop breaks right after.
                            productTypes.remove(productType);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void matchPurchasingProduct() {
        // An already matched purchasing template also leaves the stock side untouched.
        if (purchasingTemplate.isMatched()) {
            return;
        }
        // An unknown barcode stores null here, which leaves the template unmatched.
        purchasingTemplate.setProductType(dao.findByBarcode(purchasingTemplate.getBarcode()));
        if (purchasingTemplate.getProductType() != null) {
            purchasingTemplate.matchCatalogProducts(catalog);
        }
        if (stockTemplate != null && !stockTemplate.isMatched()) {
            ProductType productType = purchasingTemplate.getProductType();
            if (productType == null) {
                // Takes the first sibling purchasing template that is matched or can be matched by
                // barcode, so any known pack size can reveal the stock product.
                for (ProductTypeTemplate template : purchasingTemplate.getParentTemplate().getProductTypeTemplates()) {
                    if (!template.isPurchasing()) {
                        continue;
                    }
                    if (template.isMatched()) {
                        productType = template.getProductType();
                    } else {
                        productType = dao.findByBarcode(template.getBarcode());
                        template.setProductType(productType);
                        if (productType != null) {
                            template.matchCatalogProducts(catalog);
                        }
                    }
                    if (productType != null) {
                        break;
                    }
                }
            }
            if (productType == null) {
                // No purchasing product exists, so the stock template stays unmatched and a new
                // stock product can be created.
                stockTemplate.setProductType(null); //try to create new
                return;
            }
            ProductType component = getInventoryProductType(productType);
            if (component == null) {
                // The found product has no usable single component, so the library cannot attach
                // it to a stock product.
                throw new ProductIncompatibilityException(productType.getName());
            }
            stockTemplate.setProductType(component);
        }
    }

    /**
     * Returns the only non-deleted component of the current bill of material, or null for none or
     * several; components A (deleted) and B give B, while B and C give null.
     */
    private ProductType getInventoryProductType(ProductType productType) {
        ProductType component = null;
        for (ProductType pT : productType.getCurrentBillOfMaterialSnapshot().getComponentProductTypes()) {
            if (pT.isDeleted()) {
                continue;
            }
            if (component == null) {
                component = pT;
            } else {
                return null; //only one component allowed as inventory product
            }
        }
        return component;
    }
}
