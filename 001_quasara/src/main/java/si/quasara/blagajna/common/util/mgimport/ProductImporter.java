/*
 * Imports products from a spreadsheet stream into the Hibernate session and the organization
 * unit's catalog. doImport parses rows through the inherited convertRows and indexes the catalog's
 * existing categories by name. It commits any missing categories in one transaction, then creates
 * product types, catalog entries and bills of materials in a second. The lookup maps for
 * categories, metrics, tax types and product type groups are shared state, loaded from the
 * database on first use and extended as rows create records, so a value named by many rows is
 * created once. Names are matched without regard to case.
 */
package si.quasara.blagajna.common.util.mgimport;

import java.awt.Color;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.UserException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.CaseInsensitiveStringMap;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.AbstractProductImporter;
import si.quasara.importexport.excel.data.Price;
import si.quasara.importexport.excel.data.Product;
import si.quasara.importexport.excel.data.ProductGroup;
import si.quasara.importexport.excel.data.StockCalculation;
import si.quasara.importexport.excel.data.StockCalculationMethod;
import si.quasara.importexport.excel.data.TaxRate;
import si.quasara.importexport.excel.data.Unit;

public class ProductImporter extends AbstractProductImporter {

  private final Session session;
  /**
   * Catalog categories by name, compared without case; filled by initCategories and extended by
   * createCatalogCategory, so it must be set before createMissingCategories or
   * createCatalogProduct read it.
   */
  private CaseInsensitiveStringMap<CatalogCategory> categoriesMap;

  private final Catalog catalog;
  private CaseInsensitiveStringMap<Metric> metricsByName;
  /**
   * Every product type made in this run, by product name; a later row with the same name, compared
   * without case, replaces the earlier entry, and bill-of-material components are looked up here.
   */
  private CaseInsensitiveStringMap<ProductType> productsByName = new CaseInsensitiveStringMap<ProductType>();

  private CaseInsensitiveStringMap<ProductTypeGroup> productTypeGroupsByName;

  /**
   * Tax types keyed by percentage scaled to two decimals, so 22 and 22.00 share one key despite
   * BigDecimal's scale-sensitive equals; null until the first lookup.
   */
  private Map<BigDecimal, TaxType> taxTypesByPercentage;

  public ProductImporter(Session session) {
    super();
    this.session = session;
    // The organization unit's catalog, loaded into this session; initCategories stops the import
    // if it is null.
    this.catalog = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
  }

  @Override
  protected Locale getLocale() {
    return MyMediator.getInstance().getDefaultLocale();
  }

  public void doImport(InputStream inputStream) {
    try {
      final List<Product> products = convertRows(inputStream);
      // Must run before the next two calls, which read and extend categoriesMap.
      initCategories();
      createMissingCategories(products);
      createProducts(products);
    } catch (ImportValidationException e) {
      // Row validation failures are rethrown as a UserException with the same message.
      throw new UserException(e.getMessage());
    }
  }

  private void createProducts(List<Product> products) {
    session.beginTransaction();
    try {
    // First pass: a product type for every row, and for sold rows also a catalog entry; each
    // product type is registered by name as it is created.
    for (Product product : products) {
      ProductType productType = createProduct(product);
      if (product.isSold()) {
        productType.setSelling(true);
        productType.save(session);

        createCatalogProduct(productType, product);
      }
    }

    // Second pass, after every product type exists, so component-based bills of materials can name
    // products that appear later in the list.
    for (Product product : products) {
      handleBillOfMaterialByComponents(product, productsByName.get(product.getName()));
    }
    session.getTransaction().commit();
    } catch (RuntimeException e) {
      // Any runtime failure undoes every product of this run; categories already committed by
      // createMissingCategories stay.
      session.getTransaction().rollback();
      throw e;
    }

  }

