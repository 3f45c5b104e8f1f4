/*
 * Imports Opal catalog idents into the local catalog as product types and catalog products,
 * started from a menu item and run as a long-running task with progress. importProducts fetches
 * the filtered idents and opens one Hibernate session held in a field. For each ident it either
 * reprices the existing catalog product with the same code or creates a new product. Idents whose
 * serving size is not OSNOVNA_MERSKA_ENOTA also get a serving product whose bill of material draws
 * on the base product. The session, catalog, store category, code map and lazily filled metric and
 * tax caches are fields shared by the helpers, so those helpers only work inside importProducts
 * after these are set. Prices and volumes come from OpalVolumeBaseCalculations, and any order
 * preparation points chosen in the dialog are attached to each new catalog product.
 */
package si.quasara.blagajna.externalservices.opal;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.mainwindow.OrderPreparationPointsPanel;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.ExternalERPServiceImporter;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.CatalogProductSummary;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.CaseInsensitiveStringMap;
import si.quasara.common.util.StringUtils;
import si.quasara.opal.dto.CatalogFilter;
import si.quasara.opal.dto.CatalogFilterCondition;
import si.quasara.opal.dto.CatalogIdent;
import si.quasara.opal.dto.ServingSize;
import si.quasara.opal.dto.VATCode;

/**
 * Klasa izdela objekte tipa ProductType, CatalogProduct in jih shrani v bazo.
 */
public class OpalProductImporter implements ExternalERPServiceImporter {

	/**
	 * Imported catalog products are added to the category with this exact, case-sensitive name,
	 * looked up in catalog.getCategories() or created under the root category.
	 */
	private static final String STORE_CATEGORY_NAME = "Trgovina";
	/**
	 * VAT percentages returned by getVatPercentage for the codes POSN, PZNI and POPS, with
	 * NULL_PERCENTAGE for any other code; their scale is part of the tax type cache key.
	 */
	private static final BigDecimal POSN_PERCENTAGE = new BigDecimal("22.00");
	private static final BigDecimal PZNI_PERCENTAGE = new BigDecimal("9.50");
	private static final BigDecimal POPS_PERCENTAGE = new BigDecimal("5.00");
	private static final BigDecimal NULL_PERCENTAGE = new BigDecimal("0");

	/**
	 * Per-import state, set at the start of importProducts and read by the helpers while that
	 * session is open.
	 */
	private Catalog catalog;
	private CatalogCategory storeCategory;
	private CaseInsensitiveStringMap<Metric> metricsByName;
	/**
	 * Keys use BigDecimal.equals, so scale matters: 22.00 and 22.0 are separate keys, and a stored
	 * tax type of 22.0 would not match POSN_PERCENTAGE.
	 */
	private Map<BigDecimal, TaxType> taxTypesByPercentage;
	/**
	 * Existing catalog products by non-empty code, loaded once before the loop; products created
	 * during the import are not added, so a code repeated in the Opal response is created again
	 * each time it appears.
	 */
	private Map<String, CatalogProductSummary> catalogProductsByCode;
	/**
	 * Replaced only when OK is pressed, so Cancel keeps the selection from an earlier import on
	 * this instance, or null on first use.
	 */
	private List<OrderPreparationPoint> orderPreparationPoints;
	private Session session;

	public OpalProductImporter() {
	}

