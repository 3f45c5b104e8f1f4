/*
 * Exports the configured catalog, plus every other product type that is not deleted, to an Excel
 * file through ProductExporter. export clears the per-run fields and flattens the category tree so
 * each category's position can serve as its group order. It then converts each non-deleted catalog
 * product, then each remaining non-deleted product type not already exported that way, and appends
 * the second group after the first. Catalog product conversion starts from the product type
 * conversion and adds sale data: button text, group, sort index, color and price. Stock
 * calculation comes from the inventory keeping method, and bill-of-material components are
 * referenced only by product name.
 */
package si.quasara.blagajna.common.util.export.products;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.util.export.Exporter;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.BillOfMaterialSnapshot;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.gui.ColorUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.importexport.excel.ProductExporter;
import si.quasara.importexport.excel.converters.TaxRateExcelCellConverter;
import si.quasara.importexport.excel.converters.UnitExcelCellConverter;
import si.quasara.importexport.excel.data.Color;
import si.quasara.importexport.excel.data.Money;
import si.quasara.importexport.excel.data.Percentage;
import si.quasara.importexport.excel.data.Price;
import si.quasara.importexport.excel.data.Product;
import si.quasara.importexport.excel.data.ProductGroup;
import si.quasara.importexport.excel.data.Quantity;
import si.quasara.importexport.excel.data.StockCalculation;
import si.quasara.importexport.excel.data.StockCalculationMethod;
import si.quasara.importexport.excel.data.TaxRate;

public class ExcelProductExporter implements Exporter {

    private static final Logger LOG = Logger.getLogger(ExcelProductExporter.class);

    /**
     * Product types already written as catalog products, so the second pass in export does not
     * emit them again.
     */
    private Set<ProductType> exportedProductTypes = new HashSet<>();
    private Set<String> productNames = new HashSet<>();
    /**
     * Read once when the exporter is created; both the tax rate converter and the unit converter
     * parse with it.
     */
    private Locale locale = MyMediator.getInstance().getDefaultLocale();

    /**
     * Categories in depth-first pre-order; a category's index in this list becomes its group order
     * in the export.
     */
    private List<CatalogCategory> catalogCategories = new ArrayList<>();

    @Override
    public void export(final File file, final Session session) throws IOException {
        // These fields outlive a call, so they are reset to keep an earlier export from leaking
        // into this one.
        exportedProductTypes.clear();
        productNames.clear();
        catalogCategories.clear();

        final List<Product> products = new LinkedList<>();


        Catalog catalog = HibernateUtils.loadInSession(session,
                OrganizationUnitSettings.getInstance().getCatalog());


        // Must run before any catalog product is converted, because convert(CatalogProduct) uses
        // indexOf on this list.
        buildCategoriesList(catalogCategories, catalog.getRootCatalogCategory());


        for (CatalogProduct catalogProduct : catalog.getProducts()) {
            // A skipped catalog product's type is not recorded, so that type can still be exported
            // by the second pass as a plain product if the type itself is not deleted.
            if (catalogProduct.isDeleted(true))
                continue;
            final Product product = convert(catalogProduct);
            products.add(product);
            exportedProductTypes.add(catalogProduct.getProductType());
        }

        List<Product> procuringProducts = new LinkedList<>();
        // Second pass: product types that have no live catalog entry.
        for (ProductType product : ProductTypeDAO.getInstance(session).findAll()) {
            if (product.isDeleted() || exportedProductTypes.contains(product))
                continue;
            final Product newProduct = convert(product);
            procuringProducts.add(newProduct);
        }
        products.addAll(procuringProducts);

        new ProductExporter().exportToExcelFile(file, products);
    }

    /**
     * Adds the category before recursing, so a parent always precedes its whole subtree; e.g. root
     * is 0, its first child 1, that child's children follow, then the root's second child.
     */
    private void buildCategoriesList(List<CatalogCategory> catalogCategories, CatalogCategory category) {
        catalogCategories.add(category);

        for (CatalogCategory child : category.getChildCategories(false)) {
            buildCategoriesList(catalogCategories, child);
        }
    }