  private void createCatalogProduct(ProductType productType, Product product) {
    Price price = product.getPrice();

    String productName = product.getName();
    // The discount comes from the price, so a row with no price gets no discount.
    CatalogProduct catalogProduct = new CatalogProduct(productType, "", productName,
        StringUtils.emptyIfNull(product.getDescription()), convert(product.getColor()), price == null ? Discount.NO_DISCOUNT : convert(price.getDiscount()));

    HashMap<si.quasara.common.data.Language, String> map = new HashMap<>();
    // Only the default language receives a name.
    map.put(GlobalSettings.getInstance().getDefaultLanguage(), productName);
    catalogProduct.setNames(map);

    catalogProduct.setButtonText(product.getButtonText());
    catalogProduct.setVisibleOnReceipt(true);
    catalogProduct.setQuantityDecimal(false);

    if (product.getPrice() != null) {
      // A price history entry needs a base gross amount, yet the tax type is set whenever a price
      // exists; a price without a tax rate leaves it null.
      if (product.getPrice().getBaseGross() != null) {
        catalogProduct.getPriceHistory().add(convert(product.getPrice()));
      }
      catalogProduct.setTaxType(getOrCreateTaxType(product.getPrice().getTaxRate()));
    }

    // Rows without a sort index get Integer.MAX_VALUE.
    catalogProduct.setSortOrder(product.getSortIndex() == null ? Integer.MAX_VALUE :
        product.getSortIndex());


    ProductGroup group = product.getGroup();
    // Ungrouped products go into the root category; grouped ones into the category
    // createMissingCategories ensured for the group's name.
    CatalogCategory catalogCategory = group == null?
        catalog.getRootCatalogCategory():
        categoriesMap.get(group.getName());
    catalogCategory.getProducts().add(catalogProduct);
    // The catalog is saved after each product, inside the surrounding transaction.
    catalog.save(session);
  }

  /**
   * Returns the VAT tax type whose percentage matches the rate, creating and saving one if none
   * does; a null rate yields null.
   */
  private TaxType getOrCreateTaxType(TaxRate taxRate) {
    if(taxRate == null) return null;

    if(taxTypesByPercentage==null) {
      taxTypesByPercentage = new HashMap<>();
      for(TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
        taxTypesByPercentage.put(taxType.getPercentage().setScale(2), taxType);
      }
    }

    // setScale(2) without a rounding mode throws ArithmeticException when digits would be lost,
    // e.g. 9.125; 9.5 becomes 9.50 and finds the same key as a stored 9.50.
    BigDecimal percentage = taxRate.getPercentage().getValue().setScale(2);
    if( ! taxTypesByPercentage.containsKey(percentage)) {
      // The rate is named after its percentage, for example "22.00".
      String notNullName = percentage.toPlainString();
      TaxType taxType = new TaxType(TaxTypeGroup.VAT, notNullName, notNullName, notNullName, percentage, true, true);
      taxType.save(session);
      taxTypesByPercentage.put(percentage, taxType);
    }
    return taxTypesByPercentage.get(percentage);
  }

  /**
   * Builds a price for the catalog's default price list holding only the gross amount; the caller
   * passes only prices whose base gross is set.
   */
  private CatalogProductPrice convert(Price price) {
    CatalogProductPrice catalogPrice = new CatalogProductPrice(catalog.getDefaultPriceList());
    Money grossPrice = convert(price.getBaseGross());
    catalogPrice.setGrossPrice(grossPrice);

    return catalogPrice;
  }

  private Money convert(si.quasara.importexport.excel.data.Money money) {
    return new Money(money.toBigDecimal());
  }

  private Discount convert(si.quasara.importexport.excel.data.Discount discount) {
    return discount==null ? Discount.NO_DISCOUNT:
        new Discount(discount.getPercentage().getValue());
  }

