/*
 * Provides the settings panel for product-type options, built from the shared settings model held
 * in the inherited `data` field. `updateForm` creates every widget, loads it from global,
 * organization-unit or workstation settings, and adds it with a localized label. `isModified`
 * compares each widget against the model, and `updateData` writes every widget back and flags all
 * three settings groups as modified. `updateForm` must run before the other two, because it is the
 * only place the widget fields are assigned. The inner `ServiceOrProductComponent` edits
 * `customerSellsOption` and queries the database on each selection to refuse a switch that
 * conflicts with existing product types.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.SpringLayout;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DefaultTextRenderer;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GlobalSettingsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JPartialGuiFieldsPanel;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiFieldHelper;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ProductTypeAndCatalogOnWorkstationsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ProductTypeOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.common.workstation.gui.settingseditors.TimeProductsSettingsEditor;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.SpringUtils;

/**
 * Each option appears in three places: created and loaded in `updateForm`, written in `updateData`
 * and compared in `isModified`. Adding a setting means touching all three, or its changes are
 * either lost or never detected.
 */
public class ProductTypeSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(ProductTypeSettingsForm.class);
	
	/**
	 * Each check box here mirrors one boolean property of `GlobalSettings`, chosen by the getter
	 * used when the form is built and the setter used when it is saved.
	 */
	private MgCheckBox packageTypeOptionCheckBox;
	private MgCheckBox showCodeOnProductTypeOptionCheckBox;
	private MgCheckBox showBarcodeOnProductTypeOptionCheckBox;
	private MgCheckBox showDescriptionOnProductTypeOptionCheckBox;
	private MgCheckBox productTypesCheckBox;
	private MgCheckBox showInternalCommentOnProductTypeOptionCheckBox;
	private MgCheckBox showCommentOnCatalogProductOptionCheckBox;
	private MgIntegerField maxNumberOfCatalogsField;
	private MgCheckBox useProductTypeGroups;
	private JSelectField priceInputSelectField;
	private MgCheckBox productTypeCatalogVisibilityEnabledCheckBox;
	private MgCheckBox showPurchasePriceOnProductTypeOptionCheckBox;
	private MgCheckBox enableTouristTaxationCheckBox;
	private MgCheckBox showSoldWithWeighingCheckBox;
	private MgCheckBox usePackagingWeightOnProductsCheckBox;
	private MgCheckBox useVisibilityInPosStatisticsAndInventoryCheckBox;
	private MgCheckBox showProductMobileNameCheckBox;
	/**
	 * Bound to organization-unit settings through property names. The same five names are passed
	 * to `setData`, `updateData` and `isModified`, and a mismatch would load one set of properties
	 * but save or compare another.
	 */
	private SettingsItemComponent productTypeOnOrgUnitEditor;
	/**
	 * Bound to the workstation list with four property names, which again must be identical in all
	 * three calls.
	 */
	private SettingsItemComponent productTypeAndCatalogOnWorkstationsEditor;
	/**
	 * Created and loaded even when the time-products module is off. In that case it is never added
	 * to the panel, but `updateData` and `isModified` still use it, so its loaded values are
	 * written back unchanged.
	 */
	private GlobalSettingsEditor timeProductsEditor;
	private MgCheckBox keepMeasurementHistory;
	/**
	 * Edits the single `customerSellsOption` property of the organization-unit settings through
	 * `ServiceOrProductComponent`.
	 */
	private SettingsItemComponent serviceOrProductComponent;
	
	/**
	 * Passes the localized panel title, with an English fallback, to `SettingsPanel`.
	 */
	public ProductTypeSettingsForm() {
		super(I18n.i18n("ProductTypeSettingsForm.Title", "Product types"));
	}
	
	@Override
	protected void updateForm() {
		packageTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.PackageTypeOptionLong", "Package type option visible"));
		packageTypeOptionCheckBox.setData(data.getGlobalSettings().isPackageTypeOptionVisible());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.PackageTypeOption", "Package type: "), 
			packageTypeOptionCheckBox, true);
		
		enableTouristTaxationCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.EnableTouristTaxationCheckBox", "Enable tourist taxation"));
		enableTouristTaxationCheckBox.setData(data.getGlobalSettings().isTouristTaxationEnabled());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.EnableTouristTaxationLabel", "Tourist tax: "), 
			enableTouristTaxationCheckBox, true);
		
		// The anonymous subclass supplies the field editor the component uses. The entity argument
		// is ignored and a fresh `ServiceOrProductComponent` is returned each time.
		serviceOrProductComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new ServiceOrProductComponent();
			}
		};
		// The cast assumes `data` is a `SettingsBundle`; any other settings object would throw
		// `ClassCastException` here, and in `updateData` and `isModified`.
		serviceOrProductComponent.setData(((SettingsBundle)data).getOrganizationUnitSettings(),
			"customerSellsOption");
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.CustomerSellsLabel", "Customer sells: "),
			serviceOrProductComponent, true);
		
		showCodeOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProducTypeIdVisibleCheckBox", "Show product type id"));
		showCodeOnProductTypeOptionCheckBox.setData(data.getGlobalSettings().isCodeOnProductTypeOptionVisible());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypeIdLabel", "Product type id: "), 
			showCodeOnProductTypeOptionCheckBox, true);
		showBarcodeOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypeBarcodeVisibleCheckBox","Show product barcode"));
		showBarcodeOnProductTypeOptionCheckBox.setData(data.getGlobalSettings().isBarcodeOnProductTypeOptionVisible());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypeBarcodeLabel", "Product type barcode: "), 
			showBarcodeOnProductTypeOptionCheckBox, false);
		showDescriptionOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProducTypeDescriptionVisibleCheckBox",
			"Show product type description"));
		showDescriptionOnProductTypeOptionCheckBox.setData(data.getGlobalSettings()
			.isDescriptionOnProductTypeOptionVisible());
		
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypeDescriptionLabel", 
			"Product type description: "), 
			showDescriptionOnProductTypeOptionCheckBox, true);
		productTypeCatalogVisibilityEnabledCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ApplicationSettingsForm.ProductTypeCatalogVisibilityEnabledCheckBox",
			"Users can set where each product type is visible"));
		productTypeCatalogVisibilityEnabledCheckBox.setSelected(data.getGlobalSettings()
			.isProductTypeCatalogVisibilityEnabled());
		add(I18n.widgetI18n(
			"ApplicationSettingsForm.ProductTypePartitionsLabel", 
			"Product type partitions:"), 
			productTypeCatalogVisibilityEnabledCheckBox, true);
		productTypesCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypesCheckBoxLong", "Product types visible"));
		productTypesCheckBox.setData(data.getGlobalSettings().isProductTypesVisible());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypesCheckBox", "Visibility of product types: "), 
			productTypesCheckBox, true);
		showPurchasePriceOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypePurchasePriceVisibleCheckBox",
			"Show purchase price for products without inventory tracking"));
		showPurchasePriceOnProductTypeOptionCheckBox.setSelected(data.getGlobalSettings()
			.isPurchasePriceOnProductVisible());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypePurchasePriceLabel", 
			"Product type purchase price: "), 
			showPurchasePriceOnProductTypeOptionCheckBox, true);
		showInternalCommentOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProducTypeInternalCommentVisibleCheckBox",
			"Show product internal comment"));
		showInternalCommentOnProductTypeOptionCheckBox.setData(data.getGlobalSettings()
			.isInternalCommentOnProductTypeOptionVisible());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypeInternalCommentLabel", 
			"Product type internal comment: "), 
			showInternalCommentOnProductTypeOptionCheckBox, false);
		showCommentOnCatalogProductOptionCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.CatalogProductCommentVisibleCheckBox",
			"Mandatory comment selection for some products"));
		showCommentOnCatalogProductOptionCheckBox.setData(data.getGlobalSettings()
			.isCommentOnCatalogProductVisible());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.CatalogProductCommentLabel", 
			"Catalog product comment: "), 
			showCommentOnCatalogProductOptionCheckBox, false);
		showProductMobileNameCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.UseMobileNameCheckBox", 
			"Show product type mobile name"));
		showProductMobileNameCheckBox.setData(data.getGlobalSettings().isUseProductMobileNames());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.UseMobileNameLabel", 
			"Mobile names use: "), 
			showProductMobileNameCheckBox, false);
		showSoldWithWeighingCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductSoldWithWeighingCheckBox",
			"Product is sold with weighing."));
		showSoldWithWeighingCheckBox.setData(data.getGlobalSettings()
			.isShowSoldWithWeighing());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductSoldWithWeighingLabel", 
			"Product weighing:"), 
			showSoldWithWeighingCheckBox, true);
		
		usePackagingWeightOnProductsCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.UsePackagingWeightOnProductsCheckBox",
			"Can enter packaging weight on product"));
		usePackagingWeightOnProductsCheckBox.setData(data.getGlobalSettings().isPackagingWeightInUse());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.PackagingWeightLabel",
			"Product packaging weight:"),
			usePackagingWeightOnProductsCheckBox, true);
		
		useVisibilityInPosStatisticsAndInventoryCheckBox = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.VisibilityInPosStatisticsAndInventoryCheckBox",
			"Product is visible in pos statistics and inventory."));
		useVisibilityInPosStatisticsAndInventoryCheckBox.setData(data.getGlobalSettings()
			.isUseVisibilityInPosStatisticsAndInventory());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.VisibilityInPosStatisticsAndInventoryLabel",
			"Product in pos visibility:"),
			useVisibilityInPosStatisticsAndInventoryCheckBox, true);
		
		maxNumberOfCatalogsField = new MgIntegerField();
		// Caps the entry at two characters, so a value such as 99 fits while 100 cannot be typed.
		maxNumberOfCatalogsField.setMaxLength(2);
		maxNumberOfCatalogsField.setData(data.getGlobalSettings().getMaxNumberOfCatalogs());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.MaxNumberOfCatalogsField", "Max number of catalogs: "),
			maxNumberOfCatalogsField, true);
		
		useProductTypeGroups = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.UseProductTypeGroupsLong", "Use product groups"));
		useProductTypeGroups.setData(data.getGlobalSettings().isUseProductTypesGroups());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.UseProductTypeGroups", "Product groups: "), 
			useProductTypeGroups, false);
		
		priceInputSelectField = new JSelectField();
		// Only a current user for whom `isHardcoded()` is true sees this field. It is still loaded
		// and saved for everyone else, so for them the stored price-input option is written back
		// as loaded.
		priceInputSelectField.setVisible(User.currentUser().isHardcoded());
		priceInputSelectField.setVerticalLayout(true);
		// The choices are every `PriceInputOption` constant in declaration order, laid out
		// vertically by the previous line.
		priceInputSelectField.setOptions(Arrays.asList(PriceInputOption.values()));
		priceInputSelectField.setData(data.getGlobalSettings().getPriceInputOption());
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.PriceInputSelectField", "Price entry options: "),
			priceInputSelectField, true);
		
		productTypeOnOrgUnitEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new ProductTypeOnOrgUnitEditor();
			}
		};
		// Loads the five named organization-unit properties; the identical list is repeated in
		// `updateData` and `isModified`.
		productTypeOnOrgUnitEditor.setData(((SettingsBundle)data).getOrganizationUnitSettings(),
			"transferProductTypeNameToComment", "catalog", "defaultDiscount", "suggestedDiscount",
			"inactiveProductsVisibleInPosCatalog");
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.ProductTypeOnOrgUnitEditor", "Organizations: "),
			productTypeOnOrgUnitEditor, false);
		
		productTypeAndCatalogOnWorkstationsEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new ProductTypeAndCatalogOnWorkstationsEditor();
			}
		};
		// Workstation-level catalog and library flags; the same four names reappear in
		// `updateData` and `isModified`.
		productTypeAndCatalogOnWorkstationsEditor.setData(((SettingsBundle)data).getWorkstations(),
			"showProductPriceInCatalog", "showCatalogInSmallFonts", "generateProductTypeLibrary",
			"useProductTypeLibrary");
		add(I18n.widgetI18n(
			"ProductTypeSettingsForm.CatalogAndLibraryFieldLabel", "Catalog and library: "),
			productTypeAndCatalogOnWorkstationsEditor, false);
		
		keepMeasurementHistory = new MgCheckBox(I18n.widgetI18n(
			"ProductTypeSettingsForm.KeepMeasurementHistoryLong",
			"Keep measurement history"));
		keepMeasurementHistory.setData(data.getGlobalSettings().isKeepMeasurementHistory());
		add(I18n.widgetI18n("ProductTypeSettingsForm.KeepMeasurementHistory",
			"Measurement history: "), keepMeasurementHistory, true);
		
		// Loaded unconditionally so that the later `updateData` and `isModified` calls always have
		// a populated editor, whether or not the module check below adds it to the panel.
		timeProductsEditor = new TimeProductsSettingsEditor();
		timeProductsEditor.setData(data.getGlobalSettings());
		// The module check reads the `GlobalSettings.getInstance()` singleton, not the
		// `data.getGlobalSettings()` being edited.
		if(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIME_PRODUCTS)) {
			add(I18n.widgetI18n(
				"ProductTypeSettingsForm.TimeProductsSettingsLabel", "Time Products: "), 
					timeProductsEditor, true);
		}
	}

	@Override
	protected void updateData() {
		// Writes every widget back into the model, then marks global, organization-unit and
		// workstation settings as modified.
		GlobalSettings globalSettings = data.getGlobalSettings();
		// Runs before the setters below. Once `setProductTypesVisible` and
		// `setMaxNumberOfCatalogs` have copied the widget values, these comparisons would always
		// find them equal and the warning would never appear.
		if (ObjectUtils.isDifferent(productTypesCheckBox.isSelected(),
			globalSettings.isProductTypesVisible()) ||
			ObjectUtils.isDifferent(maxNumberOfCatalogsField.getValue(),
			globalSettings.getMaxNumberOfCatalogs())) {
			// A single message is shown even when both product-type visibility and the catalog
			// limit changed. The save continues after it is dismissed.
			MgOptionPane.showMessageDialog(this, I18n.i18n(
				"ProductTypeSettingsForm.ChangesEffectiveAfterRestartMessage", 
				"You must restart the application for changes to take effect!"));
		}
		globalSettings.setPackageTypeOptionVisible(packageTypeOptionCheckBox.isSelected());
		globalSettings.setTouristTaxationEnabled(enableTouristTaxationCheckBox.isSelected());
		globalSettings.setCodeOnProductTypeOptionVisible(showCodeOnProductTypeOptionCheckBox.isSelected());
		globalSettings.setBarcodeOnProductTypeOptionVisible(showBarcodeOnProductTypeOptionCheckBox.isSelected());
		globalSettings.setDescriptionOnProductTypeOptionVisible(showDescriptionOnProductTypeOptionCheckBox.isSelected());
		globalSettings.setProductTypeCatalogVisibilityEnabled(productTypeCatalogVisibilityEnabledCheckBox.isSelected());
		globalSettings.setProductTypesVisible(productTypesCheckBox.isSelected());
		globalSettings.setPurchasePriceOnProductVisible(showPurchasePriceOnProductTypeOptionCheckBox.isSelected());
		globalSettings.setInternalCommentOnProductTypeOptionVisible(showInternalCommentOnProductTypeOptionCheckBox.isSelected());
		globalSettings.setCommentOnCatalogProductVisible(showCommentOnCatalogProductOptionCheckBox.isSelected());
		globalSettings.setMaxNumberOfCatalogs(maxNumberOfCatalogsField.getValue());
		globalSettings.setUseProductTypesGroups(useProductTypeGroups.isSelected());
		// The cast relies on the field having been filled only with `PriceInputOption` values in
		// `updateForm`.
		globalSettings.setPriceInputOption((PriceInputOption)priceInputSelectField.getSelectedOption());
		globalSettings.setKeepMeasurementHistory(keepMeasurementHistory.isSelected());
		globalSettings.setShowSoldWithWeighing(showSoldWithWeighingCheckBox.isSelected());
		globalSettings.setPackagingWeightInUse(usePackagingWeightOnProductsCheckBox.isSelected());
		globalSettings.setUseProductMobileNames(showProductMobileNameCheckBox.isSelected());
		globalSettings.setUseVisibilityInPosStatisticsAndInventory(
			useVisibilityInPosStatisticsAndInventoryCheckBox.isSelected());
		
		// Each sub-editor writes back the same property names it was loaded with in `updateForm`.
		productTypeOnOrgUnitEditor.updateData(((SettingsBundle)data).getOrganizationUnitSettings(),
			"transferProductTypeNameToComment", "catalog", "defaultDiscount", "suggestedDiscount",
			"inactiveProductsVisibleInPosCatalog");
		productTypeAndCatalogOnWorkstationsEditor.updateData(((SettingsBundle)data).getWorkstations(),
			"showProductPriceInCatalog", "showCatalogInSmallFonts", "generateProductTypeLibrary",
			"useProductTypeLibrary");

		// Runs whether or not the time-products editor is on the panel, writing back whatever
		// values it loaded.
		timeProductsEditor.updateData(data.getGlobalSettings());
		serviceOrProductComponent.updateData(((SettingsBundle)data).getOrganizationUnitSettings(),
			"customerSellsOption");
		
		// All three flags are set unconditionally, even when a group had no change, so any save
		// marks every group as modified.
		data.setOrganizationUnitSettingsModified(true);
		data.setGlobalSettingsModified(true);
		data.setWorkstationsModified(true);
	}

	@Override
	public boolean isModified() {
		// The chain of `||` stops at the first difference found. It returns false only when every
		// widget and every sub-editor matches the model. It is evaluated against the current
		// model, so after `updateData` has copied the widgets it reports no changes.
		return ObjectUtils.isDifferent(packageTypeOptionCheckBox.isSelected(), 
			data.getGlobalSettings().isPackageTypeOptionVisible()) ||
			ObjectUtils.isDifferent(enableTouristTaxationCheckBox.isSelected(),
			data.getGlobalSettings().isTouristTaxationEnabled()) ||
			ObjectUtils.isDifferent(showCodeOnProductTypeOptionCheckBox.isSelected(),
			data.getGlobalSettings().isCodeOnProductTypeOptionVisible()) ||
			ObjectUtils.isDifferent(showBarcodeOnProductTypeOptionCheckBox.isSelected(),
			data.getGlobalSettings().isBarcodeOnProductTypeOptionVisible()) ||
			ObjectUtils.isDifferent(showDescriptionOnProductTypeOptionCheckBox.isSelected(),
			data.getGlobalSettings().isDescriptionOnProductTypeOptionVisible()) ||
			ObjectUtils.isDifferent(productTypeCatalogVisibilityEnabledCheckBox.isSelected(),
			data.getGlobalSettings().isProductTypeCatalogVisibilityEnabled()) ||
			ObjectUtils.isDifferent(productTypesCheckBox.isSelected(),
			data.getGlobalSettings().isProductTypesVisible()) ||
			ObjectUtils.isDifferent(showPurchasePriceOnProductTypeOptionCheckBox.isSelected(),
			data.getGlobalSettings().isPurchasePriceOnProductVisible()) ||
			ObjectUtils.isDifferent(showInternalCommentOnProductTypeOptionCheckBox.isSelected(),
			data.getGlobalSettings().isInternalCommentOnProductTypeOptionVisible()) ||
			ObjectUtils.isDifferent(showCommentOnCatalogProductOptionCheckBox.isSelected(),
			data.getGlobalSettings().isCommentOnCatalogProductVisible()) ||
			ObjectUtils.isDifferent(maxNumberOfCatalogsField.getValue(),
			data.getGlobalSettings().getMaxNumberOfCatalogs()) ||
			ObjectUtils.isDifferent(useProductTypeGroups.isSelected(),
			data.getGlobalSettings().isUseProductTypesGroups()) ||
			ObjectUtils.isDifferent(priceInputSelectField.getSelectedOption(),
			data.getGlobalSettings().getPriceInputOption()) ||
			ObjectUtils.isDifferent(keepMeasurementHistory.isSelected(),
			data.getGlobalSettings().isKeepMeasurementHistory()) ||
			ObjectUtils.isDifferent(showSoldWithWeighingCheckBox.isSelected(),
			data.getGlobalSettings().isShowSoldWithWeighing()) ||
			ObjectUtils.isDifferent(usePackagingWeightOnProductsCheckBox.isSelected(),
				data.getGlobalSettings().isPackagingWeightInUse()) ||
			ObjectUtils.isDifferent(showProductMobileNameCheckBox.isSelected(),
				data.getGlobalSettings().isUseProductMobileNames()) ||
			ObjectUtils.isDifferent(useVisibilityInPosStatisticsAndInventoryCheckBox.isSelected(),
				data.getGlobalSettings().isUseVisibilityInPosStatisticsAndInventory()) ||
			productTypeOnOrgUnitEditor.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),
				"transferProductTypeNameToComment", "catalog", "defaultDiscount", "suggestedDiscount",
				"inactiveProductsVisibleInPosCatalog") ||
			productTypeAndCatalogOnWorkstationsEditor.isModified(((SettingsBundle)data).getWorkstations(),
				"showProductPriceInCatalog", "showCatalogInSmallFonts", "generateProductTypeLibrary",
				"useProductTypeLibrary") ||
			timeProductsEditor.isModified(data.getGlobalSettings()) ||
			serviceOrProductComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),
				"customerSellsOption");
	}
	
	/**
	 * Wraps one select field for `CustomerSellsOption` as a `PartialGuiField`, with
	 * `PartialGuiFieldHelper` moving values between the data array and field positions.
	 * `currentOption` holds the last accepted choice, so a rejected selection can be rolled back.
	 */
	private class ServiceOrProductComponent extends JPartialGuiFieldsPanel implements PartialGuiField {
		
		/**
		 * Holds just the select field, so every helper call receives a size of 1.
		 */
		private List<? extends GuiField> components;
		private final JSelectField selectField;
		/**
		 * Last accepted option. It stays null until `setData` supplies a `CustomerSellsOption` or
		 * the user makes an accepted choice.
		 */
		private CustomerSellsOption currentOption;
		
		public ServiceOrProductComponent() {
			setLayout(new SpringLayout());
			selectField = new JSelectField();
			selectField.setRenderer(new DefaultTextRenderer());
			selectField.setOptions(CustomerSellsOption.values());
			// Validates each user selection. Choosing `BOTH` is always accepted. Choosing
			// `PRODUCT` looks up existing `SERVICE` types, and any other choice looks up `PRODUCT`
			// types. For example, picking `PRODUCT` while two service types exist shows the
			// message and reverts the selection.
			selectField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(!selectField.getSelectedOption().equals(CustomerSellsOption.BOTH)) {
						// A new Hibernate session is opened for each selection change and closed
						// in `finally`, even if the query or the dialog throws.
						Session session = HibernateUtils.createSession();
						try {
							// Looks for product types of the kind the chosen option would exclude;
							// a non-empty result blocks the change.
							List<ProductType> products=
								ProductTypeDAO.getInstance(session).
									findAllByType(selectField.getSelectedOption().equals(CustomerSellsOption.PRODUCT) ? 
										ProductTypeType.SERVICE : ProductTypeType.PRODUCT);
							
							if(products.size() > 0) {
								// Fills {0} with the lower-cased localized name of the kind that
								// must go and {1} with the newly chosen option. With `PRODUCT`
								// selected, that gives service to product. The dialog offers only
								// OK and its result is not used.
								MgOptionPane.showConfirmDialog(selectField, 
									I18n.i18n("ProductTypeSettingsForm.ProductTypeExists.Message", 
										"Please change all types from {0} to {1}.",
										new Object[]{selectField.getSelectedOption().equals(CustomerSellsOption.PRODUCT) ?
											CustomerSellsOption.SERVICE.toLocalizedString().toLowerCase() :
											CustomerSellsOption.PRODUCT.toLocalizedString().toLowerCase(),
										((CustomerSellsOption)selectField.getSelectedOption()).toLocalizedString().toLowerCase()}), 
									I18n.i18n("ProductTypeSettingsForm.ProductTypeExists.Title", 
										"Product type exists"), 
									MgOptionPane.OptionType.OK_OPTION, 
									MgOptionPane.MessageType.INFORMATION_MESSAGE);
								// Restores the last accepted option, so the excluded kind cannot
								// be selected while types of the opposite kind still exist.
								selectField.setSelectedOption(currentOption);
							} else {
								// No conflicting product types exist, so the new option becomes
								// the accepted one.
								currentOption = (CustomerSellsOption)selectField.getSelectedOption();
							}
						} finally {
							session.close();
						}
					} else {
						currentOption = (CustomerSellsOption)selectField.getSelectedOption();
					}
				}
			});
			
			add(selectField);
			// Arranges the panel as a one-row, one-column grid with zero initial offset and zero
			// padding.
			SpringUtils.makeCompactGrid(this, 1, 1, 0, 0, 0, 0);
			// Built after the select field exists, so the list has exactly one element for the
			// helper's size argument.
			components=Arrays.asList(selectField);
			addForwardingListeners(components);
		}

		@Override
		public void setData(Object data) {
			// After delegating to the helper, also records the incoming option as `currentOption`.
			// Without this, a rejected first selection would revert to null rather than the loaded
			// value.
			PartialGuiFieldHelper.setData(this, data, components.size());
			// The value is expected to be an `Object[]`; anything else throws `ClassCastException`
			// on this cast.
			Object[] datas=(Object[])data;
			// The `instanceof` test skips a null array as well as a first element that is null or
			// of another type; in those cases `currentOption` is left unchanged.
			if(datas != null && datas[0] instanceof CustomerSellsOption) {
				currentOption = (CustomerSellsOption)datas[0];
			}
		}

		@Override
		public void setPartialData(Object data, int position) {
			// Ignores the position, since there is only one field. Any value that is not a
			// `CustomerSellsOption`, including null, leaves the current selection unchanged.
			if(data instanceof CustomerSellsOption) {
				selectField.setSelectedOption(data);
			}
		}

		@Override
		public Object getPartialData(int position) {
			// Always returns the select field's current option, whatever position is asked for,
			// because the panel has a single field.
			return selectField.getSelectedOption();
		}

		@Override
		public Object getData() {
			// Collects the one partial value back through the helper, mirroring `setData`.
			return PartialGuiFieldHelper.getData(this, components.size());
		}
		
	}

}
