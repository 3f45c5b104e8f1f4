/*
 * Builds the product type page of the settings dialog and moves values between its widgets and the
 * settings held in the inherited data object. updateForm creates every widget, loads it from the
 * global settings, the organization unit settings or the workstations, and adds it to the panel.
 * updateData checks the barcode prefix, writes each widget value back, passes the per-entity
 * editors their property names, and then flags all three setting groups as modified. isModified
 * compares the same widgets against the stored values. updateForm assigns every widget field, so
 * it must run before updateData or isModified, which dereference them without null checks.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DefaultTextRenderer;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JPartialGuiFieldsPanel;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiFieldHelper;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ProductTypeAndCatalogOnWorkstationsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ProductTypeOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgFilteredField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.SpringUtils;

/**
 * Application settings form containing product type settings.
 */
public class ProductTypeSettingsForm extends SettingsPanel {

    public final static Logger LOG = Logger.getLogger(ProductTypeSettingsForm.class);

    private MgCheckBox packageTypeOptionCheckBox;
    private MgCheckBox showCodeOnProductTypeOptionCheckBox;
    private MgCheckBox showBarcodeOnProductTypeOptionCheckBox;
    private MgCheckBox showDescriptionOnProductTypeOptionCheckBox;
    private MgCheckBox productTypesCheckBox;
    private MgCheckBox showInternalCommentOnProductTypeOptionCheckBox;
    private MgCheckBox showCommentOnCatalogProductOptionCheckBox;
    private MgIntegerField maxNumberOfCatalogsField;
    private MgCheckBox generateBarcodes;
    private MgCheckBox useProductTypeGroups;
    private JSelectField priceInputSelectField;
    private MgCheckBox productTypeCatalogVisibilityEnabledCheckBox;
    private MgCheckBox showPurchasePriceOnProductTypeOptionCheckBox;
    private MgCheckBox enableTouristTaxationCheckBox;
    private SettingsItemComponent productTypeOnOrgUnitEditor;
    private MgFilteredField barcodePrefix;
    private SettingsItemComponent productTypeAndCatalogOnWorkstationsEditor;
    private MgCheckBox keepMeasurementHistory;
    private SettingsItemComponent serviceOrProductComponent;

    /**
     * The translated title is passed to the superclass; no widgets exist until updateForm runs.
     */
    public ProductTypeSettingsForm() {
        super(I18n.i18n("ProductTypeSettingsForm.Title", "Product types"));
    }

    /**
     * Each block follows the same three steps: create the widget, load it from the stored
     * settings, then add it with a label. A widget added here must also be read in updateData and
     * compared in isModified, or its edits are lost or go undetected.
     */
    @Override
    protected void updateForm() {
        packageTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.PackageTypeOptionLong", "Package type option visible"));
        packageTypeOptionCheckBox.setData(data.getGlobalSettings().isPackageTypeOptionVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.PackageTypeOption", "Package type: "), packageTypeOptionCheckBox, true);

        enableTouristTaxationCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.EnableTouristTaxationCheckBox", "Enable tourist taxation"));
        enableTouristTaxationCheckBox.setData(data.getGlobalSettings().isTouristTaxationEnabled());
        add(I18n.widgetI18n("ProductTypeSettingsForm.EnableTouristTaxationLabel", "Tourist tax: "), enableTouristTaxationCheckBox, true);

        // createGuiField receives an entity but ignores it and returns a new
        // ServiceOrProductComponent, so each call gets its own selector.
        serviceOrProductComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new ServiceOrProductComponent();
            }
        };
        // Only the customerSellsOption property is bound. updateData and isModified repeat the
        // same entity and property name, so all three calls must change together.
        serviceOrProductComponent.setData(data.getOrganizationUnitSettings(), "customerSellsOption");
        add(I18n.widgetI18n("ProductTypeSettingsForm.CustomerSellsLabel", "Customer sells: "), serviceOrProductComponent, true);

        showCodeOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ProducTypeIdVisibleCheckBox", "Show product type id"));
        showCodeOnProductTypeOptionCheckBox.setData(data.getGlobalSettings().isCodeOnProductTypeOptionVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypeIdLabel", "Product type id: "), showCodeOnProductTypeOptionCheckBox, true);

        showBarcodeOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypeBarcodeVisibleCheckBox", "Show product barcode"));
        showBarcodeOnProductTypeOptionCheckBox.setData(data.getGlobalSettings().isBarcodeOnProductTypeOptionVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypeBarcodeLabel", "Product type barcode: "), showBarcodeOnProductTypeOptionCheckBox, false);

        showDescriptionOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ProducTypeDescriptionVisibleCheckBox", "Show product type description"));
        showDescriptionOnProductTypeOptionCheckBox.setData(data.getGlobalSettings().isDescriptionOnProductTypeOptionVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypeDescriptionLabel", "Product type description: "), showDescriptionOnProductTypeOptionCheckBox, true);

        productTypeCatalogVisibilityEnabledCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.ProductTypeCatalogVisibilityEnabledCheckBox", "Users can set where each product type is visible"));
        productTypeCatalogVisibilityEnabledCheckBox.setSelected(data.getGlobalSettings().isProductTypeCatalogVisibilityEnabled());
        add(I18n.widgetI18n("ApplicationSettingsForm.ProductTypePartitionsLabel", "Product type partitions:"), productTypeCatalogVisibilityEnabledCheckBox, true);

        productTypesCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypesCheckBoxLong", "Product types visible"));
        productTypesCheckBox.setData(data.getGlobalSettings().isProductTypesVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypesCheckBox", "Visibility of product types: "), productTypesCheckBox, true);

        showPurchasePriceOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypePurchasePriceVisibleCheckBox", "Show purchase price for products without inventory tracking"));
        showPurchasePriceOnProductTypeOptionCheckBox.setSelected(data.getGlobalSettings().isPurchasePriceOnProductVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypePurchasePriceLabel", "Product type purchase price: "), showPurchasePriceOnProductTypeOptionCheckBox, true);

        showInternalCommentOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ProducTypeInternalCommentVisibleCheckBox", "Show product internal comment"));
        showInternalCommentOnProductTypeOptionCheckBox.setData(data.getGlobalSettings().isInternalCommentOnProductTypeOptionVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypeInternalCommentLabel", "Product type internal comment: "), showInternalCommentOnProductTypeOptionCheckBox, false);

        showCommentOnCatalogProductOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.CatalogProductCommentVisibleCheckBox", "Mandatory comment selection for some products"));
        showCommentOnCatalogProductOptionCheckBox.setData(data.getGlobalSettings().isCommentOnCatalogProductVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.CatalogProductCommentLabel", "Catalog product comment: "), showCommentOnCatalogProductOptionCheckBox, false);

        maxNumberOfCatalogsField = new MgIntegerField();
        // Input is capped at two characters, which limits how many digits the maximum catalog
        // count can have.
        maxNumberOfCatalogsField.setMaxLength(2);
        maxNumberOfCatalogsField.setData(data.getGlobalSettings().getMaxNumberOfCatalogs());
        add(I18n.widgetI18n("ProductTypeSettingsForm.MaxNumberOfCatalogsField", "Max number of catalogs: "), maxNumberOfCatalogsField, true);

        // The checkbox and the prefix row are stacked in one panel, so both appear under a single
        // label.
        final JPanel generateBarcodesPanel = new JPanel();
        final JPanel barcodePrefixPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final MgLabel prefixLabel = new MgLabel(I18n.widgetI18n("ProductTypeSettingsForm.BarcodePrefix", "Barcode prefix: "));
        barcodePrefix = new MgFilteredField();
        generateBarcodes = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.GenerateBarcodeLong", "Generate barcodes"));
        // The prefix field can only be edited while barcode generation is selected. updateData
        // saves the prefix only in that case, so a disabled prefix never reaches the settings.
        generateBarcodes.addStateChangedListener(new GuiFieldListener() {
            @Override
            public void stateChanged(GuiField guiField) {
                barcodePrefix.setEnabled(generateBarcodes.isSelected());
            }
        });
        barcodePrefixPanel.add(prefixLabel);
        barcodePrefixPanel.add(barcodePrefix);
        // Zero rows and one column let the grid add as many rows as needed, placing the checkbox
        // above the prefix row.
        generateBarcodesPanel.setLayout(new GridLayout(0, 1, 10, 0));
        generateBarcodesPanel.add(generateBarcodes);
        generateBarcodesPanel.add(barcodePrefixPanel);
        generateBarcodes.setData(data.getGlobalSettings().isGenerateBarcodes());
        barcodePrefix.setData(data.getGlobalSettings().getBarcodePrefix());
        // The enabled state is set directly from the stored flag, so the prefix field matches the
        // checkbox when the form first opens.
        barcodePrefix.setEnabled(data.getGlobalSettings().isGenerateBarcodes());
        add(I18n.widgetI18n("ProductTypeSettingsForm.GenerateBarcode", "Barcodes: "), generateBarcodesPanel, true);

        useProductTypeGroups = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.UseProductTypeGroupsLong", "Use product groups"));
        // The checkbox is always loaded, even when it is not added. updateData and isModified read
        // it either way, so when it is hidden its stored value is written back unchanged and never
        // counts as a change.
        useProductTypeGroups.setData(data.getGlobalSettings().isUseProductTypesGroups());
        if (!Party.isDefaultPartyInCroatia()) {
            add(I18n.widgetI18n("ProductTypeSettingsForm.UseProductTypeGroups", "Product groups: "), useProductTypeGroups, false);
        }

        priceInputSelectField = new JSelectField();
        // The selector is still loaded and read in updateData when hidden, so for users who cannot
        // see it the stored price input option is kept as it was.
        priceInputSelectField.setVisible(User.currentUser().isHardcoded());
        priceInputSelectField.setVerticalLayout(true);
        // The options are every PriceInputOption constant. The stored option is then selected, and
        // updateData casts the selection back to PriceInputOption.
        priceInputSelectField.setOptions(Arrays.asList(PriceInputOption.values()));
        priceInputSelectField.setData(data.getGlobalSettings().getPriceInputOption());
        add(I18n.widgetI18n("ProductTypeSettingsForm.PriceInputSelectField", "Price entry options: "), priceInputSelectField, true);

        productTypeOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new ProductTypeOnOrgUnitEditor();
            }
        };
        // The same five property names, in the same order, are passed again in updateData and
        // isModified. Adding or removing a name here requires the same edit in both places.
        productTypeOnOrgUnitEditor.setData(
            data.getOrganizationUnitSettings(),
            "transferProductTypeNameToComment",
            "catalog",
            "defaultDiscount",
            "suggestedDiscount",
            "inactiveProductsVisibleInPosCatalog"
        );
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypeOnOrgUnitEditor", "Organizations: "), productTypeOnOrgUnitEditor, false);

        productTypeAndCatalogOnWorkstationsEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new ProductTypeAndCatalogOnWorkstationsEditor();
            }
        };
        // The workstation editor is bound to the whole workstation collection with four property
        // names. updateData and isModified repeat this exact list.
        productTypeAndCatalogOnWorkstationsEditor.setData(
            data.getWorkstations(),
            "showProductPriceInCatalog",
            "showCatalogInSmallFonts",
            "generateProductTypeLibrary",
            "useProductTypeLibrary");
        add(I18n.widgetI18n("ProductTypeSettingsForm.CatalogAndLibraryFieldLabel", "Catalog and library: "), productTypeAndCatalogOnWorkstationsEditor, false);

        keepMeasurementHistory = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.KeepMeasurementHistoryLong", "Keep measurement history"));
        keepMeasurementHistory.setData(data.getGlobalSettings().isKeepMeasurementHistory());
        add(I18n.widgetI18n("ProductTypeSettingsForm.KeepMeasurementHistory", "Measurement history: "), keepMeasurementHistory, true);
    }

    /**
     * Runs in a fixed order: restart warning, prefix validation, copying the global values, then
     * the per-entity editors, then the modified flags. A validation failure throws before any
     * setter runs, so nothing is half written.
     */
    @Override
    protected void updateData() {
        GlobalSettings gs = data.getGlobalSettings();
        // This check compares the widgets with the stored settings before the setters below
        // overwrite them, so it must stay ahead of them. For example, changing the maximum catalog
        // count from 5 to 6 shows the restart message, even if the prefix check then rejects the
        // save.
        if (ObjectUtils.isDifferent(productTypesCheckBox.isSelected(), gs.isProductTypesVisible()) || ObjectUtils.isDifferent(maxNumberOfCatalogsField.getValue(), gs.getMaxNumberOfCatalogs())) {
            MgOptionPane.showMessageDialog(this, I18n.i18n("ProductTypeSettingsForm.ChangesEffectiveAfterRestartMessage",
                    "You must restart the application for changes to take effect!"));
        }

        // Only the length is checked, and only while generation is selected. For example, an empty
        // prefix or one 13 characters long with the checkbox ticked throws a BusinessException,
        // which aborts the save. A 12-character prefix passes.
        if (generateBarcodes.isSelected() && (barcodePrefix.getText() == null || barcodePrefix.getText().length() < 1
                || barcodePrefix.getText().length() > 12)) {
            throw new BusinessException(I18n.i18n("ProductTypeSettingsForm.WrongBarcodeLength", "Barcode prefix must be between 1 and 12 digits long"));
        }
        // When generation is off, the stored prefix is left untouched rather than cleared.
        if (generateBarcodes.isSelected()) {
            gs.setBarcodePrefix(barcodePrefix.getText());
        }

        gs.setPackageTypeOptionVisible(packageTypeOptionCheckBox.isSelected());
        gs.setTouristTaxationEnabled(enableTouristTaxationCheckBox.isSelected());
        gs.setCodeOnProductTypeOptionVisible(showCodeOnProductTypeOptionCheckBox.isSelected());
        gs.setBarcodeOnProductTypeOptionVisible(showBarcodeOnProductTypeOptionCheckBox.isSelected());
        gs.setDescriptionOnProductTypeOptionVisible(showDescriptionOnProductTypeOptionCheckBox.isSelected());
        gs.setProductTypeCatalogVisibilityEnabled(productTypeCatalogVisibilityEnabledCheckBox.isSelected());
        gs.setProductTypesVisible(productTypesCheckBox.isSelected());
        gs.setPurchasePriceOnProductVisible(showPurchasePriceOnProductTypeOptionCheckBox.isSelected());
        gs.setInternalCommentOnProductTypeOptionVisible(showInternalCommentOnProductTypeOptionCheckBox.isSelected());
        gs.setCommentOnCatalogProductVisible(showCommentOnCatalogProductOptionCheckBox.isSelected());
        gs.setMaxNumberOfCatalogs(maxNumberOfCatalogsField.getValue());
        gs.setGenerateBarcodes(generateBarcodes.isSelected());
        gs.setUseProductTypesGroups(useProductTypeGroups.isSelected());
        gs.setPriceInputOption((PriceInputOption) priceInputSelectField.getSelectedOption());
        gs.setKeepMeasurementHistory(keepMeasurementHistory.isSelected());

        // The organization unit editor writes its five properties back into the organization unit
        // settings, using the same names it was loaded with.
        productTypeOnOrgUnitEditor.updateData(
                data.getOrganizationUnitSettings(),
                "transferProductTypeNameToComment",
                "catalog",
                "defaultDiscount",
                "suggestedDiscount",
                "inactiveProductsVisibleInPosCatalog"
        );
        productTypeAndCatalogOnWorkstationsEditor.updateData(
            data.getWorkstations(),
            "showProductPriceInCatalog",
            "showCatalogInSmallFonts",
            "generateProductTypeLibrary",
            "useProductTypeLibrary");

        // The customer sells option is written back last. Its value has already passed the product
        // type check made in ServiceOrProductComponent when the selection changed.
        serviceOrProductComponent.updateData(data.getOrganizationUnitSettings(), "customerSellsOption");

        // All three groups are flagged on every successful save, whether or not their values
        // changed.
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
        data.setWorkstationsModified(true);
    }

    /**
     * Returns true as soon as one widget differs from the stored value, since the || operator
     * stops at the first true comparison. Each comparison goes through ObjectUtils.isDifferent,
     * which also covers the integer field and the selected option objects. The barcode prefix text
     * is compared even when generation is off.
     */
    @Override
    public boolean isModified() {

        return ObjectUtils.isDifferent(packageTypeOptionCheckBox.isSelected(), data.getGlobalSettings().isPackageTypeOptionVisible())

                || ObjectUtils.isDifferent(enableTouristTaxationCheckBox.isSelected(), data.getGlobalSettings().isTouristTaxationEnabled())

                || ObjectUtils.isDifferent(showCodeOnProductTypeOptionCheckBox.isSelected(), data.getGlobalSettings().isCodeOnProductTypeOptionVisible())

                || ObjectUtils.isDifferent(showBarcodeOnProductTypeOptionCheckBox.isSelected(), data.getGlobalSettings().isBarcodeOnProductTypeOptionVisible())

                || ObjectUtils.isDifferent(showDescriptionOnProductTypeOptionCheckBox.isSelected(), data.getGlobalSettings().isDescriptionOnProductTypeOptionVisible())

                || ObjectUtils.isDifferent(productTypeCatalogVisibilityEnabledCheckBox.isSelected(), data.getGlobalSettings().isProductTypeCatalogVisibilityEnabled())

                || ObjectUtils.isDifferent(productTypesCheckBox.isSelected(), data.getGlobalSettings().isProductTypesVisible())

                || ObjectUtils.isDifferent(showPurchasePriceOnProductTypeOptionCheckBox.isSelected(), data.getGlobalSettings().isPurchasePriceOnProductVisible())

                || ObjectUtils.isDifferent(showInternalCommentOnProductTypeOptionCheckBox.isSelected(), data.getGlobalSettings().isInternalCommentOnProductTypeOptionVisible())

                || ObjectUtils.isDifferent(showCommentOnCatalogProductOptionCheckBox.isSelected(), data.getGlobalSettings().isCommentOnCatalogProductVisible())

                || ObjectUtils.isDifferent(maxNumberOfCatalogsField.getValue(), data.getGlobalSettings().getMaxNumberOfCatalogs())

                || ObjectUtils.isDifferent(generateBarcodes.isSelected(), data.getGlobalSettings().isGenerateBarcodes())

                || ObjectUtils.isDifferent(useProductTypeGroups.isSelected(), data.getGlobalSettings().isUseProductTypesGroups())

                || ObjectUtils.isDifferent(priceInputSelectField.getSelectedOption(), data.getGlobalSettings().getPriceInputOption())

                || ObjectUtils.isDifferent(barcodePrefix.getText(), data.getGlobalSettings().getBarcodePrefix())

                || ObjectUtils.isDifferent(keepMeasurementHistory.isSelected(), data.getGlobalSettings().isKeepMeasurementHistory())

                || productTypeOnOrgUnitEditor.isModified(
                    data.getOrganizationUnitSettings(),
                    "transferProductTypeNameToComment",
                    "catalog",
                    "defaultDiscount",
                    "suggestedDiscount",
                    "inactiveProductsVisibleInPosCatalog"
                )

                || productTypeAndCatalogOnWorkstationsEditor.isModified(
                    data.getWorkstations(),
                    "showProductPriceInCatalog",
                    "showCatalogInSmallFonts",
                    "generateProductTypeLibrary",
                    "useProductTypeLibrary")

                || serviceOrProductComponent.isModified(data.getOrganizationUnitSettings(), "customerSellsOption");
    }

    /**
     * Wraps one JSelectField so the customer sells option can be edited as a partial GUI field
     * with a single slot. It rejects a choice that conflicts with product types already in the
     * database and keeps the last accepted choice, so it can revert to it.
     */
    private class ServiceOrProductComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

        /**
         * Holds only the select field. Its size, 1, is the slot count passed to
         * PartialGuiFieldHelper in setData and getData.
         */
        private List<? extends GuiField> components;
        private final JSelectField selectField;
        /**
         * The last accepted option. The action listener restores the selection to this value when
         * a change is refused.
         */
        private CustomerSellsOption currentOption;

        public ServiceOrProductComponent() {
            setLayout(new SpringLayout());

            selectField = new JSelectField();
            selectField.setRenderer(new DefaultTextRenderer());
            // Offers every CustomerSellsOption constant, shown through DefaultTextRenderer.
            selectField.setOptions(CustomerSellsOption.values());
            selectField.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Choosing BOTH never conflicts and is accepted at once. Any other choice must
                    // first be checked against existing product types.
                    if (!selectField.getSelectedOption().equals(CustomerSellsOption.BOTH)) {
                        // A Hibernate session is opened just for this check and closed in the
                        // finally block, even if the query throws.
                        Session session = HibernateUtils.createSession();
                        try {
                            // The query looks for types of the opposite kind: choosing PRODUCT
                            // searches for SERVICE types, and any other non-BOTH choice searches
                            // for PRODUCT types. For example, choosing PRODUCT while one service
                            // type exists returns a list of size 1.
                            List<ProductType> products = ProductTypeDAO.getInstance(session).findAllByType(
                                    selectField.getSelectedOption().equals(CustomerSellsOption.PRODUCT) ? ProductTypeType.SERVICE : ProductTypeType.PRODUCT);

                            // If conflicting types exist, the message names the kind to convert
                            // from and the chosen kind, both lowercased. The selection is then put
                            // back to currentOption, so the refused value is never stored.
                            if (products.size() > 0) {
                                MgOptionPane.showConfirmDialog(selectField,
                                        I18n.i18n("ProductTypeSettingsForm.ProductTypeExists.Message", "Please change all types from {0} to {1}.",
                                                new Object[]{selectField.getSelectedOption().equals(CustomerSellsOption.PRODUCT) ? CustomerSellsOption.SERVICE.toLocalizedString().toLowerCase() : CustomerSellsOption.PRODUCT.toLocalizedString().toLowerCase(),
                                                    ((CustomerSellsOption) selectField.getSelectedOption()).toLocalizedString().toLowerCase()}),
                                        I18n.i18n("ProductTypeSettingsForm.ProductTypeExists.Title", "Product type exists"),
                                        MgOptionPane.OptionType.OK_OPTION,
                                        MgOptionPane.MessageType.INFORMATION_MESSAGE);
                                selectField.setSelectedOption(currentOption);
                            } else {
                                // No conflicting types exist, so the new choice becomes the option
                                // to revert to on a later refusal.
                                currentOption = (CustomerSellsOption) selectField.getSelectedOption();
                            }
                        } finally {
                            session.close();
                        }
                    } else {
                        currentOption = (CustomerSellsOption) selectField.getSelectedOption();
                    }
                }
            });
            add(selectField);

