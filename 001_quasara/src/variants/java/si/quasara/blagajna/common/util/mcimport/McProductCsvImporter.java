/*
 * Imports sellable products from a CSV file into a given catalog. For each row, importRow saves a
 * ProductType, builds a CatalogProduct named in the default language, adds a gross price on the
 * catalog's default price list and places it in a category found by name. It then saves the
 * catalog. Categories known from the start are the root and its direct children; an unknown name
 * creates a new child of the root, remembered for later rows. Saved types are kept by CSV id for
 * getProductType.
 */
package si.quasara.blagajna.common.util.mcimport;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.data.Language;

public class McProductCsvImporter extends CsvImporter {

    private static final Logger LOG = Logger.getLogger(McComponentsCsvImporter.class);

    private Map<Long, ProductType> mcIdToProductMap = new HashMap<>();

    private CatalogCategory rootCatalogCategory;
    /**
     * Name to category, filled at construction and extended by getCatalogCategory; same-named
     * categories collapse to the last one put.
     */
    private Map<String, CatalogCategory> catalogCategories;

    private Catalog catalog;

    public McProductCsvImporter(final String csvFile, final Catalog catalog, final Charset filesCharset) {
        super(csvFile, filesCharset);
        this.catalog = catalog;
        rootCatalogCategory = catalog.getRootCatalogCategory();
        catalogCategories = loadCatalogCategories(rootCatalogCategory);
    }

    @Override
    protected void importRow(final Session session, String[] row) {

        // CSV columns: 0 id, 1 name, 2 unit, 3 price, 6 flag, 7 tax percentage, 8 category

        Long mcId = Long.parseLong(row[0]);
        String naziv = row[1];
        String enota = row[2];
        String cena = row[3];
        String flag = row[6];
        String procent = row[7];
        String catalogName = row[8];

        Metric metric = helper.getOrCreateMetric(enota);
        TaxType taxType = helper.getOrCreateTaxType(procent);

        ProductType product = new ProductType(ProductTypeType.PRODUCT, "", naziv, "", metric, null, taxType);
        // Sold and shown in POS inventory, but not purchased, unlike the component importer.
        product.setSelling(true);
        product.setPurchasing(false);
        product.setVisibleInPOSInventory(true);

        product.save(session);

        mcIdToProductMap.put(mcId, product);

        createCatalogProduct(row, naziv, product);

        // The catalog is saved after each row, not once at the end.
        catalog.save(session);
    }

    private CatalogProduct createCatalogProduct(String[] row, String productName, ProductType product) {
        // The CSV id column is passed to the constructor alongside the product name.
        CatalogProduct catalogProduct = new CatalogProduct(product, row[0], productName);

        HashMap<Language, String> map = new HashMap<Language, String>();
        map.put(GlobalSettings.getInstance().getDefaultLanguage(), productName);
        catalogProduct.setNames(map);
        catalogProduct.setVisibleOnReceipt(true);
        // A maximum discount of 100 lets the full price be discounted.
        catalogProduct.setMaxDiscount(new Discount(new BigDecimal(100)));
        // The catalog tax type is the same one resolved from the row's percentage column.
        catalogProduct.setTaxType(product.getInputTaxType());
        catalogProduct.setQuantityDecimal(false);

        String priceString = row[3];
        addPriceToCatalogProduct(catalogProduct, product.getInputTaxType(), priceString);

        String catalogCategoryName = row[8];
        CatalogCategory catalogCategory = getCatalogCategory(catalogCategoryName);
        catalogCategory.getProducts().add(catalogProduct);

        return catalogProduct;
    }

    private CatalogCategory getCatalogCategory(String categoryName) {
        // Null or empty category text puts the product straight into the root category.
        if (categoryName == null || categoryName.length() == 0) {
            // No category, default to top category.
            return rootCatalogCategory;
        } else if (catalogCategories.containsKey(categoryName)) {
            // Category exists, return it.
            return catalogCategories.get(categoryName);
        } else {
            // No category, create one.
            CatalogCategory catalogCategory = new CatalogCategory("", categoryName);
            // New categories are always attached directly under the root, never deeper.
            catalog.getRootCatalogCategory().getChildCategories().add(catalogCategory);
            catalogCategories.put(categoryName, catalogCategory);
            return catalogCategory;
        }
    }

    private void addPriceToCatalogProduct(CatalogProduct catalogProduct, TaxType outputTaxType, String priceString) {
        CatalogProductPrice catalogPrice = new CatalogProductPrice(catalog.getDefaultPriceList());
        // Column 3 must be a plain decimal: "2.50" parses, while "2,50" throws
        // NumberFormatException from BigDecimal.
        Money grossPrice = new Money(new BigDecimal(priceString));
        catalogPrice.setGrossPrice(grossPrice);
        catalogProduct.getPriceHistory().add(catalogPrice);
    }

    /**
     * Only one level deep: the root and its direct children, so deeper categories are not found by
     * name and a same-named child would be created under the root.
     */
    private Map<String, CatalogCategory> loadCatalogCategories(CatalogCategory rootCatalogCategory) {
        Map<String, CatalogCategory> catalogCategories = new HashMap<>();
        catalogCategories.put(rootCatalogCategory.getName(), rootCatalogCategory);
        for (CatalogCategory cat : rootCatalogCategory.getChildCategories()) {
            catalogCategories.put(cat.getName(), cat);
        }
        return catalogCategories;
    }

    /**
     * Returns null for an id not imported by this instance.
     */
    public ProductType getProductType(Long mcIdArtikla) {
        return mcIdToProductMap.get(mcIdArtikla);
    }
}