	@Override
	public MgMenuItem getMenuItem(final JComponent parent) {
		MgMenuItem importProductsMenuItem =
				new MgMenuItem(I18n.widgetI18n("MenuBar.Import.Opal.Products", "Import products from Opal"));
		// Any exception thrown while starting the import is rethrown as a UserException carrying
		// the original exception's text.
		importProductsMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					doImport(parent);
				} catch (Exception ex) {
					throw new UserException("Napaka pri uvozu artiklov: " + ex);
				}
			}
		});
		return importProductsMenuItem;
	}

	@Override
	public void doImport(final JComponent parent) {
		// The dialog is shown before the task starts, so the selection is already in place when
		// createCatalogProduct runs.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
			showOrderPreparationPointsDialog(parent);
		}

		LongRunningTaskUtils.runTask(parent, new LongRunningTask() {
			@Override
			public void run(ProgressCallBack progressCallBack) {
				progressCallBack.updateProgress(null);
				importProducts(progressCallBack);
			}

			@Override
			public String getTitle() {
				return si.quasara.blagajna.common.I18n.i18n("OpalTask.ProductsImport", "Products data import");
			}

			@Override
			public String getMajorText() {
				return si.quasara.blagajna.common.I18n.i18n("OpalTask.ProductsImport.ImportingData",
						"Importing data ...");
			}

			@Override
			public String getMinorText() {
				return "";
			}

			@Override
			public boolean isMinorTextVisible() {
				return true;
			}

			@Override
			public void performAfterCompletion() {
				MgOptionPane.showMessageDialog(parent,
						si.quasara.blagajna.common.I18n.i18n("OpalTask.ProductsImportDone", "Import done!"));
			}
		});
	}

	private void showOrderPreparationPointsDialog(final JComponent parent) {
		JPanel panel = new JPanel(new BorderLayout());
		final OrderPreparationPointsPanel pointsPanel = new OrderPreparationPointsPanel();
		pointsPanel.setSelected(false);
		panel.add(pointsPanel);

		final JOkCancel okCancel = new JOkCancel();
		panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

		final MgDialog dialog = new MgDialog(parent,
				si.quasara.blagajna.common.I18n.i18n("FullScreenStatusBar.OrderPreparationPointsDialogTitle",
						"Order preparation points"),
				true, panel);
		dialog.setResizable(false);

		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the OK command stores the selection; any other command just closes the
				// dialog.
				if ("OK".equals(e.getActionCommand())) {
					orderPreparationPoints = pointsPanel.getSelected();
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	private void importProducts(ProgressCallBack progressCallBack) {
		progressCallBack.updateProgress(1, "Pridobivam podatke iz Opala ...");

		// A single filter condition is sent, field NiZaBar NotEqual D, so only idents passing it
		// are imported.
		CatalogFilter catalogFilter =
				new CatalogFilter(Arrays.asList(new CatalogFilterCondition("NiZaBar", "NotEqual", "D")));
		CatalogIdent[] products = OpalServiceProvider.getClient().getIdentCatalog(
				Collections.singletonList(catalogFilter));

		int done = 0;
		int count = products.length;
		// Broadcast sending is switched off for the import and switched back on in finally only if
		// it was on before.
		boolean isBroadcastSendingEnabled = BroadcastingSystem.getInstance().isSendingEnabled();
		if (isBroadcastSendingEnabled) {
			BroadcastingSystem.getInstance().setSendingEnabled(false);
		}
		session = HibernateUtils.createSession();
		// The caches are dropped so getOrCreateMetric and getOrCreateTaxType reload them through
		// this new session instead of reusing entities loaded by an earlier import's session.
		metricsByName = null;
		taxTypesByPercentage = null;
		try {
			// The configured catalog is loaded through this session; its default price list is
			// used for every price created below.
			catalog = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
			// Must run before beginTransaction below, because getOrCreateStoreCategory begins and
			// commits its own transaction when it has to create the category.
			storeCategory = getOrCreateStoreCategory();
			initCatalogProductsMap();

			// All product creations and price changes share this one transaction, committed only
			// after the loop; an exception skips the commit and finally still closes the session.
			Transaction tx = session.beginTransaction();
			for (CatalogIdent product : products) {
				// Progress stays between 1 and 98: with count 50 and done 25 the value is 1 + 25 *
				// 98 / 50 = 50. An empty result skips the loop, so count 0 is never divided by.
				progressCallBack.updateProgress(1 + (done++ * 98) / count);
				if (catalogProductsByCode.containsKey(product.getCode())) {
					// checkPriceChange also overwrites the ident's price with its selling price,
					// and checkIfServingProductExists relies on that when it derives a base price,
					// so this order matters.
					checkPriceChange(product);
					if (!product.getServingSize().equals(ServingSize.OSNOVNA_MERSKA_ENOTA)) {
						checkIfServingProductExists(product);
					}
				} else {
					// createProduct overwrites the ident's price with the selling price, so
					// getBasePrice for the serving product below divides the marked-up price.
					ProductType productType = createProduct(product, null, null);
					if (!product.getServingSize().equals(ServingSize.OSNOVNA_MERSKA_ENOTA)) {
						createProduct(getServingProduct(product), productType, product);
					}
				}
			}
			progressCallBack.updateProgress(99, "Zapisujem podatke v bazo (lahko traja nekaj minut) ...");
			tx.commit();
		} finally {
			session.close();
			if (isBroadcastSendingEnabled) {
				BroadcastingSystem.getInstance().setSendingEnabled(true);
			}
		}
	}

	/**
	 * Compares the ident's selling price with the active gross price of the stored catalog product
	 * and, if they differ, adds a new price entry; the first product type having this product type
	 * as its single component then gets a price from getBasePrice. Example, MERICA_ZA_VINO of 0.75
	 * with Opal price 12: selling price 22, serving price 22 / 6 = 3.7.
	 */
	private void checkPriceChange(CatalogIdent product) {
		CatalogProductSummary catalogProductSummary = catalogProductsByCode.get(product.getCode());
		product.setPrice(OpalVolumeBaseCalculations.getSellingPrice(product));
		// compareTo ignores scale, so 22 and 22.00 count as equal and add no new price.
		if (product.getPrice().compareTo(catalogProductSummary.getActiveGrossPrice().getAmount()) != 0) {
			CatalogProduct catalogProduct = catalogProductSummary.getDataObject(session);
			catalogProduct.getPriceHistory().add(createGrossPrice(product));
			catalogProduct.save(session);

			List<ProductType> relatedProducts =
					ProductTypeDAO.getInstance(session).findBySingleComponent(catalogProduct.getProductType(), null, null);
			// Only the first related product is repriced; any others found by the same query keep
			// their prices.
			if (!relatedProducts.isEmpty()) {
				product.setPrice(OpalVolumeBaseCalculations.getBasePrice(product));
				catalogProduct = relatedProducts.get(0).getFirstCatalogProduct();
				catalogProduct.getPriceHistory().add(createGrossPrice(product));
				catalogProduct.save(session);
			}
		}
	}

	/**
	 * Creates the serving product for an existing product only when no product type yet has it as
	 * its single component, so repeated imports do not add a second one.
	 */
	private void checkIfServingProductExists(CatalogIdent product) {
		CatalogProduct catalogProduct = catalogProductsByCode.get(product.getCode()).getDataObject(session);
		if (ProductTypeDAO.getInstance(session)
				.findBySingleComponent(catalogProduct.getProductType(), null, null).isEmpty()) {
			createProduct(getServingProduct(product), catalogProduct.getProductType(), product);
		}
	}

	private void initCatalogProductsMap() {
		catalogProductsByCode = new HashMap<String, CatalogProductSummary>();
		for (CatalogProductSummary catalogProductSummary : CatalogProductDAO.getInstance(session).getCatalogProductSummaries(catalog, false)) {
			if (!StringUtils.isEmptyOrNull(catalogProductSummary.getCode())) {
				catalogProductsByCode.put(catalogProductSummary.getCode(), catalogProductSummary);
			}
		}
	}

	/**
	 * Builds the serving ident from the base one: same descriptions, VAT code, serving size and
	 * bar price, unit merica and the volume from getServingVolume. Code and bar code are not
	 * copied, and the copied price is replaced in createProduct.
	 */
	private CatalogIdent getServingProduct(CatalogIdent product) {
		CatalogIdent servingProduct = new CatalogIdent();
		servingProduct.setDescription(product.getDescription());
		servingProduct.setDescription2(product.getDescription2());
		servingProduct.setVatCode(product.getVatCode());
		servingProduct.setPrice(product.getPrice());
		servingProduct.setUnit("merica");
		servingProduct.setVolume(OpalVolumeBaseCalculations.getServingVolume(product));
		servingProduct.setServingSize(product.getServingSize());
		servingProduct.setCenaBar(product.getCenaBar());
		return servingProduct;
	}

	/**
	 * Searches catalog.getCategories() by exact name; if none matches, adds a new category under
	 * the root category and saves the catalog in its own committed transaction.
	 */
	private CatalogCategory getOrCreateStoreCategory() {
		for (CatalogCategory category : catalog.getCategories()) {
			if (category.getName().equals(STORE_CATEGORY_NAME)) {
				return category;
			}
		}
		CatalogCategory storeCategory = new CatalogCategory("", STORE_CATEGORY_NAME);
		storeCategory.setButtonText(STORE_CATEGORY_NAME);
		catalog.getRootCatalogCategory().getChildCategories().add(storeCategory);
		session.beginTransaction();
		catalog.save(session);
		session.getTransaction().commit();
		return storeCategory;
	}

	/**
	 * parentProduct is null for a base product, priced with getSellingPrice; a serving product is
	 * priced with getBasePrice of the parent ident. The product type is saved before its catalog
	 * product is created and is returned so a serving product can use it as its bill-of-material
	 * component.
	 */
	private ProductType createProduct(CatalogIdent product, ProductType parentProductType,
			CatalogIdent parentProduct) {
		product.setPrice(parentProduct == null ?
				OpalVolumeBaseCalculations.getSellingPrice(product) :
				OpalVolumeBaseCalculations.getBasePrice(parentProduct));
		ProductType productType = new ProductType(
				ProductTypeType.SERVICE, false, product.getCode(), getName(product), "",
				getOrCreateMetric(product.getUnit()), product.getBarCode());
		createBillOfMaterial(productType, parentProductType, product, parentProduct);
		productType.setQuantityDecimal(false);
		productType.setSelling(true);
		productType.save(session);

		createCatalogProduct(productType, product);
		return productType;
	}

	/**
	 * Names, default-language name and button text all come from the product type; the single
	 * gross price uses the ident's current price, and the finished product is appended to the
	 * store category.
	 */
	private void createCatalogProduct(ProductType productType, CatalogIdent product) {
		CatalogProduct catalogProduct = new CatalogProduct(productType, product.getCode(), productType.getName());
		HashMap<Language, String> map = new HashMap<Language, String>();
		map.put(GlobalSettings.getInstance().getDefaultLanguage(), productType.getName());
		catalogProduct.setNames(map);
		catalogProduct.setButtonText(productType.getName());
		catalogProduct.setVisibleOnReceipt(true);
		catalogProduct.getPriceHistory().add(createGrossPrice(product));
		catalogProduct.setTaxType(getOrCreateTaxType(getVatPercentage(product.getVatCode())));
		if (orderPreparationPoints != null && !orderPreparationPoints.isEmpty()) {
			catalogProduct.getOrderPreparationPoints().addAll(orderPreparationPoints);
		}
		catalogProduct.save(session);
		storeCategory.getProducts().add(catalogProduct);
	}

	/**
	 * Unknown codes fall back to 0, which getOrCreateTaxType stores as a new tax type of that
	 * percentage if none exists.
	 */
	private BigDecimal getVatPercentage(VATCode vatCode) {
		switch (vatCode.getCode()) {
		case "POSN":
			return POSN_PERCENTAGE;
		case "PZNI":
			return PZNI_PERCENTAGE;
		case "POPS":
			return POPS_PERCENTAGE;
		default:
			return NULL_PERCENTAGE;
		}
	}

	/**
	 * A base product keeps inventory by its own product type; a serving product keeps inventory by
	 * included types with one line of the parent type. Example: parent volume 1.00 and serving
	 * volume 0.10 give 0.10 / 1.00 = 0.10000 of the parent per serving.
	 */
	private void createBillOfMaterial(ProductType productType, ProductType parentProductType, CatalogIdent product,
			CatalogIdent parentProduct) {
		BillOfMaterial billOfMaterial = productType.createAndAddMainBillOfMaterial(
				parentProductType == null ? InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE :
					InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES);
		if (parentProductType != null && parentProduct != null) {
			billOfMaterial.addLine(parentProductType,
					OpalVolumeBaseCalculations.getBillOfMaterialQuantity(parentProduct.getVolume(), product.getVolume()));
		}
	}

	/**
	 * Passes the description, second description and, for serving sizes other than
	 * OSNOVNA_MERSKA_ENOTA, the volume with at least two fraction digits in the default locale
	 * plus lit to StringUtils.build with a space separator, e.g. volume 0.1 as 0.10 lit in an
	 * English locale.
	 */
	private String getName(CatalogIdent product) {
		NumberFormat formater = NumberFormat.getInstance(MyMediator.getInstance().getDefaultLocale());
		formater.setMinimumFractionDigits(2);
		String nameVolumeSuffix = product.getServingSize().equals(ServingSize.OSNOVNA_MERSKA_ENOTA) ? "" :
				formater.format(product.getVolume()) + " lit";
		return StringUtils.build(" ",
				new Object[] { product.getDescription(), product.getDescription2(), nameVolumeSuffix });
	}

	/**
	 * The price is tied to the catalog's default price list and takes whatever price the ident
	 * holds now, so callers must set the price first.
	 */
	private CatalogProductPrice createGrossPrice(CatalogIdent product) {
		CatalogProductPrice catalogPrice = new CatalogProductPrice(catalog.getDefaultPriceList());
		catalogPrice.setGrossPrice(new Money(product.getPrice()));
		return catalogPrice;
	}

	private Metric getOrCreateMetric(String unit) {
		// The metric and tax type caches are filled once per import and reused within that
		// import.
		if (metricsByName == null) {
			metricsByName = new CaseInsensitiveStringMap<Metric>();
			for (Metric metric : MetricDAO.getInstance(session).findAll()) {
				metricsByName.put(metric.getName(), metric);
			}
		}
		// A missing unit gets a new metric using the unit for all three name arguments, saved and
		// cached so later products with the same unit reuse it.
		if (!metricsByName.containsKey(unit)) {
			Metric metric = new Metric(unit, unit, unit);
			metric.save(session);
			metricsByName.put(unit, metric);
		}
		return metricsByName.get(unit);
	}

	private TaxType getOrCreateTaxType(BigDecimal percentage) {
		if (taxTypesByPercentage == null) {
			taxTypesByPercentage = new HashMap<BigDecimal, TaxType>();
			for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
				taxTypesByPercentage.put(taxType.getPercentage(), taxType);
			}
		}
		// A missing percentage gets a new VAT tax type named by its plain string, e.g. 22.00 for
		// POSN, saved and cached for the rest of the import.
		if (!taxTypesByPercentage.containsKey(percentage)) {
			String notNullName = percentage.toPlainString();
			TaxType taxType = new TaxType(TaxTypeGroup.VAT, notNullName, notNullName, notNullName, percentage,
					true, true);
			taxType.save(session);
			taxTypesByPercentage.put(percentage, taxType);
		}
		return taxTypesByPercentage.get(percentage);
	}
}