            // Arranges the single select field in a one-by-one grid with no offset or padding.
            SpringUtils.makeCompactGrid(this, 1, 1,   //rows, cols
                    0, 0, //initX, initY
                    0, 0);

            // The one-element list is the unit that forwarding listeners are attached to, and its
            // size sets the number of slots.
            components = Arrays.asList(new JSelectField[]{selectField});
            addForwardingListeners(components);
        }

        /**
         * Data is expected to be an Object array. The helper spreads it into the one slot, then
         * the first element, if it is a CustomerSellsOption, becomes the revert baseline. If it is
         * null or of another type, the previous currentOption is kept.
         */
        @Override
        public void setData(Object data) {
            PartialGuiFieldHelper.setData(this, data, components.size());

            Object[] datas = (Object[]) data;
            if (datas != null && datas[0] instanceof CustomerSellsOption) {
                currentOption = (CustomerSellsOption) datas[0];
            }
        }

        /**
         * The position is ignored because there is only one slot. Values that are not a
         * CustomerSellsOption, including null, leave the current selection unchanged.
         */
        @Override
        public void setPartialData(Object data, int position) {
            if (data instanceof CustomerSellsOption) {
                selectField.setSelectedOption(data);
            }
        }

        /**
         * Always returns the current selection, whatever the index, because the field has a single
         * slot.
         */
        @Override
        public Object getPartialData(int i) {
            return selectField.getSelectedOption();
        }

        /**
         * Collects the one slot through PartialGuiFieldHelper, which is the counterpart of
         * setData.
         */
        @Override
        public Object getData() {
            return PartialGuiFieldHelper.getData(this, components.size());
        }
    }

}
