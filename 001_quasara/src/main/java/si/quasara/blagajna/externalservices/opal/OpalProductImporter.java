/*
 * Imports Opal catalog items into the local catalog through one Hibernate session per run. The
 * menu item calls doImport, which may first ask for order preparation points and then runs
 * importProducts as a long-running task. importProducts fills the instance fields (session,
 * catalog, store category, existing-product map), and the helper methods below rely on them being
 * set first. For each fetched item, an existing product only gets its price checked. A new item
 * gets a product type and catalog product, plus a separate serving product when it is not sold in
 * its base unit. All product writes are committed in one transaction at the end.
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

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.data.Discount;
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

public class OpalProductImporter implements ExternalERPServiceImporter {

	private static final Logger LOG = org.apache.log4j.Logger.getLogger(OpalProductImporter.class);

	/**
	 * The category is matched by exact, case-sensitive name.
	 */
	private static final String STORE_CATEGORY_NAME = "Trgovina";
	/**
	 * Fixed VAT rates; getVatPercentage maps Opal VAT codes onto them.
	 */
	private static final BigDecimal POSN_PERCENTAGE = new BigDecimal("22.00");
	private static final BigDecimal PZNI_PERCENTAGE = new BigDecimal("9.50");
	private static final BigDecimal POPS_PERCENTAGE = new BigDecimal("5.00");

	private Catalog catalog;
	private CatalogCategory storeCategory;
	/**
	 * Caches for one import run. importProducts resets them to null, and each is filled lazily on
	 * first use from the current session.
	 */
	private CaseInsensitiveStringMap<Metric> metricsByName;
	private Map<BigDecimal, TaxType> taxTypesByPercentage;
	/**
	 * Keyed by product code, or by the id as text when the code is empty. See
	 * initCatalogProductsMap.
	 */
	private Map<String, CatalogProductSummary> catalogProductsByCode;
	/**
	 * Null when the dialog was cancelled. Otherwise it holds the points chosen in the dialog, and
	 * every catalog product created later gets them.
	 */
	private List<OrderPreparationPoint> orderPreparationPoints;
	private Session session;

	public OpalProductImporter() {
	}

	@Override
	public MgMenuItem getMenuItem(JComponent parent) {
		MgMenuItem importProductsMenuItem = new MgMenuItem(
				I18n.widgetI18n("MenuBar.Import.Opal.Products", "Import products from Opal"));
		importProductsMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Any exception from the import is rethrown as a UserException whose message
					// includes the original exception's text.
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
		// The dialog is modal, so orderPreparationPoints is set before the task starts.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
			showOrderPreparationPointsDialog(parent);
		}

		MgOptionPane.showMessageDialog(parent,
				si.quasara.blagajna.common.I18n.i18n("OpalTask.ProductsImport.Message", "Message with instructions."));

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
				return si.quasara.blagajna.common.I18n.i18n("OpalTask.ProductsImport.ImportingData", "Importing data ...");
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

	/**
	 * orderPreparationPoints is cleared first, so a cancelled dialog means no points are assigned.
	 */
	private void showOrderPreparationPointsDialog(JComponent parent) {
		orderPreparationPoints = null;
		JPanel panel = new JPanel(new BorderLayout());
		final OrderPreparationPointsPanel pointsPanel = new OrderPreparationPointsPanel();
		pointsPanel.setSelected(false);
		panel.add(pointsPanel);

		final JOkCancel okCancel = new JOkCancel();
		panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
		final MgDialog dialog = new MgDialog(parent,
				si.quasara.blagajna.common.I18n.i18n("FullScreenStatusBar.OrderPreparationPointsDialogTitle",
						"Order preparation points"), true, panel);
		dialog.setResizable(false);
		okCancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if ("OK".equals(e.getActionCommand())) {
					// Only OK stores a selection. Cancel leaves it null.
					orderPreparationPoints = pointsPanel.getSelected();
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	/**
	 * Each run reloads the catalog and existing products, so an item created in an earlier run
	 * counts as existing and only has its price checked.
	 */
	private void importProducts(ProgressCallBack progressCallBack) {
		progressCallBack.updateProgress(1, "Pridobivam podatke iz Opala ...");
		// Only items whose NiZaBar field is not "D" are requested.
		CatalogFilter catalogFilter = new CatalogFilter(
				Arrays.asList(new CatalogFilterCondition("NiZaBar", "NotEqual", "D")));
		CatalogIdent[] products = OpalServiceProvider.getClient()
				.getIdentCatalog(Collections.singletonList(catalogFilter));

		int done = 0;
		int count = products.length;

		// A new session is opened here and shared by every helper through the field. It is closed
		// in finally, even on failure.
		session = HibernateUtils.createSession();
		metricsByName = null;
		taxTypesByPercentage = null;
		// Broadcast sending is switched off during the import. It is switched back on only if it
		// was on before.
		boolean isBroadcastSendingEnabled = BroadcastingSystem.getInstance().isSendingEnabled();
		if (isBroadcastSendingEnabled) {
			BroadcastingSystem.getInstance().setSendingEnabled(false);
		}
		try {
			// The store category is created, and committed in its own transaction, before the main
			// transaction begins.
			catalog = HibernateUtils.loadInSession(session,
					OrganizationUnitSettings.getInstance().getCatalog());
			storeCategory = getOrCreateStoreCategory();
			initCatalogProductsMap();
			Transaction tx = session.beginTransaction();
			for (CatalogIdent product : products) {
				// Progress runs from 1 to 99 with integer division. With 50 items, the first step
				// is 1 and the last is 1 + 49 * 98 / 50 = 97. An empty array skips the loop, so
				// there is no division by zero.
				progressCallBack.updateProgress(1 + done++ * 98 / count);
				if (catalogProductsByCode.containsKey(product.getCode())) {
					checkPriceChange(product);
					if (!product.getServingSize().equals(ServingSize.OSNOVNA_MERSKA_ENOTA)) {
						checkIfServingProductExists(product);
					}
				} else {
					// A serving product gets the new base product type as its bill-of-material
					// component.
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
	 * Changes the item's price in place: first to its selling price, later to its base price. A
	 * null price becomes zero.
	 */
	private void checkPriceChange(CatalogIdent product) {
		List<ProductType> relatedProducts;
		CatalogProduct catalogProduct;
		CatalogProductSummary catalogProductSummary = catalogProductsByCode.get(product.getCode());

		product.setPrice(OpalVolumeBaseCalculations.getSellingPrice(product));
		checkNullPrice(product);

		if (catalogProductSummary.getActiveGrossPrice() == null) {
			LOG.info("V advantiku ni cena za artikel s kodo " + catalogProductSummary.getCode());
		}
		// A missing active price is treated as zero, so any non-zero Opal price causes a new price
		// entry.
		BigDecimal catalogProductGrossPrice = catalogProductSummary.getActiveGrossPrice() == null ? BigDecimal.ZERO
				: catalogProductSummary.getActiveGrossPrice().getAmount();
		// compareTo ignores scale, so 2.5 and 2.50 count as equal and add no entry.
		if (product.getPrice().compareTo(catalogProductGrossPrice) != 0) {
			// Prices are appended to the history and not replaced.
			catalogProduct = catalogProductSummary.getDataObject(session);
			catalogProduct.getPriceHistory().add(createGrossPrice(product));
			catalogProduct.save(session);
			// Product types that use this product as their only component get the base price. Only
			// the first match is updated, and only when it has a catalog product.
			relatedProducts = ProductTypeDAO.getInstance(session).findBySingleComponent(catalogProduct.getProductType(),
					null, null);
			if (!relatedProducts.isEmpty()) {
				product.setPrice(OpalVolumeBaseCalculations.getBasePrice(product));
				checkNullPrice(product);
				catalogProduct = relatedProducts.get(0).getFirstCatalogProduct();
				if (catalogProduct != null) {
					catalogProduct.getPriceHistory().add(createGrossPrice(product));
					catalogProduct.save(session);
				}
			}
		}
	}

	/**
	 * The item must already be in catalogProductsByCode.
	 */
	private void checkIfServingProductExists(CatalogIdent product) {
		CatalogProduct catalogProduct;
		CatalogProductSummary catalogProductSummary = catalogProductsByCode.get(product.getCode());
		catalogProduct = catalogProductSummary.getDataObject(session);
		List<ProductType> servingProducts = ProductTypeDAO.getInstance(session)
				.findBySingleComponent(catalogProduct.getProductType(), null, null);
		// Without any single-component product type, the serving product is created now, with the
		// existing product type as its parent.
		if (servingProducts.isEmpty()) {
			createProduct(getServingProduct(product), catalogProduct.getProductType(), product);
		} else {
			// Only this serving size updates the prices of existing serving products. For other
			// serving sizes nothing happens when one already exists.
			if (product.getServingSize().equals(ServingSize.MERICA_ZA_ZGANO_PIJACO)) {
				for (ProductType productType : servingProducts) {
					CatalogProduct servingCatalogProduct = productType.getFirstCatalogProduct();
					if (servingCatalogProduct != null) {
						CatalogIdent servingProduct = getServingProduct(product);
						// The code is set to the serving catalog product's id. This matches the
						// map key used for products without a code, so only those products are
						// found and checked.
						servingProduct.setCode(String.valueOf(servingCatalogProduct.getId()));
						// The price starts from the item's bar price; checkPriceChange then sets
						// it again from its own calculation.
						servingProduct.setPrice(servingProduct.getCenaBar());
						if (catalogProductsByCode.containsKey(servingProduct.getCode())) {
							checkPriceChange(servingProduct);
						}
					}
				}
			}
		}
	}

	private void checkNullPrice(CatalogIdent product) {
		if (product.getPrice() == null) {
			LOG.info("Cena za artikel "
					+ StringUtils.build(" ", product.getDescription(), product.getDescription2())
					+ " ni določena");
			product.setPrice(BigDecimal.ZERO);
		}
	}


	private void initCatalogProductsMap() {
		catalogProductsByCode = new HashMap<String, CatalogProductSummary>();

		// With duplicate keys the later summary replaces the earlier one.
		for (CatalogProductSummary catalogProductSummary : CatalogProductDAO.getInstance(session)
				.getCatalogProductSummaries(catalog, true)) {
			catalogProductsByCode.put(StringUtils.isEmptyOrNull(catalogProductSummary.getCode())
					? String.valueOf(catalogProductSummary.getId()) : catalogProductSummary.getCode(),
					catalogProductSummary);
		}
	}

	/**
	 * Code and bar code are not copied, so the serving product keeps whatever a new CatalogIdent
	 * holds. Unit "x" and the serving volume mark it as a serving.
	 */
	private CatalogIdent getServingProduct(CatalogIdent product) {
		CatalogIdent servingProduct = new CatalogIdent();
		servingProduct.setDescription(product.getDescription());
		servingProduct.setDescription2(product.getDescription2());
		servingProduct.setVatCode(product.getVatCode());
		servingProduct.setPrice(product.getPrice());
		servingProduct.setUnit("x");
		servingProduct.setVolume(OpalVolumeBaseCalculations.getServingVolume(product));
		servingProduct.setServingSize(product.getServingSize());
		servingProduct.setCenaBar(product.getCenaBar());
		return servingProduct;
	}

	private CatalogCategory getOrCreateStoreCategory() {
		for (CatalogCategory category : catalog.getCategories()) {
			if (category.getName().equals(STORE_CATEGORY_NAME)) {
				return category;
			}
		}

		// A missing category is added under the root category. The catalog is saved and committed
		// in its own transaction.
		CatalogCategory storeCategory = new CatalogCategory("", STORE_CATEGORY_NAME);
		storeCategory.setButtonText(STORE_CATEGORY_NAME);
		catalog.getRootCatalogCategory().getChildCategories().add(storeCategory);
		session.beginTransaction();
		catalog.save(session);
		session.getTransaction().commit();
		return storeCategory;
	}

	private ProductType createProduct(CatalogIdent product, ProductType parentProductType,
			CatalogIdent parentProduct) {
		// A top-level product gets its own selling price. A serving product gets the base price of
		// its parent item.
		product.setPrice(parentProduct == null ? OpalVolumeBaseCalculations.getSellingPrice(product) : OpalVolumeBaseCalculations.getBasePrice(parentProduct));
		if (product.getPrice() == null) {
			LOG.info("Cena za artikel "
					+ StringUtils.build(" ", product.getDescription(), product.getDescription2())
					+ " ni določena");
			product.setPrice(BigDecimal.ZERO);
		}
		ProductType productType = new ProductType(ProductTypeType.SERVICE, false,
				product.getCode(), getName(product), "", getOrCreateMetric(product.getUnit()), product.getBarCode());
		createBillOfMaterial(productType, parentProductType, product, parentProduct);
		// Only products whose metric isKOS are marked for purchasing and inventory revision. All
		// products are marked for selling.
		if (productType.getMetric().isKOS()) {
			productType.setPurchasing(true);
			productType.setIncludedInInventoryRevision(true);
		}
		productType.setSelling(true);
		productType.save(session);

		// The product type is saved first, then the catalog product that refers to it.
		createCatalogProduct(productType, product);

		return productType;
	}

	private void createCatalogProduct(ProductType productType, CatalogIdent product) {
		// The product type name is also used as the default-language name and button text.
		CatalogProduct catalogProduct = new CatalogProduct(productType, product.getCode(), productType.getName());
		HashMap<Language, String> map = new HashMap<Language, String>();
		map.put(GlobalSettings.getInstance().getDefaultLanguage(), productType.getName());
		catalogProduct.setNames(map);
		catalogProduct.setButtonText(productType.getName());
		catalogProduct.setVisibleOnReceipt(true);
		catalogProduct.getPriceHistory().add(createGrossPrice(product));
		// A VAT code with no mapped rate gives a null percentage, so no tax type is set.
		catalogProduct.setTaxType(getOrCreateTaxType(getVatPercentage(product.getVatCode())));
		if (orderPreparationPoints != null && !orderPreparationPoints.isEmpty()) {
			catalogProduct.getOrderPreparationPoints().addAll(orderPreparationPoints);
		}
		// The maximum discount is fixed at 50.
		catalogProduct.setMaxDiscount(new Discount(new BigDecimal(50)));
		catalogProduct.setQuantityDecimal(true);
		catalogProduct.save(session);
		// Adding to the store category links the product into the catalog loaded in this session.
		storeCategory.getProducts().add(catalogProduct);
	}

	private BigDecimal getVatPercentage(VATCode vatCode) {
		// Switching on a null code throws NullPointerException. POPR and TISK share one rate.
		switch (vatCode) {
		case POSN:
			return POSN_PERCENTAGE;
		case PZNI:
			return PZNI_PERCENTAGE;
		case POPR:
		case TISK:
			return POPS_PERCENTAGE;
		default:
			return null;
		}
	}

	private void createBillOfMaterial(ProductType productType, ProductType parentProductType,
			CatalogIdent product, CatalogIdent parentProduct) {
		// A top-level product keeps stock by its own type. A serving keeps stock through its
		// components and gets one line with the parent type. The line's quantity comes from the
		// parent and serving volumes.
		BillOfMaterial billOfMaterial = productType.createAndAddMainBillOfMaterial(
				parentProductType == null ? InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE
						: InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES);
		if (parentProductType != null && parentProduct != null) {
			billOfMaterial.addLine(parentProductType,
					OpalVolumeBaseCalculations.getBillOfMaterialQuantity(parentProduct.getVolume(), product.getVolume()));
		}
	}

	private String getName(CatalogIdent product) {
		NumberFormat formater = NumberFormat.getInstance(MyMediator.getInstance().getDefaultLocale());
		formater.setMinimumFractionDigits(2);

		// Items sold in the base unit get no suffix. Otherwise the volume gets at least two
		// decimals and " lit": 0.5 becomes "0.50 lit" in an English locale.
		String nameVolumeSuffix = product.getServingSize().equals(ServingSize.OSNOVNA_MERSKA_ENOTA) ? ""
				: formater.format(product.getVolume()) + " lit";
		return StringUtils.build(" ", product.getDescription(), product.getDescription2(), nameVolumeSuffix);
	}

	private CatalogProductPrice createGrossPrice(CatalogIdent product) {
		// The price always goes into the catalog's default price list.
		CatalogProductPrice catalogPrice = new CatalogProductPrice(catalog.getDefaultPriceList());
		catalogPrice.setGrossPrice(new Money(product.getPrice()));
		return catalogPrice;
	}

	/**
	 * Metrics are loaded once per import and looked up case-insensitively. An unknown
	 * unit is saved as a new metric with the unit as every text field.
	 */
	private Metric getOrCreateMetric(String unit) {
		if (metricsByName == null) {
			metricsByName = new CaseInsensitiveStringMap<Metric>();
			for (Metric metric : MetricDAO.getInstance(session).findAll()) {
				metricsByName.put(metric.getName(), metric);
			}
		}

		if (!metricsByName.containsKey(unit)) {
			Metric metric = new Metric(unit, unit, unit);
			metric.save(session);
			metricsByName.put(unit, metric);
		}

		return metricsByName.get(unit);
	}

	/**
	 * A null percentage returns null and saves nothing.
	 */
	private TaxType getOrCreateTaxType(BigDecimal percentage) {
		if (percentage == null) {
			return null;
		}

		if (taxTypesByPercentage == null) {
			taxTypesByPercentage = new HashMap<BigDecimal, TaxType>();
			for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
				taxTypesByPercentage.put(taxType.getPercentage(), taxType);
			}
		}

		// Keys are compared with BigDecimal.equals, so both value and scale must match: 22.00 and
		// 22.0 are different keys. A missing rate is saved as a new VAT tax type named after its
		// plain string, for example "9.50".
		if (!taxTypesByPercentage.containsKey(percentage)) {
			String notNullName = percentage.toPlainString();
			TaxType taxType = new TaxType(TaxTypeGroup.VAT, notNullName, notNullName, notNullName, percentage, true, true);
			taxType.save(session);
			taxTypesByPercentage.put(percentage, taxType);
		}

		return taxTypesByPercentage.get(percentage);
	}
}