    /**
     * Kahn's algorithm over the component graph: a name's in-degree is how many products list it
     * as a stock component, and names used by nobody start the queue. For A using B and B using C:
     * A=0, B=1, C=1; pop A drops B to 0, pop B drops C to 0, giving A,B,C, reversed to C,B,A.
     * Products in a cycle never reach zero and are left out; a component with no matching product
     * name throws.
     */
    private List<Product> getTopologicallySortedList(List<Product> products) {
        final Map<String, Product> map = new HashMap<>();

        // using Kahn's algorithm of topological sort

        final Map<String, Integer> inDegreeMap = new HashMap<>();
        for (Product product : products) {
            map.put(product.getName(), product);
            // Only sets 0 when absent, so counts already added by earlier products that use this
            // one are kept.
            if (!inDegreeMap.containsKey(product.getName()))
                inDegreeMap.put(product.getName(), 0);
            if (product.getStockCalculation() != null) {
                for (StockCalculation.StockComponent stockComponent : product.getStockCalculation().getComponents()) {
                    String componentName = stockComponent.getComponent().getName();
                    inDegreeMap.put(componentName, 1 + ObjectUtils.coalesce(inDegreeMap.get(componentName), 0));
                }
            }
        }
        final Queue<String> queue = new LinkedList<>();
        for (Map.Entry<String, Integer> entry : inDegreeMap.entrySet()) {
            if (entry.getValue() == 0)
                queue.add(entry.getKey());
        }
        List<Product> sortedList = new ArrayList<>(products.size());
        while (!queue.isEmpty()) {
            String name = queue.remove();
            Product product = map.get(name);
            if (product == null)
                throw new RuntimeException("product is null for name: " + name);
            sortedList.add(product);
            if (product.getStockCalculation() != null) {
                for (StockCalculation.StockComponent stockComponent : product.getStockCalculation().getComponents()) {
                    String componentName = stockComponent.getComponent().getName();
                    int newInDegree = inDegreeMap.get(componentName) - 1;
                    inDegreeMap.put(componentName, newInDegree);
                    if (newInDegree == 0)
                        queue.add(componentName);
                }
            }
        }

        // Reversed so each component comes before the products built from it.
        Collections.reverse(sortedList);
        return sortedList;
    }

    /**
     * Creates {@link si.quasara.importexport.excel.data.Product} for {@link ProductType}.
     */
    private Product convert(final ProductType productType) {
        // Base fields shared by both passes; the procurement group is null when the type has no
        // group.
        final Product product = new Product(productType.getName());
        product.setBarcode(productType.getBarcode());
        product.setUnit(convert(productType.getMetric()));
        product.setPurchased(productType.isPurchasing());
        product.setInputTaxRate(convert(productType.getInputTaxType()));
        product.setProcurementGroup(productType.getProductTypeGroup() == null ? null : productType.getProductTypeGroup().getName());

        addStockComponents(productType, product);
        return product;
    }

    private TaxRate convert(final TaxType taxType) {
        if (taxType == null)
            return null;
        // The tax percentage is wrapped as a Percentage and turned into a locale-aware tax rate.
        return new TaxRateExcelCellConverter(locale).createTaxRate(new Percentage(taxType.getPercentage()));
    }

    private si.quasara.importexport.excel.data.Unit convert(final Metric metric) {
        if (metric == null)
            return null;
        // Maps the metric by its name only.
        return new UnitExcelCellConverter(locale).convertUnit(metric.getName());
    }

