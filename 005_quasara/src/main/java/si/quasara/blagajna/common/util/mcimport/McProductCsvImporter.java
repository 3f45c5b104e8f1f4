/*
 * Turns each CSV row into a saved ProductType and a CatalogProduct placed in a category of the
 * given catalog. It also records the file's product id for each product so a later step can look
 * it up. The constructor indexes the catalog's existing top-level categories by name. importRow
 * then reuses or creates a category per row, adds a gross price from the catalog's default price
 * list, and saves the catalog after each row. getProductType exposes the id map once the import
 * has run.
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

/**
 * Each instance holds state built up across rows: the id map and the category index. One instance
 * serves one import pass.
 */
public class McProductCsvImporter extends CsvImporter
{
	private static final Logger LOG = Logger.getLogger(McComponentsCsvImporter.class);
	
	/**
	 * Maps the file's numeric product id to the saved product. A repeated id overwrites the
	 * earlier entry, so lookups return the last row with that id.
	 */
	private Map<Long, ProductType> mcIdToProductMap = new HashMap<>();
	
	private CatalogCategory rootCatalogCategory;
	/**
	 * Indexed by category name. It covers the root and its direct children plus any categories
	 * this importer creates; deeper levels are not indexed.
	 */
	private Map<String, CatalogCategory> catalogCategories;
	private Catalog catalog;
	
	public McProductCsvImporter(String csvFile, Catalog catalog, Charset filesCharset)
	{
		super(csvFile, filesCharset);
		this.catalog = catalog;
		this.rootCatalogCategory = catalog.getRootCatalogCategory();
		// Runs once, before any row is imported, so rows can be matched against categories that
		// already exist in the catalog.
		catalogCategories = loadCatalogCategories(rootCatalogCategory);
	}

	/**
	 * Reads fields 0–3 and 6–8, so every row needs at least nine fields or it throws
	 * ArrayIndexOutOfBoundsException. Field 0 must parse as a long.
	 */
	@Override
	protected void importRow(Session session, String[] row)
	{
//	0	p_oznaka;		Oznaka artikla			Long;
//	1	p_naziv;		Naziv artikla			String;
//	2	p_enota;		Merilna enota			String;
//	3	p_cena;			Cena						Decimal(8,2);
//	4	p_sifdab;		Šifra dobavitelja		String;
//	5	p_analitika		Analitika artikla			Integer
//	6	p_vracilo		Povračilo (D/N)				Boolean;
		
		// oznaka artikla
		Long mcIdArtikla = Long.parseLong(row[0]);
		
		// name
		String naziv = row[1];
		
		// enota
		String enota = row[2];
		
		// cena
		String cena = row[3];
		// vračilo
		// if not empty 'V' else '', not imported
		String flag = row[6];
		// procent
		// TODO: mapping
		String procent = row[7];
		
		// analitika artikla
		String catalogName = row[8];
		
		// metric
		Metric metric = helper.getOrCreateMetric(enota);
		
		TaxType taxType = helper.getOrCreateTaxType(procent);
		
		// New products are marked for selling but not purchasing. The tax type is looked up or
		// created from field 7 and passed in as the product's tax type.
		ProductType product = new ProductType(ProductTypeType.PRODUCT, "", naziv, "", metric, null, taxType);
		product.setSelling(true);
		product.setPurchasing(false);
		product.save(session);

		// handle map mapping
		mcIdToProductMap.put(mcIdArtikla, product);

		// handle catalog product	
		createCatalogProduct(row, naziv, product);
		
		// Saving the catalog after every row also persists the category and price added by
		// createCatalogProduct.
		catalog.save(session);
	}

	private CatalogProduct createCatalogProduct(String[] row, String productName, ProductType product)
	{
		// The product code is the raw field 0 string, so leading zeros survive here even though
		// the parsed map key drops them.
		CatalogProduct catalogProduct = new CatalogProduct(product, row[0], productName);
		
		
		HashMap<Language, String> map = new HashMap<>();
		map.put(GlobalSettings.getInstance().getDefaultLanguage(), productName);
		catalogProduct.setNames(map);
			
		catalogProduct.setVisibleOnReceipt(true);
		catalogProduct.setVisibleInPOSStatistics(true);
		catalogProduct.setQuantityDecimal(false);
		// TODO: formalize
		catalogProduct.setMaxDiscount(new Discount(new BigDecimal(100)));
		catalogProduct.setTaxType(product.getInputTaxType());

		// price
		String priceString = row[3];
		addPriceToCatalogProduct(catalogProduct, product.getInputTaxType(), priceString);
		
		// category
		String catalogCategoryName = row[8];
		// Both the name lookup and any new category come from field 8, and the product is attached
		// to whichever category is returned.
		CatalogCategory catalogCategory = getCatalogCategory(catalogCategoryName);
		catalogCategory.getProducts().add(catalogProduct);

		return catalogProduct;
	}
	
	private CatalogCategory getCatalogCategory(String categoryName) 
	{
		// An empty or null name puts the product in the root. A known name, such as "Pijače" seen
		// on an earlier row, reuses the existing category. Otherwise a new one is created under
		// the root.
		if ((categoryName == null) || (categoryName.length() == 0)) return rootCatalogCategory;
		else if (catalogCategories.containsKey(categoryName)) return catalogCategories.get(categoryName);
		else // new category
		{
			CatalogCategory catalogCategory = new CatalogCategory("", categoryName);
			catalog.getRootCatalogCategory().getChildCategories().add(catalogCategory);
			// Caching the new category means later rows with the same name join it instead of
			// creating duplicates.
			catalogCategories.put(categoryName, catalogCategory);
			return catalogCategory;
		}
	}

	private void addPriceToCatalogProduct(CatalogProduct catalogProduct, TaxType outputTaxType, String priceString) 
	{
		CatalogProductPrice catalogPrice = new CatalogProductPrice(catalog.getDefaultPriceList());
		// new BigDecimal needs a dot as the decimal separator. For example, "12.50" parses, but
		// "12,50" throws NumberFormatException.
		Money grossPrice = new Money(new BigDecimal(priceString));
		
		catalogPrice.setGrossPrice(grossPrice);
		
		catalogProduct.getPriceHistory().add(catalogPrice);
	}

	/**
	 * A child whose name equals the root's name, or another child's name, replaces the earlier
	 * entry in the map.
	 */
	private Map<String, CatalogCategory> loadCatalogCategories(CatalogCategory rootCatalogCategory)
	{
		Map<String, CatalogCategory> catalogCategories = new HashMap<>();
		catalogCategories.put(rootCatalogCategory.getName(), rootCatalogCategory);
		for (CatalogCategory cat : rootCatalogCategory.getChildCategories())
		{
			catalogCategories.put(cat.getName(), cat);
		}
		return catalogCategories;
	}
	
	
	/**
	 * Returns null for any id that was not imported by this instance.
	 */
	public ProductType getProductType(Long mcIdArtikla)
	{
		return mcIdToProductMap.get(mcIdArtikla);
	}

}