  /**
   * Creates and saves a service product type for a row and registers it in productsByName. A sold,
   * not purchased row whose metric reports isKOS gets the metric for Unit.X instead. Purchased
   * rows get the purchasing flag and an input tax type. Bills of materials calculated on the
   * product are built here, so their components must come earlier in the row list; the other
   * component-based methods wait for the second pass in createProducts.
   */
  private ProductType createProduct(Product product) {
    ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", product.getName(), StringUtils.emptyIfNull(product.getDescription()));
    productType.setMetric(getOrCreateMetric(product.getUnit()));
    if (productType.getMetric().isKOS() && product.isSold() && ! product.isPurchased()) {
      productType.setMetric(getOrCreateMetric(Unit.X));
    }
    if (product.isPurchased()) {
      productType.setPurchasing(true);
      productType.setInputTaxType(getOrCreateTaxType(product.getInputTaxRate()));
    }
    productType.setProductTypeGroup(getOrCreateProductTypeGroup(product.getProcurementGroup()));
    productType.setBarcode(product.getBarcode());
    productType.save(session);
    if (product.getStockCalculation()!=null && product.getStockCalculation().getMethod() == StockCalculationMethod.CALCULATED_ON_PRODUCT) {
      setBillOfMaterials(product, productType, StockCalculationMethod.CALCULATED_ON_PRODUCT);
    }
    productsByName.put(product.getName(), productType);
    return productType;
  }

  /**
   * Returns the product type group with the given name, creating and saving it on first use; a
   * null or empty name means no group.
   */
  private ProductTypeGroup getOrCreateProductTypeGroup(String procuringGroup) {
    if(procuringGroup == null || procuringGroup.isEmpty()) {
      return null;
    }
    if(productTypeGroupsByName==null) {
      productTypeGroupsByName = new CaseInsensitiveStringMap<>();
      for(ProductTypeGroup productTypeGroup:ProductTypeGroupDAO.getInstance(session).findAll()) {
        productTypeGroupsByName.put(productTypeGroup.getName(), productTypeGroup);
      }
    }

    if( ! productTypeGroupsByName.containsKey(procuringGroup)) {
      ProductTypeGroup newGroup = new ProductTypeGroup("", procuringGroup, "");
      newGroup.save(session);
      productTypeGroupsByName.put(procuringGroup, newGroup);
    }
    return productTypeGroupsByName.get(procuringGroup);
  }


  /**
   * Second-pass handler: skips rows without a stock calculation, rows not calculated and rows
   * calculated on the product, which createProduct already handled; the rest get a bill of
   * materials and are saved again.
   */
  private void handleBillOfMaterialByComponents(Product product, ProductType productType) {
    if (product.getStockCalculation() == null) {
      return;
    }

    StockCalculationMethod stockCalculationMethod = product.getStockCalculation().getMethod();
    if (stockCalculationMethod == StockCalculationMethod.NOT_CALCULATED || stockCalculationMethod == StockCalculationMethod.CALCULATED_ON_PRODUCT) {
      return;
    }
    if (productType == null) {
      return;
    }

    setBillOfMaterials(product, productType, stockCalculationMethod);

    productType.save(session);
  }

  private void setBillOfMaterials(Product product, ProductType productType, StockCalculationMethod stockCalculationMethod) {
    StockCalculation stockCalculation = product.getStockCalculation();

    // One bill of materials per call, with a default DateInterval and the inventory method
    // converted from the stock calculation method.
    BillOfMaterial billOfMaterial = new BillOfMaterial(productType, new DateInterval(), convert(stockCalculationMethod));
    for (StockCalculation.StockComponent stockComponent : stockCalculation.getComponents()) {
      Product componentProduct = stockComponent.getComponent();

      // Components resolve only through productsByName, so each must be a product of this import;
      // otherwise the whole import fails with both names in the message.
      ProductType componentProductType = productsByName.get(componentProduct.getName());
      if(componentProductType == null) {
        throw new UserException("Can not find product " + componentProduct.getName() + " that is component of product " + product.getName());
      }

      // A component without a quantity is still checked but adds no line.
      if(stockComponent.getQuantity() != null) {
        billOfMaterial.addLine(componentProductType, stockComponent.getQuantity().toBigDecimal());
      }
    }
    productType.addBillOfMaterial(billOfMaterial);
    productType.setIncludedInInventoryRevision(true);

  }

