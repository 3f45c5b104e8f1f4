/*
 * Builds artikli.xls from three DBF tables in the data folder: product groups (BAZAGRUP), products
 * (BAZA) and bills of material (KOS). export first resets the three instance fields. createProduct
 * then registers each visible product with SIFRA "0001" in productsByKeys under its ITEM key.
 * Finally, addBillOfMaterialsAndFilterProducts groups the BOM rows by KOS, attaches stock
 * calculations and decides which products are exported. The fields hold per-call state shared by
 * these methods, so one instance should not run two exports at once.
 */
package si.quasara.blagajna.common.util.aspiro.dataimport;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.util.dbfimport.DBFImportUtils;
import si.quasara.common.UserException;
import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFRecord;
import si.quasara.importexport.excel.converters.UnitExcelCellConverter;
import si.quasara.importexport.excel.data.Money;
import si.quasara.importexport.excel.data.Price;
import si.quasara.importexport.excel.data.Product;
import si.quasara.importexport.excel.data.ProductGroup;
import si.quasara.importexport.excel.data.Quantity;
import si.quasara.importexport.excel.data.StockCalculation;
import si.quasara.importexport.excel.data.StockCalculationMethod;
import si.quasara.importexport.excel.data.TaxRate;
import si.quasara.importexport.excel.data.Unit;

public class AspiroProductConverter extends si.quasara.importexport.excel.ProductExporter implements AspiroConverter
{

  private static final String PRODUCTS_DBF_FILE = "BAZA.DBF";
  private static final String BILL_OF_MATERIAL_DBF_FILE = "KOS.DBF";
  private static final String GROUPS_FILE = "BAZAGRUP.DBF";
  public static final String VALID_PRODUCT_CODE = "0001";
  public static final String CHARSET = "cp852";
  /**
   * Names seen so far in this export; a repeated name aborts the whole export with a
   * UserException.
   */
  private Set<String> productNames;
  /**
   * Keys of products whose FIZ column is "D"; filled in createProduct.
   */
  private Set<String> stockProductsKeys;
  /**
   * ITEM key to created product; BOM component lookups resolve against this map.
   */
  private Map<String, Product> productsByKeys;

  public void export(File dataFolder) throws IOException
  {
    // Reset on each call so names and products from an earlier export do not leak into this one.
    productNames = new HashSet<>();
    stockProductsKeys = new HashSet<>();
    productsByKeys = new HashMap<>();
    try
    {
      List<DBFRecord> bomRecords = DBFImportUtils.getRecords(new File(dataFolder, BILL_OF_MATERIAL_DBF_FILE), false, CHARSET);
      List<DBFRecord> productsRecords = DBFImportUtils.getRecords(new File(dataFolder, PRODUCTS_DBF_FILE), false, CHARSET);
      Map<String, ProductGroup> groups = readGroups(dataFolder);
      for (DBFRecord productRecord : productsRecords)
      {
        // Only an explicit "N" hides a product; null or any other value counts as visible.
        boolean isVisible = !"N"
            .equals(productRecord.getAttribute("VISIBLE"));
        // The constant is compared first, so a null SIFRA just skips the record.
        if (VALID_PRODUCT_CODE.equals(productRecord.getAttribute("SIFRA"))
            && isVisible)
        {
          createProduct(groups, productRecord);
        }
      }
      // Must run after every product is created, because BOM components are looked up in
      // productsByKeys.
      List<Product> products = addBillOfMaterialsAndFilterProducts(bomRecords);
      exportToExcelFile(new File(dataFolder, "artikli.xls"), products);
    }
    catch (DBFException e)
    {
      throw new RuntimeException(e);
    }
  }

