/*
 * Imports product rows from a CSV file as product types, and links each one to a catalog when a
 * catalog is given. Before any row is read, parseAndImportRows loads the existing codes and
 * barcodes, the preparation points and the catalog categories, and importRow depends on all of
 * these. Each row goes through the skip checks and then importProduct, which saves the product
 * type. When there is a catalog, it then adds a catalog product with its price, category and
 * preparation point, and saves the catalog. Columns are positional: 0 code, 1–2 name, 3 net, 4
 * gross, 5 tax, 6 metric, 7 barcode, 8 category, 9 group, 10 type, 11 description, 12 comment, 13
 * max discount, 14 preparation point.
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
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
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

/**
 * Imports product data from a CSV file and stores it to database, using
 * provided hibernate session.
 * 
 */
public class ProductCsvImporter extends CsvImporter {

    private static final int CODE_ROW_INDEX = 0;
    private static final int BARCODE_ROW_INDEX = 7;
    private Catalog catalog;
    private Map<String, OrderPreparationPoint> orderPreparationPointMap;
    private CatalogCategory rootCatalogCategory;
    private Map<String, CatalogCategory> catalogCategories;
    /**
     * True when no catalog was given. In that case no catalog products, categories or prices are
     * created.
     */
    private boolean onlyProducts;
    private boolean skipProductsWithExistingCodes;
    private boolean skipRowsWithDuplicatedBarcodes;
    /**
     * Holds the codes that already exist plus the codes imported so far. A repeated code later in
     * the same file is therefore skipped as well. Empty codes are never stored.
     */
    private Set<String> existingProductCodes = new HashSet<>();
    /**
     * Holds the barcodes that already exist plus the barcodes of rows that passed the check. Empty
     * barcodes are never stored, so rows without a barcode are never skipped as duplicates.
     */
    private Set<String> existingBarcodes = new HashSet<>();
    private boolean usesNetPrices;