  private si.quasara.blagajna.common.data.Quantity convert(si.quasara.importexport.excel.data.Quantity quantity, si.quasara.blagajna.common.data.Metric metric) {
    return new si.quasara.blagajna.common.data.Quantity(quantity.toBigDecimal(), metric);
  }

  /**
   * Metrics are keyed by the unit's enum constant name; a missing one is created with that name in
   * all three text fields and saved.
   */
  private Metric getOrCreateMetric(Unit unit) {
    if (metricsByName == null) {
      metricsByName = new CaseInsensitiveStringMap<>();
      for (Metric metric : MetricDAO.getInstance(session).findAll()) {
        metricsByName.put(metric.getName(), metric);
      }
    }

    if (!metricsByName.containsKey(unit.name())) {
      Metric metric = new Metric(unit.name(), unit.name(), unit.name());
      metric.save(session);
      metricsByName.put(unit.name(), metric);
    }
    return metricsByName.get(unit.name());
  }

  private InventoryKeepingMethod convert(StockCalculationMethod stockCalculationMethod) {
    switch (stockCalculationMethod) {
      case NOT_CALCULATED:  return InventoryKeepingMethod.NO_INVENTORY;
      // Both component-based methods map to the same inventory method.
      case CALCULATED_ON_OTHER_PRODUCT:return InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES;
      case CALCULATED_ON_COMPONENTS:return InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES;
      case CALCULATED_ON_PRODUCT:return InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE;
      default:throw new IllegalArgumentException("Unsupported StockCalculation method " + stockCalculationMethod);
    }

  }

  private void createMissingCategories(List<Product> products) {
    session.beginTransaction();
    // The set drops duplicate groups; sorting then fixes the order in which new categories are
    // appended under the root.
    Set<ProductGroup> groups = new HashSet<ProductGroup>();
    for (Product product : products) {
      ProductGroup group = product.getGroup();
      if (group != null) {
        groups.add(group);
      }
    }
    List<ProductGroup> sortedGroups = new ArrayList<ProductGroup>(groups);
    Collections.sort(sortedGroups);
    for (ProductGroup group : sortedGroups) {
      createCategoryIfMissing(group);
    }
    // Saving the catalog persists the new child categories, and this transaction commits before
    // any product is created.
    catalog.save(session);
    session.getTransaction().commit();
  }

  private void createCategoryIfMissing(ProductGroup group) {
    String groupName = group.getName();
    if (!categoriesMap.containsKey(groupName)) {
      createCatalogCategory(group);
    }
  }

  private void createCatalogCategory(ProductGroup group) {
    CatalogCategory catalogCategory = new CatalogCategory("",
        group.getName(), group.getDescription(), convert(group.getColor()));
    catalogCategory.setButtonText(group.getName());
    catalog.getRootCatalogCategory().getChildCategories().add(catalogCategory);
    // Registering the new category lets a later group with the same name, compared without case,
    // reuse it.
    categoriesMap.put(group.getName(), catalogCategory);
  }

  private Color convert(si.quasara.importexport.excel.data.Color color) {
    try {
      // A missing or empty color gives null, and a value Color.decode cannot parse also gives null
      // instead of failing the import.
      return color==null || StringUtils.isEmptyOrNull(color.getHtmlColor())? null:
          Color.decode(getRGB(color.getHtmlColor()));
    } catch(NumberFormatException e) {
      return null;
    }
  }

  private String getRGB(String htmlColor) {
    // A nine-character value keeps only its last six characters behind a new '#', so "#80FF8800"
    // becomes "#FF8800"; other lengths pass through unchanged.
    if(htmlColor.length()==9) {
      return "#" + htmlColor.substring(htmlColor.length()-6);
    }
    return htmlColor;
  }

  private void initCategories() {
    if (catalog == null) {
      throw new UserException("Please set catalog for this organization unit.");
    }
    categoriesMap = new CaseInsensitiveStringMap<CatalogCategory>();
    for (CatalogCategory category : catalog.getCategories()) {
      categoriesMap.put(category.getName(), category);
    }
  }

}