  private List<Product> addBillOfMaterialsAndFilterProducts(List<DBFRecord> bomRecords)
  {
    // Groups BOM rows by the parent key KOS, keeping their file order within each group, so no
    // list in the map is empty.
    Map<String, List<DBFRecord>> billRecordsByProductKey = new HashMap<>();
    for (DBFRecord bomRecord : bomRecords)
    {
      String productKey = (String) bomRecord.getAttribute("KOS");
      if (!billRecordsByProductKey.containsKey(productKey))
      {
        billRecordsByProductKey.put(productKey, new ArrayList<>());
      }
      billRecordsByProductKey.get(productKey).add(bomRecord);
    }
    // Components that are the sole one-to-one part of an odd number of BOMs are dropped from the
    // export below.
    Set<String> redundantSoloComponentsKeys = findRedundantSoloComponents(billRecordsByProductKey);
    Set<Product> filteredProducts = new HashSet<>();
    for (Map.Entry<String, Product> entry : productsByKeys.entrySet())
    {
      String productKey = entry.getKey();
      if (redundantSoloComponentsKeys.contains(productKey))
      {
        continue;
      }
      boolean hasBom = billRecordsByProductKey.containsKey(productKey);
      Product product = entry.getValue();
      if (product == null)
      {
        continue;
      }
      // filteredProducts is a set, so a product added both here and as another product's component
      // appears once.
      filteredProducts.add(product);
      if (hasBom)
      {
        List<DBFRecord> bom = billRecordsByProductKey.get(productKey);
        // addComponents also puts components into filteredProducts, so a component is exported
        // even when its own key was skipped above.
        StockCalculation stockCalculation = createStockCalculation(bom, filteredProducts);
        // A lone one-to-one component means the product keeps stock on itself, so it becomes
        // purchasable with an input tax rate.
        if (stockCalculation.getMethod() == StockCalculationMethod.CALCULATED_ON_PRODUCT)
        {
          setInputTaxRate(product);
          product.setPurchased(true);
        }
        product.setStockCalculation(stockCalculation);
      }
    }
    // The result follows HashSet iteration order, not DBF file order.
    return new ArrayList<Product>(filteredProducts);
  }

  /**
   * A component key is collected when it is the only row, with amount exactly 1, of some BOM. Each
   * new occurrence toggles the key in or out of the set. A key used that way by one BOM stays in,
   * by two BOMs drops out, and by three comes back.
   */
  private Set<String> findRedundantSoloComponents(Map<String, List<DBFRecord>> billRecordsByProductKey)
  {
    Set<String> redundantComponentKeys = new HashSet<>();
    for (List<DBFRecord> bomRecords : billRecordsByProductKey.values())
    {
      for (DBFRecord bomRecord : bomRecords)
      {
        String componentKey = (String) bomRecord.getAttribute("PODKOS");
        Double amount = (Double) bomRecord.getAttribute("KOLIKO");
        boolean isOneComponentOnly = bomRecords.size() == 1;
        // The comparison is exact, so 1.0 counts but 0.999 does not.
        boolean isOneToOneComponent = amount.compareTo(1d) == 0;
        if (isOneToOneComponent && isOneComponentOnly)
        {
          boolean seen = redundantComponentKeys.contains(componentKey);
          if (seen)
          {
            redundantComponentKeys.remove(componentKey);
          }
          else
          {
            redundantComponentKeys.add(componentKey);
          }
        }
      }
    }
    return redundantComponentKeys;
  }

  private void setInputTaxRate(Product product)
  {
    // Uses the sale price's tax rate when a price and its rate exist, otherwise passes null.
    boolean isPriceTaxRateSet = product.getPrice() != null && product.getPrice().getTaxRate() != null;
    setInputTaxRate(product, isPriceTaxRateSet ? product.getPrice().getTaxRate() : null);
  }

  /**
   * With no rate given, falls back to the rate for HI_VAT_CODE, which AspiroTaxRate maps to 22
   * percent.
   */
  private void setInputTaxRate(Product product, TaxRate taxRate)
  {
    if (taxRate != null)
    {
      product.setInputTaxRate(taxRate);
    }
    else
    {
      // TODO input tax rate = 22%???
      product.setInputTaxRate(new AspiroTaxRate(AspiroTaxRate.HI_VAT_CODE).getTaxRate());
    }
  }

  private StockCalculation createStockCalculation(List<DBFRecord> bom, Set<Product> filteredProducts)
  {
    // TODO what if if more than one BOM => ERROR??? => na primer ponudba - lahko tudi cena drugačna => kaj se potem dogodi?
    DBFRecord firstRecord = bom.get(0);
    Double amount = (Double) firstRecord.getAttribute("KOLIKO");
    boolean isOneComponentOnly = bom.size() == 1;
    boolean isOneToOneComponent = amount.compareTo(1d) == 0;
    // Only the first row's amount is checked. One row with amount 1 gives CALCULATED_ON_PRODUCT
    // with no components. One row with another amount gives CALCULATED_ON_OTHER_PRODUCT. Several
    // rows give CALCULATED_ON_COMPONENTS.
    if (isOneComponentOnly && isOneToOneComponent)
    {
      return new StockCalculation(StockCalculationMethod.CALCULATED_ON_PRODUCT);
    }
    StockCalculation stockCalculation = new StockCalculation(
        isOneComponentOnly ? StockCalculationMethod.CALCULATED_ON_OTHER_PRODUCT
            : StockCalculationMethod.CALCULATED_ON_COMPONENTS);
    addComponents(bom, filteredProducts, stockCalculation);
    return stockCalculation;
  }

