/*
 * Shows product types in a filterable table with an attached edit form, and adds joins, bulk field
 * changes and a bill-of-materials report for the rows the user picks. The columns are built
 * statically from global, organization-unit, workstation and user settings, so configuration
 * decides which columns exist when the form is built. Adding either opens the ordinary edit form
 * or goes through catalog and price-list selection into a product library dialog, and editing may
 * be redirected to the catalog-product form. Most bulk actions load the selected rows into a fresh
 * Hibernate session and change them inside a transaction. After the commit they make the same
 * change on the table's own objects, so the displayed rows match without a reload.
 */
package si.quasara.blagajna.product.gui;

import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.sf.jasperreports.engine.JRException;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.StandaloneEditFormListener;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.EditMultipleRecordsAction;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.catalog.gui.CatalogProductForm;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.library.CatalogAndPriceListSelectionForm;
import si.quasara.blagajna.product.library.ProductLibraryForm;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MgDialogAdapter;
import si.quasara.common.gui.MgDialogEvent;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.ActionI18n;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.StringUtils;

/**
 * Table-and-edit form for product types. It is parameterised with ProductTypeForm as the edit form
 * and ProductType as the row type, and it adds product-specific row and table actions on top of
 * the inherited list behaviour.
 */
public class ProductTypesForm extends JTableAndEditForm<ProductTypeForm, ProductType> implements BigForm {

	/**
	 * Open product library dialogs, keyed by the catalog and price-list pair, so a second request
	 * for the same pair brings the visible dialog to the front instead of opening another. Entries
	 * are never removed. A stale entry is only overwritten when its dialog is no longer visible.
	 */
	private Map<Pair<Catalog,PriceList>, MgDialog> productLibraryDialogs = new HashMap<Pair<Catalog, PriceList>, MgDialog>();


	/**
	 * Default setup with no physical-inventory restriction and no product-role filter, with both
	 * adding and editing enabled.
	 */
	public ProductTypesForm() {
		this(false, Collections.<ProductRole> emptySet(), true, true);
	}

	/**
	 * Each boolean flag is passed twice to the superclass constructor. The filter form receives
	 * the physical-inventory and product-role restrictions, so the list is narrowed before any
	 * rows load.
	 */
	public ProductTypesForm(final boolean showOnlyProductsIncludedInPhysicalInventories,
			final Set<ProductRole> productRoles, final boolean enableAdding, final boolean enableEditing) {
		super(I18n.i18n("ProductTypesForm.Title", "Product types"),
				new JSuperTable(getTableColumnProviders()),
				new ProductTypesFilterForm(showOnlyProductsIncludedInPhysicalInventories, productRoles),
				enableAdding, enableAdding, enableEditing, enableEditing);
		getSuperTable().getTable().setVisibleRowCount(15);
		getSuperTable().getTable().setName("ProductTypesFormTable");
		// Join and bulk-edit actions exist only when editing is enabled. The immediate multi-row
		// join and the bulk change menu also require a hardcoded user.
		if(enableEditing) {
			getSuperTable().addRowAction(new JoinProductTypesAction());
			if(User.currentUser().isHardcoded()) {
				getSuperTable().addRowAction(new MgJoinProductTypesAction());
				// Every entry added below is an MgAction that works on the table's current
				// selection and shares the helpers of the enclosing form.
				final EditMultipleProductsAction editMultipleProductsAction = new EditMultipleProductsAction();
				editMultipleProductsAction.addAction(new ChangeTypeAction(ProductTypeType.PRODUCT));
				editMultipleProductsAction.addAction(new ChangeTypeAction(ProductTypeType.SERVICE));
				editMultipleProductsAction.addAction(new ChangeMetricAction());
				editMultipleProductsAction.addAction(new ChangeGroupAction());
				editMultipleProductsAction.addAction(new ChangeIsIncludedInInventoryRevisionAction());
				editMultipleProductsAction.addAction(new ChangeIsPurchasingAction());
				editMultipleProductsAction.addAction(new ChangeIsSellingAction());
				editMultipleProductsAction.addAction(new ChangeIsQuantityDecimalAction());
				editMultipleProductsAction.addAction(new ChangeInputTaxTypeAction());
				getSuperTable().addRowAction(editMultipleProductsAction);
			}
		}
		// Bill of materials is a table-level action on all listed rows, offered only when the
		// package-type option is visible.
		if (GlobalSettings.getInstance().isPackageTypeOptionVisible()) {
			getSuperTable().addTableAction(new BillOfMaterialAction());
		}
		setPrivileges(Privilege.EDIT_PRODUCT_TYPE);
		// Users who are not hardcoded do not get the navigation panel.
		if (!User.currentUser().isHardcoded()) {
			setNavigationPanelVisible(false);
		}
	}

	@Override
	public void handleAdd() {
		// The database-name check compares only a fixed prefix of the configured name, and it is
		// one of three conditions that keep the plain edit form.
		final boolean isProductLibrary = Configuration.getProperty("database.name").startsWith("advantik_knjiznica_artikov");
		// Stores, the product-library database and micro-POS branding use the superclass add flow.
		// Every other setup creates new products through the product library of a chosen catalog
		// and price list.
		if (OrganizationUnitSettings.getInstance().isStore() || isProductLibrary || Branding.isMicroPos()) {
			super.handleAdd();
		} else {
			showSelectionAndProductLibrary();
		}
	}

