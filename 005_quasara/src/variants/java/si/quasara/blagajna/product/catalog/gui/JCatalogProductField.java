/*
 * A text lookup field for choosing a catalog product, with a drop-down table of matches, barcode
 * scanning, a full product selector dialog and an optional entry that creates a new product. While
 * the field is shown, it loads the catalog's product summaries through its own Hibernate session
 * into a list shared with the inner lookup model. The model filters that list as the user types
 * and can search only its previous results. Showing the field creates the session and the stock
 * loader, loads the products and registers the scanner listener. Hiding it closes and unregisters
 * them again.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.StandaloneEditFormListener;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.blagajna.order.gui.touchscreen.productselector.ProductInfoTooltipHelper;
import si.quasara.blagajna.product.AsyncStockQuantityLoader;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductSummary;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class JCatalogProductField extends JLookupTableField {

	/**
	 * Created on the first selector open and reused for later dialogs; only the dialog is rebuilt
	 * each time.
	 */
	private CatalogProductSelector catalogCategoriesForm;
	/**
	 * The selector dialog currently open; the form's listener disposes it and sets it back to
	 * null.
	 */
	private MgDialog catalogProductSelectorDialog;
	/**
	 * Wrapped summaries of the current catalog, which the lookup model reads directly. Null until
	 * the field is first shown, and that null is how pending barcodes are detected.
	 */
	private List<MyCatalogProductSummary> catalogProducts;
	private Catalog catalog;
	/**
	 * Owned by this field: created lazily where needed, closed in removeNotify and close.
	 */
	private Session session;
	private boolean includeNonActiveCatalogProducts;
	/**
	 * Exists only while the field is displayed; product rows read their stock through it.
	 */
	private AsyncStockQuantityLoader asyncStockQuantityLoader;
	private BarcodeScannerListener barcodeScannerListener = null;
	/**
	 * Defaults to the workstation's default inventory and is the inventory the stock loader is
	 * built for.
	 */
	private Inventory inventory = Workstation.currentWorkstation().getDefaultInventory();
	/**
	 * Sentinel row recognised by identity in setSelectedItem and the lookup model. Its id is 0 and
	 * it reports no stock.
	 */
	private final SpecialOption createOption = new SpecialOption(I18n.i18n("JCatalogProductField.CreateOption.Text", "<< Create new >>")) {
		public Quantity getAmountAvailable() {
			return null;
		}
	};
	private boolean createOptionEnabled = true;
	/**
	 * Applied in every search; the default keeps all products.
	 */
	private OptionFilter<CatalogProductSummary> optionFilter = new IncludeEverythingFilter<>();
	
	public JCatalogProductField() {
		this(null);
	}
	
	public JCatalogProductField(Catalog catalog) {
		this(catalog, true);
	}
	
	public JCatalogProductField(Catalog catalog, boolean includeNonActiveCatalogProducts) {
		this(catalog, includeNonActiveCatalogProducts, true);
	}
	
	/**
	 * Outside a running application only the column width is set, so no session, renderer, model
	 * or listener exists. A null catalog falls back to the organization unit's catalog. The
	 * scanner listener is only created here and is registered in addNotify.
	 */
	public JCatalogProductField(Catalog catalog, boolean includeNonActiveCatalogProducts, boolean listenToBarcodeScanner) {
		setColumns(20);
		if (!Application.isRunning()) {
			return;
		}
		session = HibernateUtils.createSession();
		if (catalog == null) {
			catalog = OrganizationUnitSettings.getInstance().getCatalog();
		}
		setActionCommand("CatalogProductSelected");
		this.catalog = catalog;
		this.includeNonActiveCatalogProducts = includeNonActiveCatalogProducts;
		setName("JCatalogProductFieldTable");
		setTextRenderer(new TextRenderer() {
			public String render(Object dataObject) {
				CatalogProductSummary catalogProduct = (CatalogProductSummary) dataObject;
				if (catalogProduct == null) {
					return "";
				}
				return catalogProduct.getName();
			}
		});
		setTableColumnProviders(getTableColumnProviders());
		setLookupFieldModel(new MyLookupFieldModel());
		if (listenToBarcodeScanner) {
			barcodeScannerListener = new BarcodeScannerAdapter() {
				public void barcodeScanned(BarcodeScannedEvent e) {
					// Scans are ignored unless this field is visible and its frame is selected, so
					// a scan goes only to the field on screen.
					if (JCatalogProductField.this.isVisible() && MgWidgetUtils.isAncestorFrameSelected(JCatalogProductField.this)) {
						JCatalogProductField.this.selectProductFromBarcode(e.getBarcode());
					}
				}
			};
		}
	}

	public boolean isSpecialOption(Object option) {
		return option instanceof SpecialOption;
	}

	/**
	 * Choosing the create entry clears the selection and opens the product form instead. The typed
	 * text is read first and handed on to the form dialog.
	 */
	public void setSelectedItem(Object item) {
		if (item == createOption) {
			String search = getText();
			super.setSelectedItem(null);
			showAddProductDialog(search);
		} else {
			super.setSelectedItem(item);
		}
	}

	private void showAddProductDialog(String search) {
		// On save, the new product is wrapped, appended to the product list (which also resets
		// search narrowing) and selected. Cancelling changes nothing.
		CatalogProductForm.showStandaloneEditForm(this, catalog, null, new StandaloneEditFormListener<CatalogProduct>() {
			public void formDataModified(CatalogProduct catalogProduct) {
				MyCatalogProductSummary summary = new MyCatalogProductSummary(new CatalogProductSummary(catalogProduct));
				((MyLookupFieldModel)getLookupFieldModel()).addProduct(summary);
				setSelectedItem(summary);
			}
			public void formCancelled() {
			}
		});
	}

	/**
	 * Columns are name, category, code when the product form shows codes, barcode, net price,
	 * gross price and stock. For example, with GROSS, the net price entry is null and the gross
	 * price column is present. With GROSS_AND_NET both price columns are present.
	 */
	private List<? extends TableColumnProvider> getTableColumnProviders() {
		PriceInputOption priceInputOption = GlobalSettings.getInstance().getPriceInputOption();
		List<PropertyPathTableColumnProvider> tableColumnProviders = new ArrayList<PropertyPathTableColumnProvider>(Arrays.asList(
			new MyColumnProvider("name", I18n.i18n("JCatalogProductField.NameColumn", "Name"), String.class, "name"),
			new MyColumnProvider("category", I18n.i18n("JCatalogProductField.CategoryColumn", "Category"), String.class, "categoryName")
		));
		if (CatalogProductForm.isCodeFieldVisible()) {
			tableColumnProviders.add(new MyColumnProvider("code", I18n.i18n("JProductsForm.CodeColumn", "Code"), String.class, "code"));
		}
		tableColumnProviders.add(new MyColumnProvider("barcode", I18n.i18n("JCatalogProductField.BarcodeColumn", "Bar code"), String.class, "barcode"));
		tableColumnProviders.add(priceInputOption != PriceInputOption.NET && priceInputOption != PriceInputOption.GROSS_AND_NET ? null : new PropertyPathTableColumnProvider("price", I18n.i18n("JCatalogProductField.NetPriceColumn", "Net price"), Money.class, "roundedActiveNetPrice"));
		tableColumnProviders.add(priceInputOption != PriceInputOption.GROSS && priceInputOption != PriceInputOption.GROSS_AND_NET ? null : new PropertyPathTableColumnProvider("price", I18n.i18n("JCatalogProductField.GrossPriceColumn", "Gross price"), Money.class, "activeGrossPrice"));
		tableColumnProviders.add(new PropertyPathTableColumnProvider("amountAvailable", I18n.i18n("JCatalogProductField.AmountAvailableColumn", "On stock"), Quantity.class, "amountAvailable"));
		return tableColumnProviders;
	}
	
	/**
	 * Before the field is in a window, only the reference is stored and addNotify loads the
	 * products later. Once it is in a window, the products are reloaded at once.
	 */
	public void setCatalog(Catalog catalog) {
		if (getTopLevelAncestor() == null) {
			this.catalog = catalog; // Lazy loading mode...
		} else {
			setCatalogAndLoadProducts(catalog);
		}
	}
	
	/**
	 * Returns the catalog attached to this field's session, opening a session if none is open.
	 */
	public Catalog getCatalog() {
		if (catalog != null) {
			if (session == null) {
				session = HibernateUtils.createSession();
			}
			return HibernateUtils.loadInSession(session, catalog);
		}
		return null;
	}
	
	/**
	 * The order matters. The session and stock loader must exist before the products are loaded,
	 * and the products must be loaded before a barcode stored earlier is replayed. Otherwise
	 * selectProductFromBarcode would just store the barcode again.
	 */
	public void addNotify() {
		super.addNotify();
		if (!Application.isRunning()) {
			return;
		}
		if (session == null) {
			session = HibernateUtils.createSession();
		}
		if (asyncStockQuantityLoader == null) {
			asyncStockQuantityLoader = new AsyncStockQuantityLoader(inventory) {
				protected void quantityLoaded() {
					repaintTable();
				}
			};
		}
		setCatalogAndLoadProducts(catalog);
		if (getClientProperty("barcode") != null) {
			selectProductFromBarcode((String) getClientProperty("barcode"));
			putClientProperty("barcode", null);
		}
		if (barcodeScannerListener != null) {
			BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
		}
	}

	/**
	 * The old search narrowing is reset because the product list is replaced. Each summary is
	 * wrapped so its stock comes from the loader.
	 */
	private void setCatalogAndLoadProducts(Catalog catalog) {
		resetSearchNarrowing();
		if (session == null) {
			session = HibernateUtils.createSession();
		}
		this.catalog = HibernateUtils.loadInSession(session, catalog);
		List<CatalogProductSummary> allCatalogProducts = CatalogProductDAO.getInstance(session).getCatalogProductSummaries(this.catalog, includeNonActiveCatalogProducts);
		catalogProducts = new ArrayList<MyCatalogProductSummary>(allCatalogProducts.size());
		for (CatalogProductSummary catalogProductSummary : allCatalogProducts) {
			catalogProducts.add(new MyCatalogProductSummary(catalogProductSummary));
		}
	}
	
	/**
	 * Reverses addNotify. The product list is kept, but the loader and session are rebuilt when
	 * the field is shown again.
	 */
	public void removeNotify() {
		super.removeNotify();
		if (!Application.isRunning()) {
			return;
		}
		if (barcodeScannerListener != null) {
			BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
		}
		if (asyncStockQuantityLoader != null) {
			asyncStockQuantityLoader.close();
			asyncStockQuantityLoader = null;
		}
		if (session != null) {
			session.close();
			session = null;
		}
	}
	
	/**
	 * Before products are loaded, the barcode is parked as a client property for addNotify.
	 * Afterwards, a barcode with exactly one match is selected. No match or several matches put
	 * the barcode into the text and open the popup.
	 */
	public void selectProductFromBarcode(String barcode) {
		if (catalogProducts == null) {
			putClientProperty("barcode", barcode); // Lazy loading!
		} else {
			Collection<CatalogProductSummary> options = findByEanCode(barcode);
			if (options.size() == 1) {
				setSelectedItem(options.iterator().next());
			} else {
				setText(barcode);
				updateListAndShowPopup();
			}
		}
	}

	private Collection<CatalogProductSummary> findByEanCode(String barcode) {
		// Goes through the model's findOptions, so this search also becomes the model's previous
		// search for narrowing.
		return removeSpecialOptions(getMyLookupFieldModel().findOptions(barcode));
	}

	private LookupFieldModel<CatalogProductSummary> getMyLookupFieldModel() {
		return (LookupFieldModel<CatalogProductSummary>) getLookupFieldModel();
	}

	/**
	 * If non-active products are excluded, choosing an inactive product with OK shows an error and
	 * leaves the dialog open. Any other command just closes it. The form shares this field's
	 * session and current catalog.
	 */
	public void openCatalogProductSelector(JComponent parentComponent) {
		if (catalogCategoriesForm == null) {
			catalogCategoriesForm = new CatalogProductSelector();
			catalogCategoriesForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
			catalogCategoriesForm.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if ("OK".equals(e.getActionCommand())) {
						CatalogProduct catalogProduct = catalogCategoriesForm.getSelectedCatalogProduct();
						if (!includeNonActiveCatalogProducts && !catalogProduct.isActive(true)) {
							UserExceptionDialog.showError(catalogProductSelectorDialog.getOwner(),
								I18n.i18n("JCatalogProductField.ProductIsNotActive", "Product can't be selected because it is removed from selling."));
						} else {
							setCatalogProduct(catalogProduct);
							catalogProductSelectorDialog.dispose();
							catalogProductSelectorDialog = null;
						}
					} else {
						catalogProductSelectorDialog.dispose();
						catalogProductSelectorDialog = null;
					}
				}
			});
		}
		catalogProductSelectorDialog = new MgDialog(parentComponent, I18n.i18n("CatalogProductSelector.Title", "Select catalog product"), true, catalogCategoriesForm);
		catalogProductSelectorDialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
		HibernateUtils.registerSession(catalogCategoriesForm, session);
		catalogCategoriesForm.setCatalog(catalog);
		catalogProductSelectorDialog.pack();
		catalogProductSelectorDialog.setVisible(true);
	}
	
	public void setCatalogProduct(CatalogProduct catalogProduct) {
		// The selection holds a plain summary built from the entity, not a wrapped one.
		setSelectedItem(catalogProduct == null ? null : new CatalogProductSummary(catalogProduct));
	}

	public void setData(Object object) {
		// UNDEFINED clears the selection.
		setCatalogProduct(object == UNDEFINED ? null : (CatalogProduct) object);
	}
	public Object getData() {
		return getCatalogProduct();
	}
	/**
	 * Uses the session registered for this widget and throws IllegalStateException when there is
	 * none.
	 */
	public CatalogProduct getCatalogProduct() {
		Session session = MgWidgetUtils.getSession(this);
		if (session == null) {
			throw new IllegalStateException("Couldn't get the session!");
		}
		return getCatalogProduct(session);
	}

	/**
	 * The selected summary is turned into an entity through the given session and loaded into it.
	 * A null session skips the loading step, and an empty selection gives null.
	 */
	public CatalogProduct getCatalogProduct(Session session) {
		CatalogProductSummary catalogProductSummary = (CatalogProductSummary) getSelectedItem();
		CatalogProduct catalogProduct =  catalogProductSummary == null ? null : catalogProductSummary.getDataObject(session);
		if (session != null) {
			catalogProduct = HibernateUtils.loadInSession(session, catalogProduct);
		}
		return catalogProduct;
	}
	
	protected void setProductName(String productName) {
		setText(productName);
	}
	
	public void setIncludeNonActiveCatalogProducts(boolean includeNonActiveCatalogProducts) {
		this.includeNonActiveCatalogProducts = includeNonActiveCatalogProducts;
	}
	
	public void setBoundPropertyValue(Object boundPropertyValue) {
		setCatalogProduct((CatalogProduct) boundPropertyValue);
	}
	
	public Object getBoundPropertyValue() {
		return getCatalogProduct();
	}
	
	public boolean isModified(Object boundPropertyValue) {
		return ObjectUtils.isDifferent(getCatalogProduct(), boundPropertyValue);
	}
	
	/**
	 * Narrowing is reset because the remembered results were filtered with the old filter.
	 */
	public void setOptionFilter(OptionFilter<CatalogProductSummary> optionFilter) {
		this.optionFilter = optionFilter;
		resetSearchNarrowing();
	}

	private void resetSearchNarrowing() {
		if (getLookupFieldModel() instanceof MyLookupFieldModel) {
			((MyLookupFieldModel) getLookupFieldModel()).clearPreviousSearch();
		}
	}

	/**
	 * A new stock loader is built only when one exists, that is while the field is shown.
	 * Quantities already shown for loaded products are cleared.
	 */
	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
		if (asyncStockQuantityLoader != null) {
			asyncStockQuantityLoader.close();
			asyncStockQuantityLoader = new AsyncStockQuantityLoader(inventory) {
				protected void quantityLoaded() {
					repaintTable();
				}
			};
		}
		clearAvailableQuantities(catalogProducts);
	}

	private void clearAvailableQuantities(List<MyCatalogProductSummary> catalogProducts) {
		if (catalogProducts == null) {
			return;
		}
		for (MyCatalogProductSummary product : catalogProducts) {
			product.clearAvailableQuantity();
		}
	}
	
	/**
	 * Closes only an open session; the reference is dropped.
	 */
	public void close() {
		if (session != null && session.isOpen()) {
			session.close();
		}
		session = null;
	}

	public boolean isCreateOptionEnabled() {
		return createOptionEnabled;
	}

	public void setCreateOptionEnabled(boolean createOptionEnabled) {
		this.createOptionEnabled = createOptionEnabled;
	}

	/**
	 * Searches the field's product list, adding the create entry last when creating is enabled.
	 */
	private class MyLookupFieldModel implements LookupFieldModel<CatalogProductSummary> {

		/**
		 * Results of the last non-empty search; they are reused as the source when the next search
		 * extends that search string.
		 */
		private List<MyCatalogProductSummary> previousFilteredProducts = new ArrayList<MyCatalogProductSummary>();
		private String previousSearchString;

		/**
		 * An empty search lists every product the filter accepts, plus the create option when
		 * creating is enabled. That result is not remembered for narrowing.
		 */
		public Collection<CatalogProductSummary> findOptions(String searchString) {
			// Assumes the products are loaded: catalogProducts is read without a null check.
			if (searchString.length() == 0) {
				List<CatalogProductSummary> filteredOptions = new ArrayList<CatalogProductSummary>(catalogProducts.size() + 1);
				for (MyCatalogProductSummary catalogProduct : catalogProducts) {
					if (optionFilter.accept(catalogProduct)) {
						filteredOptions.add(catalogProduct);
					}
				}
				if (createOptionEnabled) {
					filteredOptions.add(createOption);
				}
				return filteredOptions;
			}
			// Narrowing needs a remembered search of at least two characters that the new text
			// contains. For example, after "mi", typing "mil" scans only the "mi" results. After
			// "m", the whole list is scanned.
			boolean previousSearchStringIsSubstringOfNewSearchString = previousSearchString != null && previousSearchString.length() > 1 && searchString.contains(previousSearchString);
			List<MyCatalogProductSummary> sourceCatalogProducts = previousSearchStringIsSubstringOfNewSearchString ? previousFilteredProducts : catalogProducts;
			List<MyCatalogProductSummary> filteredProducts = new ArrayList<MyCatalogProductSummary>();
			for (MyCatalogProductSummary catalogProductSummary : sourceCatalogProducts) {
				// The create entry from the previous results is kept by identity, bypassing
				// matching and the filter.
				if (catalogProductSummary == createOption || matches(catalogProductSummary, searchString) && optionFilter.accept(catalogProductSummary)) {
					filteredProducts.add(catalogProductSummary);
				}
			}
			// Appends the create entry only when it is not already last. For example, narrowing
			// from [A, create] keeps create at the end, so it is not added twice.
			if (createOptionEnabled && (filteredProducts.size() == 0 || filteredProducts.get(filteredProducts.size()-1) != createOption)) {
				filteredProducts.add(createOption);
			}
			previousFilteredProducts = filteredProducts;
			previousSearchString = searchString;
			return (List<CatalogProductSummary>) (List) filteredProducts;
		}

		/**
		 * Only the search text is lowercased here. A product matches if any of code, name,
		 * barcode, product type name or category name matches.
		 */
		private boolean matches(CatalogProductSummary catalogProductSummary, String searchString) {
			searchString = searchString.toLowerCase();
			return StringUtils.matches(searchString, catalogProductSummary.getCode())
				|| StringUtils.matches(searchString, catalogProductSummary.getName())
				|| StringUtils.matches(searchString, catalogProductSummary.getBarcode())
				|| StringUtils.matches(searchString, catalogProductSummary.getProductTypeName())
				|| StringUtils.matches(searchString, catalogProductSummary.getCategoryName());
		}

		public void refresh() {
		}

		/**
		 * Adds to the list shared with the field. The next search then scans the full list, which
		 * includes the new product.
		 */
		public void addProduct(MyCatalogProductSummary catalogProductSummary) {
			catalogProducts.add(catalogProductSummary);
			clearPreviousSearch();
		}

		/**
		 * Only the string is cleared. Narrowing needs a non-null previous string, so the old
		 * result list is simply no longer used.
		 */
		private void clearPreviousSearch() {
			previousSearchString = null;
		}
		
	}
	
	/**
	 * Summary row whose stock quantity is read live from the field's stock loader, by product id.
	 */
	private class MyCatalogProductSummary extends CatalogProductSummary {

		private MyCatalogProductSummary() {
			super(0L, "", "", "");
		}
		
		public MyCatalogProductSummary(CatalogProductSummary catalogProductSummary) {
			// Only the fields listed are copied; the gross prices are copied separately
			// afterwards.
			super(catalogProductSummary.getId(), catalogProductSummary.getName(), catalogProductSummary.getCode(), catalogProductSummary.getBarcode(), catalogProductSummary.getTaxType(), catalogProductSummary.getProductTypeName(), null, catalogProductSummary.getCategoryName());
			setGrossPrices(catalogProductSummary.getGrossPrices());
		}
		
		/**
		 * Null while no loader exists, which is whenever the field is not displayed.
		 */
		public Quantity getAmountAvailable() {
			if (asyncStockQuantityLoader == null) {
				return null;
			}
			return asyncStockQuantityLoader.getCatalogProductQuantity(getId());
		}
		
		public void clearAvailableQuantity() {
			if (asyncStockQuantityLoader != null) {
				asyncStockQuantityLoader.clearCatalogProductQuantity(getId());
			}
		}
		
	}
	
	private class SpecialOption extends MyCatalogProductSummary {
		public SpecialOption(String name) {
			// An id of 0 keeps the tooltip renderer from looking up product info for this row.
			super(new CatalogProductSummary(0L, name, "", ""));
		}
	}

    /**
     * Column provider whose cells highlight like the lookup table and show a product info tooltip.
     */
    private class MyColumnProvider extends PropertyPathTableColumnProvider {

		private MyColumnProvider(String propertyName, String columnTitle, Class dataClass, String propertyPath) {
			this(propertyName, columnTitle, dataClass, propertyPath, true);
		}

		private MyColumnProvider(String propertyName, String columnTitle, Class dataClass, String propertyPath, boolean visibleByDefault) {
			super(propertyName, columnTitle, dataClass, propertyPath, new JLookupTableField.HighlightingCellRenderer() {

				/** Spomni se, v katero vrstico se klicalo getTableCellRenderer... */
				private int row;
				// The table of the last rendered cell, used with the stored row to find that row's
				// object for the tooltip.
				private JTable table;

				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					this.table = table;
					this.row = row;
					return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				}

				// showing tooltip!
				public String getToolTipText() {
					// Finds the enclosing JSuperTable and the summary for the last rendered row.
					// Rows with an id of 0 or less, such as the create entry, get an empty
					// tooltip.
					JSuperTable superTable = (JSuperTable) SwingUtilities.getAncestorOfClass(JSuperTable.class, table);
					CatalogProductSummary sum = (CatalogProductSummary) superTable.getObjectAt(row);
					if (sum.getId() <= 0) {
						return "";
					}
					return ProductInfoTooltipHelper.getTooltip(sum.getId());
				}
			},
			visibleByDefault);
		}
	}

}
