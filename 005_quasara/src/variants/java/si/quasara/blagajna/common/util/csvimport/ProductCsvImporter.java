/*
 * Imports product types from CSV rows and, when a catalog is given, adds matching catalog products
 * with a price, category, maximum discount and preparation point. parseAndImportRows runs first:
 * it preloads the codes and barcodes of stored products, attaches the catalog to the session, and
 * builds name-keyed maps of preparation points and categories, all before the inherited row loop
 * calls importRow. importRow applies the skip rules, then importProduct saves the product type
 * and, unless running products-only, saves a catalog product into the catalog. The code and
 * barcode sets keep growing during the run, so duplicates within one file are caught as well as
 * duplicates against the database.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.dao.OrderPreparationPointDAO;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;

public class ProductCsvImporter extends CsvImporter {
    /**
     * Column positions in a row used by the skip checks.
     */
    private static final int CODE_ROW_INDEX = 0;
    private static final int BARCODE_ROW_INDEX = 7;
    private Catalog catalog;
    private Map<String, OrderPreparationPoint> orderPreparationPointMap;
    private CatalogCategory rootCatalogCategory;
    private Map<String, CatalogCategory> catalogCategories;
    private boolean onlyProducts;
    private boolean skipProductsWithExistingCodes;
    private boolean skipRowsWithDuplicatedBarcodes;

    /**
     * Codes seen so far, from the database and from rows already imported; checked only when
     * skipProductsWithExistingCodes is on.
     */
    private Set<String> existingProductCodes = new HashSet<>();
    /**
     * Barcodes seen so far. Only non-empty values are added, so rows with an empty barcode are
     * never skipped as duplicates.
     */
    private Set<String> existingBarcodes = new HashSet<>();

    public ProductCsvImporter(String productsCSVFile, Catalog catalog, Charset fileCharset,
            boolean skipProductsWithExistingCodes, boolean skipRowsWithDuplicatedBarcodes) {
        super(productsCSVFile, fileCharset);
        this.catalog = catalog;
        // A null catalog switches to products-only mode, in which no catalog, category or price
        // work is done.
        onlyProducts = catalog==null;
        this.skipProductsWithExistingCodes = skipProductsWithExistingCodes;
        this.skipRowsWithDuplicatedBarcodes = skipRowsWithDuplicatedBarcodes;
    }

    @Override
    protected void parseAndImportRows(Session session) {
        // The preload runs only when at least one skip rule is on, since the sets matter only
        // then.
        if (skipProductsWithExistingCodes || skipRowsWithDuplicatedBarcodes)
            for (ProductType productType : ProductTypeDAO.getInstance(session).findAll()) {
                addToExistingProductCodes(productType);
                addToExistingBarcodes(productType);
            }

        if (!onlyProducts)
            catalog = (Catalog) HibernateUtils.loadInSession(session, catalog);
        // This map is built even in products-only mode, though only catalog product creation reads
        // it.
        orderPreparationPointMap = createOrderPreparationPointMap(session);
        if (!onlyProducts) {
            rootCatalogCategory = catalog.getRootCatalogCategory();
            catalogCategories = loadCatalogCategories(rootCatalogCategory);
        }
        super.parseAndImportRows(session);
    }

    @Override
    protected void importRow(Session session, String[] row) {
        // A row whose code column is already known is dropped without notice.
        if (skipProductsWithExistingCodes &&
            existingProductCodes.contains(row[CODE_ROW_INDEX]))
            return;
        if (skipRowsWithDuplicatedBarcodes) {
            String barcode = row[BARCODE_ROW_INDEX];
            if (existingBarcodes.contains(barcode))
                return;
            // The barcode is recorded before importProduct runs, so it counts as taken even if the
            // row is then dropped for an empty name.
            if (barcode != null  &&  !barcode.isEmpty())
                existingBarcodes.add(barcode);
        }
        importProduct(session, row);
    }

    private void importProduct(Session session, String[] row) {
        // The name is joined from columns 1 and 2; rows where the result is null or empty are
        // skipped.
        String productName = joinTitleMultiStrings(row[1], row[2]);
        if (productName==null || productName.isEmpty())
            return;
        ProductType product = createProductType(session, row, productName);
        // Recording the new code makes a later row in the same file with this code skip when code
        // skipping is on.
        addToExistingProductCodes(product);
        if (!onlyProducts) {
            createCatalogProduct(row, productName, product);
            catalog.save(session);
        }
    }

    private void addToExistingProductCodes(ProductType product) {
        String code = product.getCode();
        if (code!=null  &&  !code.isEmpty())
            existingProductCodes.add(code);
    }

    private void addToExistingBarcodes(ProductType product) {
        String code = product.getBarcode();
        if (code!=null  &&  !code.isEmpty())
            existingBarcodes.add(code);
    }

    private void addPriceToCatalogProduct(String productName, TaxType outputTaxType, CatalogProduct catalogProduct,
            String netPriceString, String grossPriceString) {
        // The price goes into the catalog's default price list.
        CatalogProductPrice catalogPrice = new CatalogProductPrice(catalog.getDefaultPriceList());
        // A gross price column wins. If it is blank, the net price is converted to gross with the
        // given tax type and rounded to the default currency digits. If both are blank, the gross
        // price is null.
        Money grossPrice = getPrice(productName, grossPriceString);
        if (grossPrice==null) {
            Money netPrice = getPrice(productName, netPriceString);
            grossPrice = netPrice==null ? null :
                         PriceUtils.convertToGross(netPrice, outputTaxType).round(Currency.getDefaultMaxDigits());
        }
        catalogPrice.setGrossPrice(grossPrice);
        catalogProduct.getPriceHistory().add(catalogPrice);
    }

    private Money getPrice(String productName, String priceString) {
        if (priceString.trim().isEmpty())
            return null;

        try {
            // Prices are read in comma-decimal form, with every dot dropped as a grouping mark.
            // "1.234,50" becomes "1234.50", while "12.50" reads as 1250.
            BigDecimal priceBigDecimal = new BigDecimal(priceString.replaceAll("\\.", "").replace(',', '.'));
            return new Money(priceBigDecimal);
        }
        catch (NumberFormatException e) {
            // An unparseable price aborts with a UserException naming both the price text and the
            // product.
            throw new UserException(
                    "Invalid price '" + priceString + "' for product '" + productName + "'");
        }
    }

    private CatalogProduct createCatalogProduct(String[] row, String productName, ProductType product) {
        String code = row[0];
        CatalogProduct catalogProduct = new CatalogProduct(product, code, productName);
        HashMap<Language, String> map = new HashMap<>();
        map.put(GlobalSettings.getInstance().getDefaultLanguage(), productName);
        catalogProduct.setNames(map);
        catalogProduct.setVisibleOnReceipt(true);
        // Column 13 is the maximum discount; null or empty defaults to "100". A non-numeric value
        // makes the BigDecimal constructor throw.
        String maxDiscountStr = row[13];
        if (maxDiscountStr==null || maxDiscountStr.equals(""))
            maxDiscountStr = "100";
        catalogProduct.setMaxDiscount(new Discount(new BigDecimal(maxDiscountStr)));
        // The catalog product takes the product type's input tax type, which is also the tax type
        // used for net-to-gross conversion.
        catalogProduct.setTaxType(product.getInputTaxType());

        String netPriceString = row[3];
        String grossPriceString = row[4];
        addPriceToCatalogProduct(productName, product.getInputTaxType(), catalogProduct, netPriceString, grossPriceString);

        // Column 8 names the category and column 14 the preparation point; an unknown preparation
        // point name attaches none.
        String catalogCategoryName = row[8];
        CatalogCategory catalogCategory = getCatalogCategory(catalogCategoryName);
        catalogCategory.getProducts().add(catalogProduct);

        String preparationPointName = row[14];
        OrderPreparationPoint orderPreparationPoint = getPreparationPoint(preparationPointName);
        if (orderPreparationPoint!=null)
            catalogProduct.getOrderPreparationPoints().add(orderPreparationPoint);
        return catalogProduct;
    }

    private OrderPreparationPoint getPreparationPoint(String name) {
        // Lookup is case-insensitive because the map keys are lower-cased.
        return orderPreparationPointMap.get(name.toLowerCase());
    }

    private ProductType createProductType(Session session, String[] row, String productName) {
        // Columns 6, 5 and 9 give metric, tax type and group, resolved through the inherited
        // helper.
        Metric metric = helper.getOrCreateMetric(row[6]);
        TaxType taxType = helper.getOrCreateTaxType(row[5]);
        ProductTypeGroup group = helper.getOrCreateProductTypeGroup(row[9]);

        // A type column of "service", in any case, makes a service; any other value makes a
        // product.
        boolean service = "service".equals(row[10].toLowerCase());
        String code = row[0];
        String description = row[11];
        String comment = StringUtils.emptyIfNull(row[12]);
        // An empty column 7 becomes a null EAN code.
        String eanCode = StringUtils.nullIfEmpty(row[7]);
        ProductType product =
                new ProductType(service ? ProductTypeType.SERVICE : ProductTypeType.PRODUCT, code, productName,
                                description, metric, eanCode, taxType);
        // Only non-service products get a main bill of material, inventory revision and
        // purchasing. Every imported type is marked as selling.
        if (!service) {
            product.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
            product.setIncludedInInventoryRevision(true);
        }
        product.setSelling(true);
        if (!service)
            product.setPurchasing(true);
        product.setComment(comment);
        product.setProductTypeGroup(group);
        product.save(session);
        return product;
    }

    private CatalogCategory getCatalogCategory(String catalogCategoryName) {
        // A blank category name puts the product directly under the root.
        if (catalogCategoryName==null || catalogCategoryName.isEmpty())
            return rootCatalogCategory;
        CatalogCategory catalogCategory = catalogCategories.get(catalogCategoryName.toLowerCase());
        // An unknown name creates a new child of the root and caches it in lower case, so "Drinks"
        // and "drinks" in later rows share one category.
        if (catalogCategory==null) {
            catalogCategory = new CatalogCategory("", catalogCategoryName);
            catalog.getRootCatalogCategory().getChildCategories().add(catalogCategory);
            catalogCategories.put(catalogCategoryName.toLowerCase(), catalogCategory);
        }
        return catalogCategory;
    }
    
    private Map<String, CatalogCategory> loadCatalogCategories(CatalogCategory rootCatalogCategory) {
        Map<String, CatalogCategory> catalogCategories = new HashMap<>();
        // The root and its children are keyed by their lower-case names.
        catalogCategories.put(rootCatalogCategory.getName().toLowerCase(), rootCatalogCategory);
        // Only the root's direct children are indexed; a name that matches only a deeper category
        // gets a new child of the root.
        for (CatalogCategory cat : rootCatalogCategory.getChildCategories())
            catalogCategories.put(cat.getName().toLowerCase(), cat);
        return catalogCategories;
    }

    private HashMap<String, OrderPreparationPoint> createOrderPreparationPointMap(Session session) {
        HashMap<String, OrderPreparationPoint> map = new HashMap<>();
        OrderPreparationPointDAO dao = OrderPreparationPointDAO.getInstance(session);
        for (OrderPreparationPoint point : dao.findAll())
            map.put(point.getName().toLowerCase(), point);
        return map;
    }
}