	@Override
	public void handleEdit(ProductType selectedProductType) {
		// A short-lived session is used just to read isEditableOnlyThroughCatalogProduct and the
		// first catalog product. The finally block closes it on both paths, including the early
		// return after the standalone form opens.
		final Session session = HibernateUtils.createSession();
		try {
			final ProductType productType = HibernateUtils.loadInSession(session, selectedProductType);
			// Such product types are edited through their first catalog product. A successful save
			// refreshes this row via performUpdate with the catalog product's product type, and
			// cancelling changes nothing.
			if (productType.isEditableOnlyThroughCatalogProduct()) {
				CatalogProductForm.showStandaloneEditForm(
						this,
						productType.getFirstCatalogProduct(),
						new StandaloneEditFormListener<CatalogProduct>() {
							
							@Override
							public void formDataModified(CatalogProduct catalogProduct) {
								performUpdate(catalogProduct.getProductType());
							}
							
							@Override
							public void formCancelled() {
							}
						});
				return;
			}
			
		} finally {
			session.close();
		}
		// Reached only when the product type may be edited directly, and only after the session
		// above has been closed.
		super.handleEdit(selectedProductType);
	}

	private void showSelectionAndProductLibrary() {
		// Counts non-deleted catalogs while remembering the last one seen, so when exactly one
		// remains, catalog refers to it.
		Catalog catalog = null;
		List<Catalog> catalogs = CatalogDAO.getInstance(getListSession()).findAll();
		int nondeletedCatalogs = 0;
		for (Catalog c : catalogs) {
			if (!c.isDeleted()) {
				nondeletedCatalogs++;
				catalog = c;
			}
		}
		// With no live catalog, or one live catalog and no price lists, this throws a
		// BusinessException. One catalog with exactly one price list opens that library directly.
		// Any other case shows a selection dialog, for example catalogs A (deleted) and B (two
		// price lists): the count is 1 but B has two lists, so the dialog appears.
		if (nondeletedCatalogs == 0) {
			throw new BusinessException(I18n.i18n("ProductLibraryForm.CatalogNotFound",
					"No catalogs were found. Please add a catalog."));
		} else if (nondeletedCatalogs == 1 && catalog.getPriceLists().isEmpty()) {
			throw new BusinessException(I18n.i18n("ProductLibraryForm.PriceListNotFound",
					"No price lists were found. Please add a price list."));
		} else if (nondeletedCatalogs == 1 && catalog.getPriceLists().size() == 1) {
			final PriceList priceList = catalog.getPriceLists().get(0);
			showProductLibrary(catalog, priceList);
		} else {
			final CatalogAndPriceListSelectionForm form = new CatalogAndPriceListSelectionForm();
			final MgDialog dialog = new MgDialog(
					this,
					I18n.i18n("ProductLibraryForm.CatalogAndPriceListSelectionDialog.Title",
							"Select catalog and price list"),
					form
			);
			// The selection dialog is hidden and disposed before acting, so an exception for a
			// missing price list surfaces after the dialog is gone. Only the "OK" command opens a
			// library.
			form.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.setVisible(false);
					dialog.dispose();
					if ("OK".equals(e.getActionCommand())) {
						if (form.getPriceList() == null) {
							throw new BusinessException(I18n.i18n("ProductLibraryForm.PriceListNotFound"));
						}
						showProductLibrary(form.getCatalog(), form.getPriceList());
					}
				}
			});
			// Packing before showing sizes the dialog to the selection form's preferred layout.
			dialog.pack();
			dialog.setVisible(true);
		}
	}

	/**
	 * Reuses a dialog only while it is visible. After disposal isVisible is false, so a new dialog
	 * is created and replaces the map entry for the same pair.
	 */
	private void showProductLibrary(Catalog catalog, PriceList priceList) {
		Pair<Catalog, PriceList> pair = new Pair<Catalog, PriceList>(catalog, priceList);
		MgDialog productLibraryDialog = productLibraryDialogs.get(pair);
		if (productLibraryDialog != null && productLibraryDialog.isVisible()) {
			productLibraryDialog.toFront();
		} else {
			 productLibraryDialog = createProductLibraryDialog(catalog, priceList);
			productLibraryDialogs.put(pair, productLibraryDialog);
			productLibraryDialog.pack();
			productLibraryDialog.setVisible(true);
		}
	}

	@NotNull
	private MgDialog createProductLibraryDialog(Catalog catalog, PriceList priceList) {
		final MgDialog productLibraryDialog;
		final ProductLibraryForm productLibraryForm = new ProductLibraryForm(catalog, priceList, this);
		productLibraryForm.setPreferredSize(new Dimension(750, 550));
		productLibraryDialog = new MgDialog(
				this,
				I18n.i18n("ProductTypesForm.ProductLibraryDialog.Title", "Product library"),
				false,
				productLibraryForm);
		productLibraryDialog.setResizable(true);
		productLibraryDialog.addDialogListener(new MgDialogAdapter() {
			@Override
			public void dialogClosing(MgDialogEvent event) {
				productLibraryDialog.dispose();
			}

			@Override
			public void dialogClosed(MgDialogEvent event) {
			}
		});
		productLibraryForm.getCloseButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				productLibraryDialog.dispose();
			}
		});
		return productLibraryDialog;
	}

	@Override
	protected ProductTypeForm createEditForm() {
		// The edit form gets the same product roles as the list filter, so products created or
		// edited here match the roles the list is showing.
		return new ProductTypeForm(getProductTypesFilterForm().getProductRoles());
	}

	/**
	 * The constructor installs a ProductTypesFilterForm as the filter, which this cast relies on.
	 */
	private ProductTypesFilterForm getProductTypesFilterForm() {
		return (ProductTypesFilterForm) getFilter();
	}

	@Override
	protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
		final ProductType productType = (ProductType) deletable;

		// Deletion is refused first by the shared deletability check, then when the product type
		// is a component of any package type.
		if (!ProductFormUtils.isProductTypeDeletable(productType, getListSession(), this)) {
			return false;
		}

		final Session session = HibernateUtils.createSession();
		try {
			final List<ProductType> list = ProductUtils.getPackageTypes(productType, session);
			if (!list.isEmpty()) {
				// The error names at most five package types. For example, eight packages list
				// only the first five names, joined by ", ".
				UserExceptionDialog.showError(this,
						I18n.i18n("ProductListForm.ProductTypeIsComponent",
								"This product type can't be deleted.\nIt is a component in: {0}",
								StringUtils.build(list.subList(0, Math.min(list.size(), 5)), ", ", ", ", "name")));
				return false;
			}
		} finally {
			session.close();
		}
		// The product type's non-deleted catalog products are flagged deleted in memory just
		// before the superclass delete runs.
		final List<CatalogProduct> products = productType.getNotDeletedCatalogProducts();
		for (CatalogProduct product : products) {
			product.setDeleted(true);
		}
		return super.performDelete(deletable, isHardDelete);
	}

	/**
	 * Static because it is called inside the super(...) argument list, before an instance exists.
	 * Each optional column that is switched off appears as a null entry in the fixed-order list
	 * rather than being left out. The rest are appended afterwards: the "current" column,
	 * bookkeeping plan columns, and last-modified columns last.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		final Workstation workstation = Workstation.currentWorkstation();
		final GlobalSettings settings = GlobalSettings.getInstance();
		final boolean weighingInventoryEnabled = settings.isWeighingInventoryEnabled();
		final List<TableColumnProvider> list = new ArrayList<TableColumnProvider>(Arrays.asList(
				idColumnProvider(),
				codeColumnProvider(),
				new PropertyPathTableColumnProvider("productName",
						I18n.i18n("ProductListForm.NameColumn", "Product name"), String.class, "name"),
				new PropertyPathTableColumnProvider("metric",
						I18n.i18n("ProductListForm.MetricsColumn", "Metric"), String.class, "metric.code"),
				(OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) ?
						new PropertyPathTableColumnProvider("type",
								I18n.i18n("ProductTypesForm.TypeColumn", "Type"), Localized.class, "type") : null,
				new PropertyPathTableColumnProvider("inputTaxRate",
						I18n.i18n("ProductListForm.InputTaxRateColumn", "Input Tax Rate"), TaxType.class, "inputTaxType"),
						(settings.isBarcodeOnProductTypeOptionVisible()) ?
								new PropertyPathTableColumnProvider("barcode",
										I18n.i18n("ProductListForm.BarcodeColumn", "Barcode"), String.class, "barcode") : null,
								new PropertyPathTableColumnProvider("inCatalog",
										I18n.i18n("ProductListForm.InCatalogColumn", "In Catalog"), Boolean.class, "inCatalog")
								.makeInvisibleByDefault(),
								descriptionColumnProvider(),
								new PropertyPathTableColumnProvider("inventoryKeepingMethod",
										I18n.i18n("ProductListForm.ProductInventoryKeepingMethod", "Inventory keeping method"), String.class,
										"inventoryKeepingMethod").makeInvisibleByDefault(),
										(settings.isUseProductTypesGroups()) ?
												new PropertyPathTableColumnProvider("productTypeGroupName",
														I18n.i18n("ProductListForm.ProductTypeGroup", "Group"), String.class, "productTypeGroup.name"): null,
														new PropertyPathTableColumnProvider("includedInInventoryRevision",
																I18n.i18n("ProductListForm.IncludedInInventoryRevision", "Inventory revision"), String.class,
																"includedInInventoryRevision").makeInvisibleByDefault(),
																new PropertyPathTableColumnProvider("salesValue",
																		I18n.i18n("ProductListForm.SalesValue", "Sales value"), Money.class, "salesValue").
																		makeInvisibleByDefault(),
																		(weighingInventoryEnabled) ?
																				new PropertyPathTableColumnProvider("packagingWeight",
																						I18n.i18n("ProductListForm.PackagingWeight", "Packaging weight"),
																						BigDecimal.class, "packagingWeight", new PackagingWeightTableCellRenderer(), false) : null,
																						new SellingTaxesColumnProvider(),
																						(weighingInventoryEnabled) ? new PropertyPathTableColumnProvider("density",
																								I18n.i18n("ProductListForm.Density", "Density/Item weight"), Quantity.class, "density", null, false) {
															// Turns the raw density into a Quantity whose unit
															// is "g/" plus the product's metric code. For
															// example, 0.5 on a product measured in "kg" is
															// shown as 0.5 in "g/kg". A null amount stays null.
															@Override
															public Object getData(int rowIndex, Object object) {
																final ProductType productType = (ProductType) object;
																BigDecimal amount = (BigDecimal) super.getData(rowIndex, object);
																return (amount == null) ? null : new Quantity(
																		amount,
																		new Metric(
																				"g/" + productType.getMetric().getCode(),
																				"g/" + productType.getMetric().getCode(),
																				""
																		)
																		);
															}
														} : null,
														(weighingInventoryEnabled) ? new PropertyPathTableColumnProvider("inventoryByWeighing",
																I18n.i18n("ProductListForm.IsInventoryByWeighing", "Inventory by weighing"), Boolean.class,
																"inventoryByWeighing").makeInvisibleByDefault() : null,
																isDeletedColumnProvider(false)
				));
		// The "current" column is added only on workstations that generate the product type
		// library, after all fixed columns.
		if (workstation.isGenerateProductTypeLibrary()) {
			list.add(new PropertyPathTableColumnProvider("current",
					I18n.i18n("ProductTypesForm.IsCurrent", "Is current"), Boolean.class, "current"));
		}
		// Bookkeeping plan columns follow only when bookkeeping is enabled. LastModifiedColumns
		// then appends its columns at the end.
		if (GlobalSettings.getInstance().isBookKeepingEnabled()) {
			list.addAll(getProductTypePlanDocumentTypesColumnProviders());
		}
		LastModifiedColumns.addTo(list);
		return list;
	}

	/**
	 * Returns null when the description option is hidden, which leaves a null slot in the column
	 * list.
	 */
	private static PropertyPathTableColumnProvider descriptionColumnProvider() {
		return (GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible()) ?
						new PropertyPathTableColumnProvider("description",
								I18n.i18n("ProductListForm.ProductDescriptionColumn", "Description"), String.class, "description") : null;
	}

	private static PropertyPathTableColumnProvider codeColumnProvider() {
		// Uses the same visibility rule as the edit form's code field, so the list and the form
		// agree on whether codes exist.
		final boolean isCodeEnabled = ProductTypeForm.isCodeFieldVisible();
		return (isCodeEnabled) ?
				new PropertyPathTableColumnProvider("code",
						I18n.i18n("ProductTypesForm.CodeColumn", "Code"), String.class, "code", false) : null;
	}

	private static PropertyPathTableColumnProvider idColumnProvider() {
		final Party defaultParty = Party.defaultParty();
		// The ID column is shown only when the default party answers true to one of these three
		// flags. Otherwise a null is returned.
		boolean showId = defaultParty.isEurotas()  || defaultParty.isSavadom() || defaultParty.isHotelCeleia();
		return (showId) ?
				new PropertyPathTableColumnProvider("productId",
						I18n.i18n("ProductListForm.IdColumn", "Product ID"), Long.class, "id") : null;
	}

	/**
	 * Only hardcoded users get this column, and everyone else gets null. The argument sets default
	 * visibility, and getTableColumnProviders passes false.
	 */
	protected static PropertyPathTableColumnProvider isDeletedColumnProvider(boolean visibleDefault) {
		if (!User.currentUser().isHardcoded()) {
			return null;
		}
		return new PropertyPathTableColumnProvider("deleted",
				I18n.i18n("OrganizationsForm.isDeletedColumn", "Is deleted"), String.class, "deleted", visibleDefault);
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		// Listeners are stored in the inherited listenerList under ActionListener.class and
		// removed the same way below.
		listenerList.add(ActionListener.class, actionListener);
	}

	@Override
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	public ProductType getSelectedProductType() {
		// Reloads the table's selected row into the list session so its associations can be read
		// there.
		return HibernateUtils.loadInSession(getListSession(), (ProductType) (superTable.getSelectedObject()));
	}

	private static Collection<BookKeepingAccountTableColumnProvider> getProductTypePlanDocumentTypesColumnProviders() {
		final Collection<BookKeepingAccountTableColumnProvider> list = new ArrayList<BookKeepingAccountTableColumnProvider>();
		// Adds one column per bookkeeping plan document type, named by the type's toString and
		// titled "Plan: " plus its localized name.
		final List<DocumentType> documentTypes = new ArrayList<DocumentType>(ProductType.getBookKeepingPlanDocumentTypes());
		for(DocumentType documentType : documentTypes) {
			list.add(new BookKeepingAccountTableColumnProvider(documentType.toString(),
							I18n.i18n("ProductTypesForm.Plan", "Plan: {0}", documentType.toLocalizedString())));
		}
		return list;
	}

	/**
	 * A single field change that changeProductTypes applies twice: to the session-bound objects
	 * and to the table's own objects.
	 */
	private interface Changer {

		void invoke(ProductType productType);
	}

	/**
	 * Returns true once any element has the given type. An empty list gives false.
	 */
	private boolean contains(List<ProductType> productTypes, ProductTypeType type) {
		boolean containsProducts = false;
		for(ProductType productType : productTypes) {
			if (productType.getType() == type) {
				containsProducts = true;
				break;
			}
		}
		return containsProducts;
	}

	private Metric showMetricSelector(boolean showProductMetrics, boolean showServiceMetrics) {
		// Offers the metrics MetricDAO returns for the product/service flags, rendered by code.
		// Callers treat a null result as no choice and stop.
		final Metric selectedMetric = MgOptionPane.showComboBoxDialog(this,
				I18n.i18n("ChangeMetricAction.SelectMetric", "Select metric"),
				I18n.i18n("ProductTypesForm.EditMultipleRecords.Title", "Change multiple products"),
				MetricDAO.getInstance(getListSession()).findByType(showProductMetrics, showServiceMetrics),
				null, MgListCellRenderer.<Metric>createCodeRenderer());
		return selectedMetric;
	}

	private void changeProductTypes(Session session, Collection<ProductType> selectedObjects, List<ProductType> productTypes, Changer changer) {
		// Changes made to the session-loaded objects are written by the commit. Only after it
		// succeeds is the same change applied to the table's objects and their rows updated, so a
		// failed commit leaves the display unchanged.
		final Transaction tx = session.beginTransaction();
		for(ProductType productType : productTypes) {
			changer.invoke(productType);
		}
		tx.commit();
		for(ProductType productType : selectedObjects) {
			changer.invoke(productType);
		}
		superTable.updateObjects(selectedObjects);
	}

	private InventoryKeepingMethod showInventoryKeepingMethodSelector() {
		final InventoryKeepingMethod inventoryKeepingMethod = MgOptionPane.showComboBoxDialog(this,
				I18n.i18n("ChangeInventoryKeepingMethodAction.SelectMethod", "Select inventory-keeping method"),
				I18n.i18n("ProductTypesForm.EditMultipleRecords.Title","Change multiple products"),
				Arrays.asList(InventoryKeepingMethod.NO_INVENTORY, InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE),
				null, MgListCellRenderer.createLocalizedRenderer());
		return inventoryKeepingMethod;
	}

	private ProductTypeGroup showGroupsSelector() {
		final ProductTypeGroup group = MgOptionPane.showComboBoxDialog(this,
				I18n.i18n("ChangeProductTypeGroupAction.SelectGroup", "Select group"),
				I18n.i18n("ProductTypesForm.EditMultipleRecords.Title", "Change multiple products"),
				ProductTypeGroupDAO.getInstance(getListSession()).findAll(),
				null, MgListCellRenderer.<ProductTypeGroup>createNameRenderer());
		return group;
	}

	/**
	 * Groups the bulk change actions under one menu entry and supplies the message text and table
	 * that the EditMultipleRecordsAction base works with.
	 */
	private class EditMultipleProductsAction extends EditMultipleRecordsAction {

		@Override
		public String getSelectAtLeastTwoMessage() {
			return I18n.i18n("ProductTypesForm.PleaseSelectAtLeastTwoProducts", "Please select at least two products.");
		}

		@Override
		public JSuperTable getSuperTable() {
			return ProductTypesForm.this.superTable;
		}
	}

	/**
	 * Joins the single selected product type with one chosen in ProductTypeJoinForm. The chosen
	 * product is merged into the selected one and then removed from the table.
	 */
	private class JoinProductTypesAction extends SuperTableAction {

		public JoinProductTypesAction() {
			super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.JoinAction", "Join", "", "Join with another product"), true, false, false);
		}

		@Override
		public void performAction(ActionEvent e) {
			final Session session = HibernateUtils.createSession();
			try {
				// The selected row is loaded into a session that is shared with the join form and
				// closed in the outer finally once setVisible returns.
				final ProductType productType = (ProductType) HibernateUtils.loadInSession(session, (ProductType) ProductTypesForm.this.getSuperTable().getSelectedObject());
				// Deleted products are refused before any dialog opens.
				if (productType.isDeleted()) {
					throw new UserException(I18n.i18n("ProductTypesForm.CannotMergeDeletedProduct", "The selected product has been deleted and cannot be joined. Please undelete it first."));
				}
				final ProductTypeJoinForm productTypeJoinForm = new ProductTypeJoinForm(productType);

				HibernateUtils.registerSession(productTypeJoinForm, session);

				final MgDialog dialog = new MgDialog(
						ProductTypesForm.this,
						I18n.i18n("ProductTypesForm.JoinWith", "Join with"),
						true,
						productTypeJoinForm
						);
				productTypeJoinForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Only "OK" leads to the confirmation. The dialog is disposed for every
						// command, whether the join happened or not.
						if ("OK".equals(e.getActionCommand())) {
							ProductType productTypeToDelete = productTypeJoinForm.getProductType();
							MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(
									productTypeJoinForm,
									I18n.i18n("ProductTypesForm.JoinConfirmMessage",
											"Products will be joined and {0} will be deleted afterwards. Are you sure you wish to continue?",
											productTypeToDelete.getName())
									,
									I18n.i18n("ProductTypesForm.JoinConfirmTitle","Confirm Product Join"),
									MgOptionPane.OptionType.OK_CANCEL_OPTION);
							if (optionPaneAnswer == MgOptionPaneAnswer.OK) {
								// A separate session and transaction reload both products, so the
								// merge does not depend on the join form's session. The removed
								// row is taken from the table model only after the commit.
								Session session = HibernateUtils.createSession();
								try {
									Transaction tx = session.beginTransaction();
									productTypeToDelete = (ProductType) HibernateUtils.loadInSession(session, productTypeToDelete);
									ProductType productTypeToKeep = (ProductType) HibernateUtils.loadInSession(session, productType);
									productTypeToDelete.mergeInto(productTypeToKeep, session);
									tx.commit();
								} finally {
									session.close();
								}
								ProductTypesForm.this.getSuperTable().getSuperTableModel().removeElement(productTypeToDelete);
							}
						}
						dialog.dispose();
					}
				});

				dialog.setVisible(true);
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Immediate join without confirmation. At least two rows must be selected. The lead-selected
	 * row is kept and every other selected row is merged into it in one transaction. For example,
	 * with A, B and C selected and B leading, A and C merge into B and their rows disappear.
	 */
	private class MgJoinProductTypesAction extends SuperTableAction {

		public MgJoinProductTypesAction() {
			super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.MgJoinAction", "Join (MG)", "", "Join with another product (immediately)"), true, false, true);
		}

		@Override
		public void performAction(ActionEvent e) {
			if (ProductTypesForm.this.getSuperTable().getSelectedRowCount() < 2) {
				throw new UserException(I18n.i18n("ProductTypesForm.PleaseSelectAtLeastTwoProducts", "Please select at least two products."));
			}

			final Session session = HibernateUtils.createSession();
			try {
				List<ProductType> productTypesToDelete = HibernateUtils.loadInSession(session, ProductTypesForm.this.getSuperTable().getSelectedObjects());
				ProductType productTypeToKeep = HibernateUtils.loadInSession(session, (ProductType) ProductTypesForm.this.getSuperTable().getLeadSelectedObject());
				// Removing the kept product from the delete list relies on both loads in the same
				// session yielding objects that compare equal.
				productTypesToDelete.remove(productTypeToKeep);
				final Transaction tx = session.beginTransaction();
				for (ProductType productTypeToDelete : productTypesToDelete) {
					productTypeToDelete.mergeInto(productTypeToKeep, session);
				}
				tx.commit();
				// Rows are removed from the model only after the commit succeeds.
				ProductTypesForm.this.getSuperTable().getSuperTableModel().removeElements(productTypesToDelete);
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Converts every selected row to the target type, refusing a selection that already contains
	 * that type. For example, converting to products with one product selected throws the "select
	 * only services" error.
	 */
	private class ChangeTypeAction extends MgAction {

		private final ProductTypeType type;

		private ChangeTypeAction(ProductTypeType type) {
			super(ActionGroup.EDIT,
					(type == ProductTypeType.PRODUCT) ?
							I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ConvertToProductAction", "Convert to product") :
								I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ConvertToServiceAction", "Convert to service"));
			this.type = type;
		}

		@Override
		public void performAction(ActionEvent e) {
			final Session session = HibernateUtils.createSession();
			try {	
				final Collection<ProductType> selectedObjects = getSuperTable().getSelectedObjects(); 	
				final List<ProductType> productTypes = HibernateUtils.loadInSession(session, selectedObjects);
				if (type == ProductTypeType.PRODUCT) {
					// converting to products, selection must not already contain products
					boolean containsServices = contains(productTypes, ProductTypeType.PRODUCT);
					if (containsServices) {
						throw new UserException(I18n.i18n("ConvertTypeAction.SelectOnlyServices", "Please select only services."));
					}
				} else {
					// converting to services, selection must not already contain services
					boolean containsProducts = contains(productTypes, ProductTypeType.SERVICE);
					if (containsProducts) {
						throw new UserException(I18n.i18n("ConvertTypeAction.SelectOnlyProducts", "Please select only products."));
					}
				}
				// The metric list is limited to the target type. Cancelling returns before any
				// change, and the finally block still closes the session.
				final Metric metric = showMetricSelector(type == ProductTypeType.PRODUCT, type == ProductTypeType.SERVICE);
				if (metric == null) {
					return;
				}
				changeProductTypes(session, selectedObjects, productTypes, new TypeChanger(type, metric));
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Sets the type and the chosen metric together, through a MetricChanger, so a converted item
	 * always gets a metric picked for its new type.
	 */
	private class TypeChanger implements Changer {

		private ProductTypeType type;
		private MetricChanger metricChanger;

		public TypeChanger(ProductTypeType type, Metric metric) {
			this.type = type;
			this.metricChanger = new MetricChanger(metric);
		}

		@Override
		public void invoke(ProductType productType) {
			productType.setType(type);
			metricChanger.invoke(productType);
		}
	}

	/**
	 * Rejects a selection that mixes products and services, then offers only metrics of the kind
	 * present. A null choice leaves everything unchanged.
	 */
	private class ChangeMetricAction extends MgAction {

		private ChangeMetricAction() {
			super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeMetricAction", "Change metric"));
		}

		@Override
		public void performAction(ActionEvent e) {
			final Session session = HibernateUtils.createSession();
			try {
				final Collection<ProductType> selectedObjects = getSuperTable().getSelectedObjects();
				final List<ProductType> productTypes = HibernateUtils.loadInSession(session, selectedObjects);
				final boolean containsProducts = contains(productTypes, ProductTypeType.PRODUCT);
				final boolean containsServices = contains(productTypes, ProductTypeType.SERVICE);
				if (containsProducts && containsServices) {
					throw new UserException(I18n.i18n("ChangeMetricAction.SelectOnlyProductsOrOnlyServices", "Please select only products or only services."));
				}
				final Metric selectedMetric = showMetricSelector(containsProducts, containsServices);
				if (selectedMetric != null) {
					changeProductTypes(session, selectedObjects, productTypes, new MetricChanger(selectedMetric));
				}
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Puts the same Metric instance on every product it is invoked on.
	 */
	private class MetricChanger implements Changer {

		private Metric metric;

		public MetricChanger(Metric metric) {
			this.metric = metric;
		}

		@Override
		public void invoke(ProductType productType) {
			productType.setMetric(metric);
		}
	}

	/**
	 * Loads the selection first, then asks for a group from all ProductTypeGroupDAO groups. A null
	 * choice does nothing.
	 */
	private class ChangeGroupAction extends MgAction {

		private ChangeGroupAction() {
			super(ActionGroup.EDIT, I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeGroupAction", "Change group"));
		}

		@Override
		public void performAction(ActionEvent e) {
			final Session session = HibernateUtils.createSession();
			try {
				final Collection<ProductType> selectedObjects = getSuperTable().getSelectedObjects();
				final List<ProductType> productTypes = HibernateUtils.loadInSession(session, selectedObjects);
				final ProductTypeGroup group = showGroupsSelector();
				if (group != null) {
					changeProductTypes(session, selectedObjects, productTypes, new GroupChanger(group));
				}
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Assigns one ProductTypeGroup to every product it is invoked on.
	 */
	private class GroupChanger implements Changer {

		private ProductTypeGroup group;

		public GroupChanger(ProductTypeGroup group) {
			this.group = group;
		}

		@Override
		public void invoke(ProductType productType) {
			productType.setProductTypeGroup(group);
		}
	}

	private class ChangeInventoryKeepingMethodAction extends MgAction {

		private ChangeInventoryKeepingMethodAction() {
			super(ActionGroup.EDIT,
					I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeInventoryKeepingMethodAction",
							"Change inventory-keeping method"));
		}

		@Override
		public void performAction(ActionEvent e) {
			throw new UnsupportedOperationException("Not implemented. Must reimplement!");
		}
	}

	private class InventoryKeepingMethodChanger implements Changer {

		private InventoryKeepingMethod method;

		public InventoryKeepingMethodChanger(InventoryKeepingMethod method) {
			this.method = method;
		}

		@Override
		public void invoke(ProductType productType) {
			throw new UnsupportedOperationException("Reimplement this!");
		}
	}

	/**
	 * Lets the user pick a purchasing tax type from TaxTypeDAO.findPurchasing and applies it
	 * through InputTaxTypeChanger to the selected rows.
	 */
	private class ChangeInputTaxTypeAction extends MgAction {

		private ChangeInputTaxTypeAction() {
			super(ActionGroup.EDIT,
					I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeInputTaxTypeAction",
							"Change purchase VAT"));
		}

		@Override
		public void performAction(ActionEvent e) {
			final Session session = HibernateUtils.createSession();

			// The tax type is chosen before the selection is loaded, using the same session that
			// the change is later committed in.
			final TaxType newTaxType = showTaxTypeSelectionDialog(session);
			final Changer changer = new InputTaxTypeChanger(newTaxType);

			try {
				Collection<ProductType> selectedObjects = getSuperTable().getSelectedObjects();
				List<ProductType> products = HibernateUtils.loadInSession(session, selectedObjects);
				changeProductTypes(session, selectedObjects, products, changer);
				superTable.updateObjects(selectedObjects);
			} finally {
				session.close();
			}
		}

		private TaxType showTaxTypeSelectionDialog(Session session) {
			final List<TaxType> availableTaxTypes = TaxTypeDAO.getInstance(session).findPurchasing();
			return MgOptionPane.showTaxTypeInputDialog(
					ProductTypesForm.this,
					I18n.i18n("ProductTypesForm.EditMultipleRecords.SelectTaxTypeDialog.Content",
							"Choose new input VAT rate that will be set on selected products."),
					I18n.i18n("ProductTypesForm.EditMultipleRecords.SelectTaxTypeDialog.Title",
							"Input VAT"), availableTaxTypes
					);
		}
	}

	/**
	 * Holds the tax type chosen in the dialog and applies it per product as changeProductTypes
	 * walks both object sets.
	 */
	private class InputTaxTypeChanger implements Changer {

		private TaxType newTaxType;

		public InputTaxTypeChanger(TaxType newTaxType) {
			this.newTaxType = newTaxType;
		}

		@Override
		public void invoke(ProductType productType) {
			// ce artikl ni nabavljiv, se nabavna stopnja DDV-ja ne nastavi
			if (productType.isPurchasing()) {
				productType.setInputTaxType(newTaxType);
			}
		}
	}

	/**
	 * Products with NO_INVENTORY are skipped, so a YES answer leaves their revision flag
	 * unchanged.
	 */
	private class ChangeIsIncludedInInventoryRevisionAction extends BooleanChangeAction {

		public ChangeIsIncludedInInventoryRevisionAction() {
			super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeIsIncludedInInventoryRevisionAction",
					"Change inventory revision inclusion"));
		}

		@Override
		String getDialogMessage() {
			return I18n.i18n("ChangeIsIncludedInInventoryRevisionAction.Message", "Should selected products be included in inventory revision?");
		}

		@Override
		void changeProduct(ProductType product, boolean newValue) {
			if (!product.getInventoryKeepingMethod().equals(InventoryKeepingMethod.NO_INVENTORY)) {
				product.setIncludedInInventoryRevision(newValue);
			}
		}
	}

	/**
	 * Sets the purchasing flag from the yes/no answer.
	 */
	private class ChangeIsPurchasingAction extends BooleanChangeAction {

		public ChangeIsPurchasingAction() {
			super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeIsPurchasingAction", "Change if purchasing"));
		}

		@Override
		void changeProduct(ProductType product, boolean newValue) {
			product.setPurchasing(newValue);
		}

		@Override
		String getDialogMessage() {
			return I18n.i18n("ChangeIsPurchasingAction.Message", "Should selected products be marked for purchase?");
		}
	}

	private class ChangeIsSellingAction extends BooleanChangeAction {

		public ChangeIsSellingAction() {
			super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeIsSellingAction", "Change if selling"));
		}

		@Override
		void changeProduct(ProductType product, boolean newValue) {
			product.setPurchasing(newValue);
		}

		@Override
		String getDialogMessage() {
			return I18n.i18n("ChangeIsSellingAction.Message", "Should selected products be marked for sell?");
		}
	}

	/**
	 * Sets the decimal-quantity flag from the yes/no answer.
	 */
	private class ChangeIsQuantityDecimalAction extends BooleanChangeAction {

		public ChangeIsQuantityDecimalAction() {
			super(I18n.actionI18n("ProductTypesForm.EditMultipleRecords.ChangeIsDecimalQuantity", "Change if quantity is decimal"));
		}

		@Override
		String getDialogMessage() {
			return I18n.i18n("ChangeIsQuantityDecimalAction.Message", "Should selected products be changed to decimal quantity?");
		}

		@Override
		void changeProduct(ProductType product, boolean newValue) {
			product.setQuantityDecimal(newValue);
		}
	}

	/**
	 * Template for yes/no bulk flags. Subclasses supply the question and the per-product change,
	 * and YES maps to true and NO to false.
	 */
	private abstract class BooleanChangeAction extends MgAction {

		public BooleanChangeAction(ActionI18n actionI18n) {
			super(ActionGroup.EDIT, actionI18n);
		}

		abstract String getDialogMessage();

		public void performAction(ActionEvent e) {
			MgOptionPaneAnswer answer = showDialog();
			// CANCEL returns before a session is opened, so nothing is loaded or changed.
			if (answer.equals(MgOptionPaneAnswer.CANCEL)) {
				return;
			}
			Collection<ProductType> selectedProducts = getSuperTable().getSelectedObjects();
			Session session = HibernateUtils.createSession();
			try {
				List<ProductType> productTypes = HibernateUtils.loadInSession(session, selectedProducts);
				Transaction tx = session.beginTransaction();
				// Unlike changeProductTypes, each product is saved explicitly inside the
				// transaction. After the commit the table's own objects are changed too, without
				// an updateObjects call. For example, answering NO calls changeProduct(product,
				// false) on both sets.
				for (ProductType product : productTypes) {
					changeProduct(product, answer.equals(MgOptionPaneAnswer.YES));
					product.save(session);
				}
				tx.commit();
				for (ProductType product : selectedProducts) {
					changeProduct(product, answer.equals(MgOptionPaneAnswer.YES));
				}
			} finally {
				session.close();
			}
		}

		abstract void changeProduct(ProductType product, boolean newValue);

		MgOptionPaneAnswer showDialog() {
			// A yes/no/cancel plain-message question. Its answer drives both the cancel check and
			// the new flag value in performAction.
			return MgOptionPane.showConfirmDialog(
					ProductTypesForm.this,
					getDialogMessage(),
					I18n.i18n("ChangeIsIncludedInInventoryRevisionAction.Tile", "Change multiple products"),
					MgOptionPane.OptionType.YES_NO_CANCEL_OPTION,
					MgOptionPane.MessageType.PLAIN_MESSAGE
					);
		}
	}

	/**
	 * Prints bill-of-material components for all rows in the table, not just the selection.
	 */
	private class BillOfMaterialAction extends SuperTableAction {

		public BillOfMaterialAction() {
			super(ActionGroup.FILE, I18n.actionI18n("ProductTypesForm.BillOfMaterials", "Bill of materials", "",
					"Prints bill of material components for products in table."), false);
		}

		@Override
		public void performAction(ActionEvent e) {
			// The rows are captured in the user's sort order when the action starts, before the
			// options dialog opens.
			final List<ProductType> list = ProductTypesForm.this.getSuperTable().getObjectsAsSortedByUser();
			final BillOfMaterialReportOptionsForm form = new BillOfMaterialReportOptionsForm();
			final OkCancelPanel okCancelPanel = new OkCancelPanel(form);
			final MgDialog dialog = new MgDialog(ProductTypesForm.this, I18n.i18n("ProductTypesForm.BillOfMaterials"), true, okCancelPanel);
			dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
			okCancelPanel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// "OK" builds the report from the captured rows and chosen options and shows
					// its Jasper print. The checked report exceptions are rethrown unchecked, and
					// the dialog is disposed after the command is handled.
					if ("OK".equals(e.getActionCommand())) {
						try {
							final BillOfMaterialReport report = new BillOfMaterialReport(list, form.getOptions());
							JasperUtils.showReport(
									ProductTypesForm.this,
									I18n.i18n("ProductTypesForm.BillOfMaterialsReportTitle"),
									report.getJasperPrint());
						} catch (JRException e1) {
							throw new RuntimeException(e1);
						} catch (ColumnBuilderException e1) {
							throw new RuntimeException(e1);
						} catch (ClassNotFoundException e1) {
							throw new RuntimeException(e1);
						}
					}
					dialog.dispose();
				}
			});
			dialog.setVisible(true);
		}
	}

	/**
	 * Text column whose name and title come from a bookkeeping plan document type. Each cell shows
	 * the row's getBookKeepingAccountCodes() value.
	 */
	private static class BookKeepingAccountTableColumnProvider extends AbstractTableColumnProvider {
		public BookKeepingAccountTableColumnProvider(String name, String title) {
			super(name, title, String.class, null, false);
		}

		@Override
		public Object getData(int rowIndex, Object summary) {
			final ProductType productType = (ProductType) summary;
			return productType.getBookKeepingAccountCodes();
		}
	}

	/**
	 * Output tax column. Products not in the catalog show a fixed localized text. Otherwise the
	 * toString values of the non-null output tax types are joined with ",", and a set with none
	 * gives a null cell.
	 */
	static class SellingTaxesColumnProvider extends AbstractTableColumnProvider {

		public SellingTaxesColumnProvider() {
			super("sellingTaxes", I18n.i18n("ProductListForm.SellingTaxRate", "Output tax rate"), String.class);
		}

		@Override
		public Object getData(int rowIndex, Object object) {
			final ProductType productType = (ProductType) object;
			if (!productType.isInCatalog()) {
				return I18n.i18n("ProductListForm.SellingTaxRate.NotSelling", "Not in catalog");
			}
			Set<TaxType> outputTaxTypes = productType.getOutputTaxTypes();
			List<String> taxDescriptions = new ArrayList<String>();
			for (TaxType outputTaxType : outputTaxTypes) {
				if (outputTaxType != null) {
					taxDescriptions.add(outputTaxType.toString());
				}
			}
			return (taxDescriptions.isEmpty()) ? null : StringUtils.build(taxDescriptions, ",");
		}
	}
	
	/**
	 * Shows packaging weight in whole grams, rounded HALF_UP, as a Quantity in "g". For example,
	 * 12.5 becomes 13 and 12.49 becomes 12, and null values stay blank.
	 */
	static class PackagingWeightTableCellRenderer extends DefaultTableCellRenderer {
		
		/**
		 * One shared unit instance is reused for every rendered cell.
		 */
		static Metric metric = new Metric("g","g","");
		static MathContext context = new MathContext(1);

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			return super.getTableCellRendererComponent(
					table,
					value == null ? null : new Quantity(((BigDecimal)value).setScale(0, RoundingMode.HALF_UP),
																metric),
					isSelected,
					hasFocus,
					row,
					column);
		}
	}
}
