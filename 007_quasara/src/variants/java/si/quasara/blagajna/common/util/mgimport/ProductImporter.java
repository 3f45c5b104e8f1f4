/*
 * Reads spreadsheet rows into Product objects through the base importer, then builds the catalog
 * in two transactions: first the missing catalog categories, then product types, catalog entries
 * and bills of material. Metrics, tax types, procurement groups and categories are looked up in
 * name- or value-keyed maps that are filled from the database on first use and extended with each
 * entity created here. productsByName is filled while products are created and read afterwards to
 * resolve bill-of-material components. initCategories must run before createMissingCategories and
 * createProducts, because both read categoriesMap.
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
import si.quasara.blagajna.common.data.Quantity;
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
import si.quasara.common.util.ObjectUtils;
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
	
	/**
	 * Null until initCategories fills it from the catalog's existing categories;
	 * createCatalogCategory adds each new category, so later lookups by group name find it.
	 */
	private CaseInsensitiveStringMap<CatalogCategory> categoriesMap; // values by product group name
	
	/**
	 * Holds only product types created by this import; a second row with the same name replaces
	 * the earlier entry, so component lookups see the last one.
	 */
	private CaseInsensitiveStringMap<ProductType> productsByName = new CaseInsensitiveStringMap();
	
	private CaseInsensitiveStringMap<Metric> metricsByName;
	
	/**
	 * The organization unit's catalog, loaded into this session so that catalog.save writes
	 * through it; it may be null, which initCategories rejects.
	 */
	private final Catalog catalog;
	
	/**
	 * Null until the first non-null tax rate is looked up.
	 */
	private Map<BigDecimal, TaxType> taxTypesByPercentage;
	
	private final Session session;

	private CaseInsensitiveStringMap<ProductTypeGroup> productTypeGroupsByName;
	
	
	public ProductImporter(Session session) {
		super(true);
		this.session = session;
		// Loading here means a missing catalog is only reported when doImport reaches
		// initCategories.
		catalog = (Catalog) HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
	}
	

	@Override
	protected Locale getLocale() {
		return MyMediator.getInstance().getDefaultLocale();
	}
	
	@Override
	public void doImport(InputStream is) {
		try {
			List<Product> products = convertRows(is);
			
			// Category setup must finish first: createCatalogProduct looks up each product's group
			// in categoriesMap.
			initCategories();
			createMissingCategories(products);
			createProducts(products);
		} catch (ImportValidationException e) {
			throw new UserException(e.getMessage());
		}
	}
	
	private void createProducts(List<Product> products) {
		// Every product type is saved in the first loop before the second loop resolves
		// components, so a component listed after its parent product still resolves. A runtime
		// failure rolls back this whole pass, but categories committed earlier by
		// createMissingCategories stay.
		session.beginTransaction();
		try {
		for (Product product : products) {
			ProductType productType = createProduct(product);
			// Only sold products get the selling flag and a catalog entry; the product type is
			// saved a second time to store the flag.
			if (product.isSold()) {
				productType.setSelling(true);
				productType.save(session);
				createCatalogProduct(productType, product);
			}
		}
		for (Product product : products) {
			handleBillOfMaterial(product, (ProductType) productsByName.get(product.getName()));
		}
		session.getTransaction().commit();
		} catch (RuntimeException e) {
			session.getTransaction().rollback();
			throw e;
		}
	}


	private void createCatalogProduct(ProductType productType, Product product) {
		// With no price the entry gets no discount, no price history and no tax type. A price
		// without a base gross amount still sets the tax type.
		Price price = product.getPrice();
		String productName = product.getName();
		CatalogProduct catalogProduct = new CatalogProduct(productType, "", productName, 
				StringUtils.emptyIfNull(product.getDescription()), convert(product.getColor()), price == null?Discount.NO_DISCOUNT : convert(price.getDiscount()));
		var map = new HashMap<Language, String>();
		map.put(GlobalSettings.getInstance().getDefaultLanguage(), productName);
		catalogProduct.setNames(map);
		catalogProduct.setButtonText(product.getButtonText());
		catalogProduct.setVisibleOnReceipt(true);
		if (product.getPrice() != null) {
			if (product.getPrice().getBaseGross() != null) {
				catalogProduct.getPriceHistory().add(convert(product.getPrice()));
			}
			catalogProduct.setTaxType(getOrCreateTaxType(product.getPrice().getTaxRate()));	
		}
		catalogProduct.setSortOrder(product.getSortIndex());
		ProductGroup group = product.getGroup();
		// Products without a group go to the root category; a named group is expected to exist,
		// because createMissingCategories added any that were missing.
		CatalogCategory catalogCategory = group == null ? catalog.getRootCatalogCategory() : categoriesMap.get(group.getName());
		catalogCategory.getProducts().add(catalogProduct);
		// The whole catalog is saved once per product so the new entry is persisted with its
		// category.
		catalog.save(session);
	}
	

	/**
	 * Returns null for a null rate. Tax types are cached on first use and keyed by numeric
	 * value, so 22.0 and 22.00 are the same key.
	 */
	private TaxType getOrCreateTaxType(TaxRate taxRate) {
		if (taxRate == null) {
			return null;
		}
		if (taxTypesByPercentage == null) {
			taxTypesByPercentage = new HashMap<>();
			for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
				// Existing tax types are keyed the same stripped way as incoming rates, so the
				// lookups match.
				taxTypesByPercentage.put(taxType.getPercentage().stripTrailingZeros(), taxType);
			}
		}
		BigDecimal percentage = taxRate.getPercentage().getValue();
		BigDecimal key = percentage.stripTrailingZeros();
		if (!taxTypesByPercentage.containsKey(key)) {
			// When the rate has no name, its plain percentage text serves as the name, for example
			// 9.5 gives "9.5". The new type keeps the unstripped percentage, and only the cache
			// key is stripped.
			String notNullName = (String) ObjectUtils.coalesce(new String[] { taxRate.getName(), percentage.toPlainString() });
			TaxType taxType = new TaxType(TaxTypeGroup.VAT, 
					notNullName,
					notNullName, 
					notNullName, 
					percentage, true, true);
			taxType.save(session);
			taxTypesByPercentage.put(key, taxType);
		}
		return taxTypesByPercentage.get(key);
	}

	/**
	 * Only the gross amount goes onto the catalog's default price list. The caller invokes this
	 * only when baseGross is non-null.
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
		if (discount == null) {
			return Discount.NO_DISCOUNT;
		}
		return new Discount(discount.getPercentage().getValue());
	}
	
	private ProductType createProduct(Product product) {
		// Quantities are always whole numbers here. A purchased product also gets an input tax
		// type, which is null when no input rate is given.
		ProductType productType = new ProductType(ProductTypeType.PRODUCT, false, "", product.getName(), 
				StringUtils.emptyIfNull(product.getDescription()));
		productType.setMetric(getOrCreateMetric(product.getUnit()));
		productType.setQuantityDecimal(false);
		if (product.isPurchased()) {
			productType.setPurchasing(true);
			productType.setInputTaxType(getOrCreateTaxType(product.getInputTaxRate()));
		}
		productType.setProductTypeGroup(getOrCreateProductTypeGroup(product.getProcurementGroup()));
		productType.save(session);
		productsByName.put(product.getName(), productType);
		return productType;
	}
	
	private ProductTypeGroup getOrCreateProductTypeGroup(String procuringGroup) {
		// Null or empty procurement group means the product gets none; no group is created.
		if (procuringGroup == null || procuringGroup.isEmpty()) {
			return null;
		} 
		if (productTypeGroupsByName == null) {
			productTypeGroupsByName = new CaseInsensitiveStringMap<>();
			for (ProductTypeGroup productTypeGroup : ProductTypeGroupDAO.getInstance(session).findAll()) {
				productTypeGroupsByName.put(productTypeGroup.getName(), productTypeGroup);
			}
		}
		if (!productTypeGroupsByName.containsKey(procuringGroup)) {
			ProductTypeGroup newGroup = new ProductTypeGroup("", procuringGroup, "");
			newGroup.save(session);
			productTypeGroupsByName.put(procuringGroup, newGroup);
		}
		return productTypeGroupsByName.get(procuringGroup);
	}

	/**
	 * A null product type or a missing stock calculation leaves the product unchanged.
	 * NOT_CALCULATED also adds no bill of material. Every other method adds one with an open date
	 * interval, whose lines name components from this import by name, and marks the product for
	 * inventory revision.
	 */
	private void handleBillOfMaterial(Product product, ProductType productType) {
		if (productType == null) {
			return;
		}
		StockCalculation stockCalculation = product.getStockCalculation();
		if (stockCalculation != null) {
			StockCalculationMethod stockCalculationMethod = stockCalculation.getMethod();
			boolean isStockCalculated = stockCalculationMethod != StockCalculationMethod.NOT_CALCULATED;
			if (isStockCalculated) {
				BillOfMaterial billOfMaterial = new BillOfMaterial(productType,
						new DateInterval(), convert(stockCalculationMethod));
				for (StockCalculation.StockComponent stockComponent : stockCalculation.getComponents()) {
					Product componentProduct = stockComponent.getComponent();
					ProductType componentProductType = productsByName.get(componentProduct.getName());
					if (componentProductType == null) {
						// Components are resolved only among products created in this import, not
						// among existing ones.
						throw new UserException("Can not find product " + componentProduct.getName() + " that is component of product " + product.getName());
					}
					// The component quantity is passed as a plain number without a metric.
					billOfMaterial.addLine(componentProductType, stockComponent.getQuantity().toBigDecimal());
				}
				productType.addBillOfMaterial(billOfMaterial);
				productType.setIncludedInInventoryRevision(true);
				productType.save(session);
			}
		}
	}
	
	private Quantity convert(si.quasara.importexport.excel.data.Quantity quantity, Metric metric) {
		return new Quantity(quantity.toBigDecimal(), metric);
	}
	
	/**
	 * The unit's constant name serves as the metric's name and for both of its other constructor
	 * arguments. A unit not found in the cache is created and saved once, then reused by later
	 * products.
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
		case NOT_CALCULATED: return InventoryKeepingMethod.NO_INVENTORY;
		// Calculating on another product and on components both map to inventory by included
		// product types.
		case CALCULATED_ON_OTHER_PRODUCT: return InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES;
		case CALCULATED_ON_COMPONENTS: return InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES;
		case CALCULATED_ON_PRODUCT: return InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported StockCalculation method " + stockCalculationMethod);
		}
	}
	
	
	/**
	 * Groups are deduplicated through a HashSet and sorted, so new categories are appended in a
	 * fixed order regardless of row order. This transaction commits on its own before any product
	 * is created, and it is not rolled back if a later step fails.
	 */
	private void createMissingCategories(List<Product> products) {
		session.beginTransaction();
		Set<ProductGroup> groups = new HashSet<>();
		for (Product product : products) {
			ProductGroup group = product.getGroup();
			if (group != null) {
				groups.add(group);
			}
		}
		List<ProductGroup> sortedGroups = new ArrayList<>(groups);
		Collections.sort(sortedGroups);
		for (ProductGroup group : sortedGroups) {
			createCategoryIfMissing(group);
		}
		catalog.save(session);
		session.getTransaction().commit();
	}
	
	private void createCategoryIfMissing(ProductGroup group) {
		String groupName = group.getName();
		if (!categoriesMap.containsKey(groupName)) {
			createCatalogCategory(group);
		}
	}

	/**
	 * New categories always go directly under the root category, with the group name as button
	 * text.
	 */
	private void createCatalogCategory(ProductGroup group) {
		CatalogCategory catalogCategory = new CatalogCategory("", group.getName(), 
				group.getDescription(), convert(group.getColor()));
		catalogCategory.setButtonText(group.getName());
		catalog.getRootCatalogCategory().getChildCategories().add(catalogCategory);
		categoriesMap.put(group.getName(), catalogCategory);
	}

	private Color convert(si.quasara.importexport.excel.data.Color c) {
		try {
			// Null or empty color text gives no color; otherwise Color.decode parses it, for
			// example "#FF0000" gives red. Unparseable text also yields null instead of aborting
			// the import.
			return c == null || StringUtils.isEmptyOrNull(c.getHtmlColor())?null : Color.decode(c.getHtmlColor());	
		} catch (NumberFormatException e) {
			return null;
		}
		
	}


	private void initCategories() {
		if (catalog == null) {
			throw new UserException("Please set catalog for this organization unit.");
		}
		// Rebuilt on each call from all of the catalog's categories, so a repeated import sees the
		// categories created by earlier runs.
		categoriesMap = new CaseInsensitiveStringMap();
		for (CatalogCategory category : catalog.getCategories()) {
			categoriesMap.put(category.getName(), category);
		}
	}

}