    /**
     * Creates new instance.
     * 
     * @param productsCSVFile  CSV file name
     * @param catalog Catalog to import products to. If null, products are imported only to the inventory and not to the catalog.
     * @param fileCharset file character set
     * @param skipProductsWithExistingCodes whether to skip products with technical code that matches a code that already exists in inventory
     * @param skipRowsWithDuplicatedBarcodes whether to skip products with barcodes that matches a barcode that already exists in inventory
     */
    public ProductCsvImporter(String productsCSVFile, Catalog catalog, Charset fileCharset, boolean skipProductsWithExistingCodes, boolean skipRowsWithDuplicatedBarcodes) {
        super(productsCSVFile, fileCharset);
        this.catalog = catalog;
        this.onlyProducts = catalog == null;
        this.skipProductsWithExistingCodes = skipProductsWithExistingCodes;
        this.skipRowsWithDuplicatedBarcodes = skipRowsWithDuplicatedBarcodes;
        // Read once here. It decides whether a gross price converted from a net price gets
        // rounded.
        usesNetPrices = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.NET);
    }

    @Override
    protected void parseAndImportRows(Session session) {
        // Both sets are seeded from every stored product type if either flag is set.
        if (skipProductsWithExistingCodes || skipRowsWithDuplicatedBarcodes) {
            for (ProductType productType : ProductTypeDAO.getInstance(session).findAll()) {
                addToExistingProductCodes(productType);
                addToExistingBarcodes(productType);
            }
        }
        if (!onlyProducts) {
            // The catalog is reloaded into this session before its root category is read below.
            catalog = HibernateUtils.loadInSession(session, catalog);
        }
        orderPreparationPointMap = createOrderPreparationPointMap(session);
        if (!onlyProducts) {
            rootCatalogCategory = catalog.getRootCatalogCategory();
            catalogCategories = loadCatalogCategories(rootCatalogCategory);
        }
        // Rows are only read after the lookup maps above are ready, because importRow uses them.
        super.parseAndImportRows(session);
    }

    @Override
    protected void importRow(Session session, String[] row) {
        if (skipProductsWithExistingCodes && existingProductCodes.contains(row[CODE_ROW_INDEX])) {
            /* We interpret non empty code as skip the line (update) */
            return;
        }
        if (skipRowsWithDuplicatedBarcodes) {
            String barcode = row[BARCODE_ROW_INDEX];
            // The barcode check happens before the barcode is recorded. A second row with the same
            // barcode is therefore dropped, while the first row goes through.
            if (existingBarcodes.contains(barcode)) {
                return;
            }
            if ((barcode != null) && !barcode.isEmpty()) {
                existingBarcodes.add(barcode);
            }
        }
        importProduct(session, row);
    }

    private void importProduct(Session session, String[] row) {
        String productName = joinTitleMultiStrings(row[1], row[2]);
        // A row whose joined name is null or empty is skipped silently, and nothing is saved for
        // it.
        if ((productName == null) || productName.isEmpty()) {
            return;
        }

        ProductType productType = createProductType(session, row, productName);
        // The code is recorded even when skipProductsWithExistingCodes is false, which keeps the
        // set complete.
        addToExistingProductCodes(productType);

        if (!onlyProducts) {
            createCatalogProduct(row, productName, productType);
            // The catalog is saved once per imported row.
            catalog.save(session);
        }
    }

    private void addToExistingProductCodes(ProductType productType) {
        String code = productType.getCode();
        if ((code != null) && !code.isEmpty()) {
            existingProductCodes.add(code);
        }
    }

    private void addToExistingBarcodes(ProductType productType) {
        String code = productType.getBarcode();
        if ((code != null) && !code.isEmpty()) {
            existingBarcodes.add(code);
        }
    }

    private void addPriceToCatalogProduct(
        String productName, TaxType outputTaxType,
        CatalogProduct catalogProduct, String netPriceString,
        String grossPriceString) {
        
        CatalogProductPrice catalogPrice = new CatalogProductPrice(catalog.getDefaultPriceList());
        Money grossPrice = getPrice(productName, grossPriceString);
        // A non-blank gross column wins. The net column is used only when the gross column is
        // blank. If both are blank, the price gets a null gross price.
        if (grossPrice == null) {
            Money netPrice = getPrice(productName, netPriceString);
            grossPrice = (netPrice == null) ? null : PriceUtils.convertToGross(netPrice, outputTaxType);
            // Rounding happens only when net prices are not the input option. With net prices, the
            // full converted value such as 3.51495 is kept.
            if ((grossPrice != null) && !usesNetPrices) {
                /*
                * After conversion, the price might have too many digits.
                * For example: net price = 3.21, tax rate = 9.5%, converted gross price = 3.51495
                */
                grossPrice = grossPrice.round(Currency.getDefaultMaxDigits());
            }
        }
        catalogPrice.setGrossPrice(grossPrice);
        catalogProduct.getPriceHistory().add(catalogPrice);
    }

    private Money getPrice(String productName, String priceString) {
        // A blank or whitespace-only string means no price, not zero.
        if (priceString.trim().isEmpty()) {
            return null;
        }
        try {
            
            /*
            * Replace separators with dot (.) and fix potential issues at the CSV export
            * For example: 18.840,00 -> 18840.00 or 1,17 -> 1.17
            */
            BigDecimal priceBigDecimal = new BigDecimal(priceString.replaceAll("\\.", "").replace(',', '.'));
            return new Money(priceBigDecimal);
        }
        catch (NumberFormatException e) {
            throw new UserException("Invalid price '" +
                priceString + "' for product '" + productName + "'");
        }
    }

    private CatalogProduct createCatalogProduct(String[] row, String productName,
        ProductType product) {
        
        String code = row[CODE_ROW_INDEX];
        CatalogProduct catalogProduct = new CatalogProduct(product, code, productName);
        HashMap<Language, String> map = new HashMap<>();
        map.put(GlobalSettings.getInstance().getDefaultLanguage(), productName);
        catalogProduct.setNames(map);
        catalogProduct.setVisibleOnReceipt(true);
        // An empty or null max discount defaults to 100. Text that is not a number makes the
        // BigDecimal constructor throw.
        String maxDiscountStr = row[13];
        if ((maxDiscountStr == null) || maxDiscountStr.equals("")) {
            maxDiscountStr = "100";
        }
        catalogProduct.setMaxDiscount(new Discount(new BigDecimal(maxDiscountStr)));
        catalogProduct.setTaxType(product.getInputTaxType());
        
        String netPriceString = row[3]; // -- Neto eno
        String grossPriceString = row[4]; // -- Brutto eno
        // The input tax type is used when the price must be converted from net to gross.
        addPriceToCatalogProduct(productName, product.getInputTaxType(), catalogProduct, netPriceString, grossPriceString);

        String catalogCategoryName = row[8]; // -- TIP PRODUKTA (TYPE OF PRODUCT)
        CatalogCategory catalogCategory = getCatalogCategory(catalogCategoryName);
        // With an empty category column, the product goes into the root category.
        catalogCategory.getProducts().add(catalogProduct);

        String preparationPointName = row[14]; // -- Prezentacija
        OrderPreparationPoint orderPreparationPoint = getPreparationPoint(preparationPointName);
        // A preparation point name that matches no stored point is ignored, and the product gets
        // no point.
        if (orderPreparationPoint != null) {
            catalogProduct.getOrderPreparationPoints().add(orderPreparationPoint);
        }
        return catalogProduct;
    }

    private OrderPreparationPoint getPreparationPoint(String name) {
        // The lookup ignores case because the map keys are lower-cased names.
        return orderPreparationPointMap.get(name.toLowerCase());
    }

    private ProductType createProductType(Session session, String[] row,
        String productName) {
        
        Metric metric = helper.getOrCreateMetric(row[6]);
        TaxType taxType = helper.getOrCreateTaxType(row[5]);
        ProductTypeGroup group = helper.getOrCreateProductTypeGroup(row[9]);
        // The type column is compared ignoring case. Only "service" makes a service, and any other
        // value makes a product.
        boolean service = "service".equals(row[10].toLowerCase());
        String code = row[CODE_ROW_INDEX];
        String description = row[11];
        String comment = StringUtils.emptyIfNull(row[12]);
        // An empty barcode is stored as null on the product type.
        String eanCode = StringUtils.nullIfEmpty(row[BARCODE_ROW_INDEX]);
        
        ProductType product = new ProductType(service ? ProductTypeType.SERVICE : ProductTypeType.PRODUCT, code, productName, description, metric, eanCode, taxType);
        // Only non-service products get a main bill of materials, take part in inventory revision,
        // and are marked for purchasing. Every type is marked for selling.
        if (!service) {
            product.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
            product.setIncludedInInventoryRevision(true);
        }
        product.setSelling(true);
        if (!service) {
            product.setPurchasing(true);
        }
        product.setComment(comment);
        product.setProductTypeGroup(group);
        product.save(session);
        return product;
    }

    private CatalogCategory getCatalogCategory(String catalogCategoryName){
        if ((catalogCategoryName != null) && !catalogCategoryName.isEmpty()) {
            // Lookup ignores case, so "Drinks" and "drinks" share one category.
            CatalogCategory catalogCategory = catalogCategories.get(catalogCategoryName.toLowerCase());
            if (catalogCategory == null) {
                // An unknown category is created under the root and cached. Later rows with the
                // same name then reuse it instead of adding a duplicate.
                catalogCategory = new CatalogCategory("", catalogCategoryName);
                catalog.getRootCatalogCategory().getChildCategories().add(catalogCategory);
                catalogCategories.put(catalogCategoryName.toLowerCase(), catalogCategory);
            }
            return catalogCategory;
        } else {
            return rootCatalogCategory;
        }
    }

    private Map<String, CatalogCategory> loadCatalogCategories(
        CatalogCategory rootCatalogCategory) {
        
        /* Catalog category hierarchy is not supported */
        Map<String, CatalogCategory> catalogCategories = new HashMap<>();
        // The root is keyed by its own name, so a row naming the root category resolves to the
        // root itself.
        catalogCategories.put(rootCatalogCategory.getName().toLowerCase(), rootCatalogCategory);
        for (CatalogCategory cat : rootCatalogCategory.getChildCategories()) {
            // Only direct children of the root are indexed. If two children share a lower-cased
            // name, the later one overwrites the earlier one.
            catalogCategories.put(cat.getName().toLowerCase(),  cat);
        }
        return catalogCategories;
    }
    
    private HashMap<String, OrderPreparationPoint> createOrderPreparationPointMap(Session session) {
        HashMap<String, OrderPreparationPoint> map = new HashMap<>();
        OrderPreparationPointDAO dao = OrderPreparationPointDAO.getInstance(session);
        for (OrderPreparationPoint point : dao.findAll()) {
            // Keys are lower-cased to match the lookup in getPreparationPoint. Points whose names
            // differ only in case keep only the last one found.
            map.put(point.getName().toLowerCase(), point);
        }
        return map;
    }
}
