/*
 * Exports products to a spreadsheet in two passes. The first pass takes every non-deleted catalog
 * product together with its sale data: group, color and price. The second takes every remaining
 * non-deleted product type that the first pass did not cover, without that sale data. Both passes
 * share instance state: productNames rejects any repeated name across the export, and
 * exportedProductTypes keeps the second pass from re-exporting types already seen. The flattened
 * category list gives each product group its order index. All rows are written by one
 * ProductExporter call at the end, so a duplicate or failed conversion stops the export before
 * anything is written.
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
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.BillOfMaterialSnapshot;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.UserException;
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
import si.quasara.importexport.excel.data.Unit;

public class ExcelProductExporter {

    private static final Logger LOG = Logger.getLogger(ExcelProductExporter.class);

    /**
     * Product types already emitted from the catalog, consulted by the second pass. Neither this
     * set nor productNames is ever cleared, so a second exportProducts call on the same instance
     * still holds the first run's entries.
     */
    private Set<ProductType> exportedProductTypes = new HashSet<>();
    private Set<String> productNames = new HashSet<>();
    private Locale locale = MyMediator.getInstance().getDefaultLocale();
    /**
     * Categories in depth-first pre-order from the catalog root. A category's first position here
     * is exported as its group order, so a parent always precedes its children.
     */
    private List<CatalogCategory> catalogCategories = new ArrayList<>();

    public void exportProducts(File file, Session session) throws IOException {
        List<Product> products = new LinkedList<>();

        // The catalog configured for the current organization unit is loaded into the given
        // session before its tree and products are read.
        Catalog catalog = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
        buildCategoriesList(catalogCategories, catalog.getRootCatalogCategory());

        for (CatalogProduct catalogProduct : catalog.getProducts()) {
            if (catalogProduct.isDeleted(true)) {
                // we don't export deleted products
                continue;
            }
            // The catalog product's own name is checked here, but convert names the row after its
            // product type. That second name is added too, so both names count toward later
            // duplicate checks.
            checkForDuplicateProductNames(catalogProduct.getName());
            Product product = convert(catalogProduct);
            products.add(product);
            productNames.add(product.getName());
            exportedProductTypes.add(catalogProduct.getProductType());
        }

        List<Product> procuringProducts = new LinkedList<>();
        // Second pass: product types that are not deleted and were not reached through the catalog
        // are exported without button text, group, color or price.
        for (ProductType product : ProductTypeDAO.getInstance(session).findAll()) {
            if (product.isDeleted()) {
                continue;
            }
            if (exportedProductTypes.contains(product)) {
                continue;
            }
            checkForDuplicateProductNames(product.getName());
            Product newProduct = convert(product);
            procuringProducts.add(newProduct);
            productNames.add(newProduct.getName());
        }
        // Product-type rows follow all catalog rows in the output.
        products.addAll(procuringProducts);

        new si.quasara.importexport.excel.ProductExporter().exportToExcelFile(file, products);
    }

    private void buildCategoriesList(List<CatalogCategory> catalogCategories, CatalogCategory category) {
        catalogCategories.add(category);
        for (CatalogCategory childCategory : category.getChildCategories(false)) {
            buildCategoriesList(catalogCategories, childCategory);
        }
    }

    /**
     * Orders products so that each stock component comes before the products built from it. preMap
     * counts, for each name, how many component lists mention it. Names with a count of zero seed
     * the queue, each removal decrements its components' counts, and the final reversal puts
     * components first. Example: A uses B and B uses C gives counts A0, B1, C1, so the queue
     * yields A, B, C and the result is C, B, A. A component name without its own row throws, and
     * products on a dependency cycle never reach zero and are left out.
     */
    private List<Product> getTopologicallySortedList(List<Product> products) {

        Map<String, Product> map = new HashMap<String, Product>();
        Map<String, Integer> preMap = new HashMap<String, Integer>();

        // creating prerequisite list, adding each dependent product only once.
        for (Product product : products) {
            map.put(product.getName(), product);
            if (!preMap.containsKey(product.getName())) {
                preMap.put(product.getName(), 0);
            }
            if (product.getStockCalculation() != null) {
                for (StockCalculation.StockComponent stockComponent : product.getStockCalculation().getComponents()) {
                    String componentName = stockComponent.getComponent().getName();
                    // A component listed twice by one product counts twice and is decremented
                    // twice below, so the counts stay balanced.
                    preMap.put(componentName, 1 + (Integer) ObjectUtils.coalesce(preMap.get(componentName), 0));
                }
            }
        }

        // products nothing depends on start the queue
        Queue<String> queue = new LinkedList<String>();
        for (Map.Entry<String, Integer> entry : preMap.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        // topological sort
        List<Product> sortedList = new ArrayList<Product>(products.size());
        while (!queue.isEmpty()) {
            String name = queue.remove();
            Product product = map.get(name);
            if (product == null) {
                throw new RuntimeException("product is null for name: " + name);
            }
            sortedList.add(product);
            if (product.getStockCalculation() != null) {
                for (StockCalculation.StockComponent stockComponent : product.getStockCalculation().getComponents()) {
                    String componentName = stockComponent.getComponent().getName();
                    int newPreValue = preMap.get(componentName) - 1;
                    preMap.put(componentName, newPreValue);
                    if (newPreValue == 0) {
                        queue.add(componentName);
                    }
                }
            }
        }
        Collections.reverse(sortedList);
        return sortedList;
    }

    /**
     * Builds the part shared by both passes from the product type alone: unit, purchase flag,
     * input tax rate, procurement group and stock calculation.
     */
    private Product convert(ProductType productType) {

        Product product = new Product(productType.getName());
        product.setUnit(convert(productType.getMetric()));
        product.setPurchased(productType.isPurchasing());
        product.setInputTaxRate(convert(productType.getInputTaxType()));
        product.setProcurementGroup(
                productType.getProductTypeGroup() == null ? null : productType.getProductTypeGroup().getName());

        addStockComponents(productType, product);
        return product;
    }

    private TaxRate convert(TaxType taxType) {
        if (taxType == null) {
            return null;
        }
        // A null tax type maps to null; convert(CatalogProduct) relies on this to decide whether
        // any price exists.
        return new TaxRateExcelCellConverter(locale).createTaxRate(new Percentage(taxType.getPercentage()));
    }

    private Unit convert(Metric metric) {
        if (metric == null) {
            return null;
        }
        // Units are matched by metric name through the locale-aware converter.
        return new UnitExcelCellConverter(locale).convertUnit(metric.getName());
    }

    /**
     * Starts from the product-type conversion and adds the catalog's sale data. A
     * NullPointerException from missing data is rethrown wrapped in a RuntimeException.
     */
    private Product convert(CatalogProduct catalogProduct) {
        LOG.info("Creating product: " + catalogProduct.getName());
        ProductType productType = catalogProduct.getProductType();
        try {
            Product product = convert(productType);
            product.setName(productType.getName());
            product.setButtonText(catalogProduct.getButtonText());

            CatalogCategory parentCategory = catalogProduct.getParentCategory();
            if (parentCategory != null) {
                product.setGroup(new ProductGroup(
                        parentCategory.getName(),
                        parentCategory.getDescription(),
                        convert(parentCategory.getDisplayColor()),
                        catalogCategories.indexOf(parentCategory) // since categories form a tree, this is topological sorting
                ));
            }

            Integer sortOrder = catalogProduct.getSortOrder();
            // Integer.MAX_VALUE is treated like a missing sort order, so such products get no
            // explicit sort index.
            if (sortOrder != null && sortOrder != Integer.MAX_VALUE) {
                product.setSortIndex(sortOrder);
            }

            product.setColor(convert(catalogProduct.getDisplayColor(true)));
            // Only catalog rows are marked sold here.
            product.setSold(true);

            /** price **/
            boolean isPriceSet = !catalogProduct.getPrices().isEmpty() && catalogProduct.getPrices().iterator().next().getGrossPrice() != null;
            TaxRate taxRate = convert(catalogProduct.getTaxType());
            // Only the first entry of getPrices() is read. A price is written when either a gross
            // amount or a tax rate exists. For example, no prices but a tax type yields a Price
            // with a null gross and that rate.
            if (isPriceSet || taxRate != null) {
                Money gross = isPriceSet ? new Money(catalogProduct.getPrices().iterator().next().getGrossPrice().getAmount()) : null;
                Price price = new Price(gross, taxRate);
                product.setPrice(price);
            }

            return product;
        } catch (NullPointerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Colors are exported as their HTML string form via ColorUtils; a null color stays null.
     */
    private Color convert(java.awt.Color displayColor) {
        if (displayColor == null) {
            return null;
        }
        return new Color(ColorUtils.toHtmlString(displayColor));
    }

    private void addStockComponents(ProductType productType, Product product) {
        // Maps the inventory method to a stock calculation; any method other than the three
        // handled cases throws IllegalArgumentException.
        switch (productType.getInventoryKeepingMethod()) {
            case NO_INVENTORY:
                product.setStockCalculation(new StockCalculation(StockCalculationMethod.NOT_CALCULATED));
                break;
            case INVENTORY_BY_PRODUCT_TYPE:
                product.setStockCalculation(new StockCalculation(StockCalculationMethod.CALCULATED_ON_PRODUCT));
                break;
            case INVENTORY_BY_INCLUDED_PRODUCT_TYPES:
                // Components come from the current bill-of-material snapshot. More than one line
                // means calculation on components, while zero or one line is treated as stock of
                // another product.
                BillOfMaterialSnapshot bom = productType.getCurrentBillOfMaterialSnapshot();
                List<BillOfMaterialLine> components = bom.getComponents();
                StockCalculation stockCalculation = new StockCalculation(
                        components.size() > 1 ?
                                StockCalculationMethod.CALCULATED_ON_COMPONENTS :
                                StockCalculationMethod.CALCULATED_ON_OTHER_PRODUCT
                );
                for (BillOfMaterialLine bomLine : components) {
                    // Each component is a new Product carrying only the component type's name, so
                    // it refers to the real row by name alone; getTopologicallySortedList resolves
                    // components the same way.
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

    private void checkForDuplicateProductNames(String productName) {
        // Set.add returns false for a name already recorded, which aborts the whole export with a
        // UserException naming the product.
        boolean added = productNames.add(productName);
        if (!added) {
            throw new UserException("Vsaj dva artikla imata enak naziv: " + productName);
        }
    }
}