    private Product convert(final CatalogProduct catalogProduct) {
        LOG.info("Creating product: " + catalogProduct.getName());
        final ProductType productType = catalogProduct.getProductType();
        try {
            final Product product = convert(productType);
            product.setBarcode(productType.getBarcode());
            product.setName(productType.getName());
            product.setButtonText(catalogProduct.getButtonText());

            final CatalogCategory parentCategory = catalogProduct.getParentCategory();
            if (parentCategory != null) {
                // If the parent is not in the flattened tree, indexOf returns -1 as the group
                // order.
                product.setGroup(new ProductGroup(parentCategory.getName(), parentCategory.getDescription(), convert(parentCategory.getDisplayColor()),
                        catalogCategories.indexOf(parentCategory)));
            }
            final Integer sortOrder = catalogProduct.getSortOrder();
            // Both null and Integer.MAX_VALUE leave the sort index unset.
            if (sortOrder != null && sortOrder != Integer.MAX_VALUE)
                product.setSortIndex(sortOrder);

            product.setColor(convert(catalogProduct.getDisplayColor(true)));

            // Only catalog products are marked sold; entries from the second pass keep Product's
            // default.
            product.setSold(true);
            // Only the first element in the prices collection's iteration order is used, and it
            // counts as a price only when its gross price is non-null.
            boolean isPriceSet = !catalogProduct.getPrices().isEmpty() &&
                    catalogProduct.getPrices().iterator().next().getGrossPrice() != null;
            final TaxRate taxRate = convert(catalogProduct.getTaxType());
            // A Price is written when either part is known; a tax rate with no price gives
            // Price(null, taxRate).
            if (isPriceSet || taxRate != null) {
                final Money gross = isPriceSet ? new Money(catalogProduct.getPrices().iterator().next().getGrossPrice().getAmount()) : null;
                Price price = new Price(gross, taxRate);
                product.setPrice(price);
            }

            return product;
        } catch (NullPointerException e) {
            throw new RuntimeException(e);
        }
    }

    private Color convert(final java.awt.Color color) {
        if (color == null)
            return null;
        // Exported as an HTML color string.
        return new Color(ColorUtils.toHtmlString(color));
    }

    private void addStockComponents(final ProductType productType, final Product product) {
        // Any inventory keeping method outside the listed cases ends in IllegalArgumentException.
        switch (productType.getInventoryKeepingMethod()) {
            case NO_INVENTORY:
            case TRANSIENTLY_STOCK:
                product.setStockCalculation(new StockCalculation(StockCalculationMethod.NOT_CALCULATED));
                break;
            case INVENTORY_BY_PRODUCT_TYPE:
                product.setStockCalculation(new StockCalculation(StockCalculationMethod.CALCULATED_ON_PRODUCT));
                break;
            case INVENTORY_BY_INCLUDED_PRODUCT_TYPES:
                final BillOfMaterialSnapshot bom = productType.getCurrentBillOfMaterialSnapshot();
                List<BillOfMaterialLine> components = bom.getComponents();
                // More than one BOM line uses the components method; one line or none uses the
                // other-product method, e.g. 2 lines gives CALCULATED_ON_COMPONENTS, 1 gives
                // CALCULATED_ON_OTHER_PRODUCT.
                StockCalculation stockCalculation = new StockCalculation(components.size() > 1 ? StockCalculationMethod.CALCULATED_ON_COMPONENTS :
                        StockCalculationMethod.CALCULATED_ON_OTHER_PRODUCT);
                for (BillOfMaterialLine bomLine : components) {
                    // The component is a bare Product holding just the name, which is how the
                    // topological sort matches components to products.
                    stockCalculation.addComponent(new Product(bomLine.getProductType().getName()), convertQuantity(bomLine.getQuantity()));
                }
                product.setStockCalculation(stockCalculation);
                break;
            default:
                throw new IllegalArgumentException("Unsupported inventory keeping method " + productType.getInventoryKeepingMethod());
        }
    }

    private Quantity convertQuantity(BigDecimal quantity) {
        return new Quantity(quantity);
    }
}
