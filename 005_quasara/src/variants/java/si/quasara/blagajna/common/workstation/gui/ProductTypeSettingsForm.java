/*
 * Builds the product-type settings form: several global switches, the catalog limit, barcode
 * generation with a prefix, the price entry option and measurement history, plus one grouped
 * editor over organization-unit settings and one over workstations. updateForm loads each widget
 * from data's global settings and lays it out through add. updateData checks the barcode prefix,
 * writes every widget back and marks global, organization-unit and workstation settings as
 * modified. isModified compares each widget with the stored value. The widget fields are assigned
 * only in updateForm, so it has to run before the other two methods.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ProductTypeAndCatalogOnWorkstationsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ProductTypeOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgFilteredField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.util.ObjectUtils;

public class ProductTypeSettingsForm extends SettingsPanel {
    public final static Logger LOG = Logger.getLogger(ProductTypeSettingsForm.class);

    private MgCheckBox packageTypeOptionCheckBox;
    private MgCheckBox showCodeOnProductTypeOptionCheckBox;
    private MgCheckBox showDescriptionOnProductTypeOptionCheckBox;
    private MgCheckBox productTypesCheckBox;
    /**
     * Catalog limit; changing it, like changing productTypesCheckBox, shows the restart notice in
     * updateData.
     */
    private MgIntegerField maxNumberOfCatalogsField;
    /**
     * Turns barcode generation on or off; its state enables or disables barcodePrefix and decides
     * whether the prefix is checked and saved.
     */
    private MgCheckBox generateBarcodes;
    private MgCheckBox useProductTypeGroups;
    /**
     * Holds one PriceInputOption; updateData casts the selected option back to that type.
     */
    private JSelectField priceInputSelectField;
    private MgCheckBox productTypeCatalogVisibilityEnabledCheckBox;
    /**
     * Grouped editor over the organization-unit settings, each unit getting its own
     * ProductTypeOnOrgUnitEditor.
     */
    private SettingsItemComponent productTypeOnOrgUnitEditor;
    private MgFilteredField barcodePrefix;
    /**
     * Grouped editor over the workstations, each one getting its own
     * ProductTypeAndCatalogOnWorkstationsEditor.
     */
    private SettingsItemComponent productTypeAndCatalogOnWorkstationsEditor;
    private MgCheckBox keepMeasurementHistory;

    public ProductTypeSettingsForm() {
        super(I18n.i18n("ProductTypeSettingsForm.Title", "Product types"));
    }

    @Override
    protected void updateForm() {

        packageTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.PackageTypeOptionLong", "Package type option visible"));
        packageTypeOptionCheckBox.setData(data.getGlobalSettings().isPackageTypeOptionVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.PackageTypeOption", "Package type: "), packageTypeOptionCheckBox, true);

        showCodeOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ProducTypeIdVisibleCheckBox", "Show product type id"));
        showCodeOnProductTypeOptionCheckBox.setData(data.getGlobalSettings().isCodeOnProductTypeOptionVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypeIdLabel", "Product type id: "), showCodeOnProductTypeOptionCheckBox, true);

        showDescriptionOnProductTypeOptionCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ProducTypeDescriptionVisibleCheckBox", "Show product type description"));
        showDescriptionOnProductTypeOptionCheckBox.setData(data.getGlobalSettings().isDescriptionOnProductTypeOptionVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypeDescriptionLabel", "Product type description: "), showDescriptionOnProductTypeOptionCheckBox, true);

        productTypeCatalogVisibilityEnabledCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.ProductTypeCatalogVisibilityEnabledCheckBox", "Users can set where each product type is visible"));
        productTypeCatalogVisibilityEnabledCheckBox.setSelected(data.getGlobalSettings().isProductTypeCatalogVisibilityEnabled());
        add(I18n.widgetI18n("ApplicationSettingsForm.ProductTypePartitionsLabel", "Product type partitions:"), productTypeCatalogVisibilityEnabledCheckBox, true);

        productTypesCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypesCheckBoxLong", "Product types visible"));
        productTypesCheckBox.setData(data.getGlobalSettings().isProductTypesVisible());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypesCheckBox", "Visibility of product types: "), productTypesCheckBox, true);

        maxNumberOfCatalogsField = new MgIntegerField();
        // Restricts the entry to two characters, so a typed catalog count has at most two digits,
        // 99 being the largest.
        maxNumberOfCatalogsField.setMaxLength(2);
        maxNumberOfCatalogsField.setData(data.getGlobalSettings().getMaxNumberOfCatalogs());
        add(I18n.widgetI18n("ProductTypeSettingsForm.MaxNumberOfCatalogsField", "Max number of catalogs: "), maxNumberOfCatalogsField, true);

        // Groups the barcode checkbox and the prefix row so they appear under a single label.
        JPanel generateBarcodesPanel = new JPanel();
        JPanel barcodePrefixPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        MgLabel prefixLabel = new MgLabel(I18n.widgetI18n("ProductTypeSettingsForm.BarcodePrefix", "Barcode prefix: "));
        barcodePrefix = new MgFilteredField();
        generateBarcodes = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.GenerateBarcodeLong", "Generate barcodes"));
        // Keeps the prefix field enabled only while barcode generation is checked, so a prefix can
        // be typed only when it will be used.
        generateBarcodes.addStateChangedListener(new GuiFieldListener() {
            @Override
            public void stateChanged(GuiField guiField) {
                barcodePrefix.setEnabled(generateBarcodes.isSelected());
            }
        });
        barcodePrefixPanel.add(prefixLabel);
        barcodePrefixPanel.add(barcodePrefix);
        // Zero rows and one column means any number of rows stacked in one column, here the
        // checkbox above the prefix row.
        generateBarcodesPanel.setLayout(new GridLayout(0,1,10,0));
        generateBarcodesPanel.add(generateBarcodes);
        generateBarcodesPanel.add(barcodePrefixPanel);

        generateBarcodes.setData(data.getGlobalSettings().isGenerateBarcodes());
        barcodePrefix.setData(data.getGlobalSettings().getBarcodePrefix());
        // Sets the prefix field's starting enabled state from the stored flag; after that, the
        // listener above keeps it in step with the checkbox.
        barcodePrefix.setEnabled(data.getGlobalSettings().isGenerateBarcodes());

        add(I18n.widgetI18n("ProductTypeSettingsForm.GenerateBarcode", "Barcodes: "), generateBarcodesPanel, true);

        useProductTypeGroups = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.UseProductTypeGroupsLong", "Use product groups"));
        useProductTypeGroups.setData(data.getGlobalSettings().isUseProductTypesGroups());
        // The checkbox is placed on the form only when this call returns false, but updateData and
        // isModified still read it, so when it is hidden the loaded value is saved back unchanged.
        if(!Party.isDefaultPartyInCroatia()) {
            add(I18n.widgetI18n("ProductTypeSettingsForm.UseProductTypeGroups", "Product groups: "), useProductTypeGroups, false);
        }

        priceInputSelectField = new JSelectField();
        // Only a hardcoded current user sees the price entry choice, yet the field is still added,
        // saved and compared for every user.
        priceInputSelectField.setVisible(User.currentUser().isHardcoded());
        priceInputSelectField.setVerticalLayout(true);
        // Offers every PriceInputOption, in the enum's declaration order.
        priceInputSelectField.setOptions(Arrays.asList(PriceInputOption.values()));
        priceInputSelectField.setData(data.getGlobalSettings().getPriceInputOption());
        add(I18n.widgetI18n("ProductTypeSettingsForm.PriceInputSelectField", "Price entry options: "), priceInputSelectField, true);

        productTypeOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity ou) {
                return new ProductTypeOnOrgUnitEditor();
            }
        };
        // These six property names must stay identical, and in the same order, in updateData and
        // isModified, or the editor would save or compare different properties from the ones it
        // shows.
        productTypeOnOrgUnitEditor.setData(((SettingsBundle)data).getOrganizationUnitSettings(), "priceOnProductButtonVisible", "transferProductTypeNameToComment", "catalog", "defaultDiscount", "suggestedDiscount", "inactiveProductsVisibleInPosCatalog");
        add(I18n.widgetI18n("ProductTypeSettingsForm.ProductTypeOnOrgUnitEditor", "Organizations: "), productTypeOnOrgUnitEditor, false);

        productTypeAndCatalogOnWorkstationsEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity ou) {
                return new ProductTypeAndCatalogOnWorkstationsEditor();
            }
        };
        // The four workstation property names must match the lists used in updateData and
        // isModified.
        productTypeAndCatalogOnWorkstationsEditor.setData(((SettingsBundle)data).getWorkstations(), "showProductPriceInCatalog", "showCatalogInSmallFonts", "generateProductTypeLibrary", "useProductTypeLibrary");
        add(I18n.widgetI18n("ProductTypeSettingsForm.CatalogAndLibraryFieldLabel", "Catalog and library: "), productTypeAndCatalogOnWorkstationsEditor, false);

        keepMeasurementHistory = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.KeepMeasurementHistoryLong", "Keep measurement history"));
        keepMeasurementHistory.setData(data.getGlobalSettings().isKeepMeasurementHistory());
        add(I18n.widgetI18n("ProductTypeSettingsForm.KeepMeasurementHistory", "Measurement history: "), keepMeasurementHistory, true);
    }

    @Override
    protected void updateData() {
        GlobalSettings globalSettings = data.getGlobalSettings();

        // This comparison has to come before the setters below; once the new values are written,
        // form and settings always agree and the notice would never appear.
        if(ObjectUtils.isDifferent(productTypesCheckBox.isSelected(), globalSettings.isProductTypesVisible()) ||
           ObjectUtils.isDifferent(maxNumberOfCatalogsField.getValue(), globalSettings.getMaxNumberOfCatalogs())) {
            MgOptionPane.showMessageDialog(this,
                    I18n.i18n("ProductTypeSettingsForm.ChangesEffectiveAfterRestartMessage", "You must restart the application for changes to take effect!"));
        }

        // Rejects a prefix that is null, empty or longer than 12 characters while generation is
        // on; e.g. a 13-character prefix throws here. The throw comes before any setter runs, so a
        // rejected save leaves the settings untouched, although the restart notice may already
        // have been shown.
        if(generateBarcodes.isSelected() && (barcodePrefix.getText() == null || barcodePrefix.getText().length() < 1 || barcodePrefix.getText().length() > 12)) {
            throw new BusinessException(I18n.i18n("ProductTypeSettingsForm.WrongBarcodeLength", "Barcode prefix must be between 1 and 12 digits long"));
        }

        // With generation off, the stored prefix is kept unchanged and whatever is in the field is
        // dropped.
        if(generateBarcodes.isSelected()) {
            globalSettings.setBarcodePrefix(barcodePrefix.getText());
        }

        globalSettings.setPackageTypeOptionVisible(packageTypeOptionCheckBox.isSelected());
        globalSettings.setCodeOnProductTypeOptionVisible(showCodeOnProductTypeOptionCheckBox.isSelected());
        globalSettings.setDescriptionOnProductTypeOptionVisible(showDescriptionOnProductTypeOptionCheckBox.isSelected());
        globalSettings.setProductTypeCatalogVisibilityEnabled(productTypeCatalogVisibilityEnabledCheckBox.isSelected());
        globalSettings.setProductTypesVisible(productTypesCheckBox.isSelected());
        globalSettings.setMaxNumberOfCatalogs(maxNumberOfCatalogsField.getValue());
        globalSettings.setGenerateBarcodes(generateBarcodes.isSelected());
        globalSettings.setUseProductTypesGroups(useProductTypeGroups.isSelected());
        // The cast matches the options set in updateForm, which are all PriceInputOption values.
        globalSettings.setPriceInputOption((PriceInputOption) priceInputSelectField.getSelectedOption());
        globalSettings.setKeepMeasurementHistory(keepMeasurementHistory.isSelected());

        productTypeOnOrgUnitEditor.updateData(((SettingsBundle)data).getOrganizationUnitSettings(), "priceOnProductButtonVisible", "transferProductTypeNameToComment", "catalog", "defaultDiscount", "suggestedDiscount", "inactiveProductsVisibleInPosCatalog");
        productTypeAndCatalogOnWorkstationsEditor.updateData(((SettingsBundle)data).getWorkstations(), "showProductPriceInCatalog", "showCatalogInSmallFonts", "generateProductTypeLibrary", "useProductTypeLibrary");
        // All three groups are flagged as modified on every save, whether or not anything changed.
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
        data.setWorkstationsModified(true);
    }

    @Override
    public boolean isModified() {
        // The comparisons are joined with ||, so evaluation stops at the first difference found.
        // The prefix text is compared even while generation is off, so an edited prefix counts as
        // a change although updateData would not save it.
        return ObjectUtils.isDifferent(packageTypeOptionCheckBox.isSelected(), data.getGlobalSettings().isPackageTypeOptionVisible()) ||
               ObjectUtils.isDifferent(showCodeOnProductTypeOptionCheckBox.isSelected(), data.getGlobalSettings().isCodeOnProductTypeOptionVisible()) ||
               ObjectUtils.isDifferent(showDescriptionOnProductTypeOptionCheckBox.isSelected(), data.getGlobalSettings().isDescriptionOnProductTypeOptionVisible()) ||
               ObjectUtils.isDifferent(productTypeCatalogVisibilityEnabledCheckBox.isSelected(), data.getGlobalSettings().isProductTypeCatalogVisibilityEnabled()) ||
               ObjectUtils.isDifferent(productTypesCheckBox.isSelected(), data.getGlobalSettings().isProductTypesVisible()) ||
               ObjectUtils.isDifferent(maxNumberOfCatalogsField.getValue(), data.getGlobalSettings().getMaxNumberOfCatalogs()) ||
               ObjectUtils.isDifferent(generateBarcodes.isSelected(), data.getGlobalSettings().isGenerateBarcodes()) ||
               ObjectUtils.isDifferent(useProductTypeGroups.isSelected(), data.getGlobalSettings().isUseProductTypesGroups()) ||
               ObjectUtils.isDifferent(priceInputSelectField.getSelectedOption(), data.getGlobalSettings().getPriceInputOption()) ||
               ObjectUtils.isDifferent(barcodePrefix.getText(), data.getGlobalSettings().getBarcodePrefix()) ||
               ObjectUtils.isDifferent(keepMeasurementHistory.isSelected(), data.getGlobalSettings().isKeepMeasurementHistory()) ||
               productTypeOnOrgUnitEditor.isModified(((SettingsBundle)data).getOrganizationUnitSettings(), "priceOnProductButtonVisible", "transferProductTypeNameToComment", "catalog", "defaultDiscount", "suggestedDiscount", "inactiveProductsVisibleInPosCatalog") ||
               productTypeAndCatalogOnWorkstationsEditor.isModified(((SettingsBundle)data).getWorkstations(), "showProductPriceInCatalog", "showCatalogInSmallFonts", "generateProductTypeLibrary", "useProductTypeLibrary");
    }

}