  private void addComponents(List<DBFRecord> bom, Set<Product> filteredProducts, StockCalculation stockCalculation)
  {
    for (DBFRecord record : bom)
    {
      String componentKey = (String) record.getAttribute("PODKOS");
      Product component = productsByKeys.get(componentKey);
      // Rows whose PODKOS is not a created product, e.g. a hidden one or one with another SIFRA,
      // are silently left out.
      if (component != null)
      {
        filteredProducts.add(component);
        // new BigDecimal(double) keeps the exact binary value, so an amount of 0.1 becomes
        // 0.1000000000000000055511151231257827....
        Double amount = (Double) record.getAttribute("KOLIKO");
        // TODO rounding???
        stockCalculation.addComponent(component, new Quantity(new BigDecimal(amount.doubleValue())));
      }
    }
  }

  private void createProduct(Map<String, ProductGroup> groups, DBFRecord productRecord)
  {
    String productKey = (String) productRecord.getAttribute("ITEM");
    String name = (String) productRecord.getAttribute("IME");
    // A duplicate name throws and stops the whole export, including products already created.
    if (productNames.contains(name))
    {
      throw new UserException("At least 2 products with code " + VALID_PRODUCT_CODE + " has same name " + name);
    }
    productNames.add(name);
    Product product = new Product(name);
    product.setButtonText(name);
    // The tax rate is resolved for every product, so an unsupported TARIFA code throws even for
    // stock products that use it only as input rate.
    TaxRate taxRate = new AspiroTaxRate((String) productRecord.getAttribute("TARIFA")).getTaxRate();
    // BigDecimal.valueOf goes through Double.toString, so 1.2 stays 1.2 rather than its binary
    // expansion.
    Money price = new Money(BigDecimal.valueOf((Double) productRecord.getAttribute("PRODAJ")));
    String groupKey = (String) productRecord.getAttribute("STGRUP");
    // A group key missing from BAZAGRUP leaves the product without a group.
    if (groups.containsKey(groupKey))
    {
      product.setGroup(groups.get(groupKey));
    }
    Unit unit = new UnitExcelCellConverter(MyMediator.getInstance().getDefaultLocale())
        .convertUnit((String)productRecord.getAttribute("ENOTMER"));
    product.setUnit(unit);
    // FIZ "D" marks a stock item: purchased, not sold, with an input tax rate and stock kept on
    // itself, but no sale price. Any other value gives a sold product with a price.
    boolean isStockProduct = productRecord.getAttribute("FIZ").equals("D");
    product.setSold(!isStockProduct);
    product.setPurchased(isStockProduct);
    if (isStockProduct)
    {
      setInputTaxRate(product, taxRate);
      product.setStockCalculation(new StockCalculation(StockCalculationMethod.CALCULATED_ON_PRODUCT));
      stockProductsKeys.add(productKey);
    }
    else
    {
      product.setPrice(new Price(price, taxRate));
    }
    // A repeated ITEM key replaces the earlier product in the map.
    productsByKeys.put(productKey, product);
  }

  /**
   * Maps each ST code to a ProductGroup named by OPIS; when ST repeats, the last record wins.
   */
  private Map<String, ProductGroup> readGroups(File dataFolder) throws DBFException
  {
    List<DBFRecord> groupsRecords = DBFImportUtils.getRecords(new File(dataFolder, GROUPS_FILE), false, CHARSET);
    Map<String, ProductGroup> groups = new HashMap<>();
    for (DBFRecord categoriesRecord : groupsRecords)
    {
      String groupId = (String) categoriesRecord.getAttribute("ST");
      ProductGroup productGroup = new ProductGroup((String) categoriesRecord.getAttribute("OPIS"));
      groups.put(groupId, productGroup);
    }
    return groups;
  }

}
