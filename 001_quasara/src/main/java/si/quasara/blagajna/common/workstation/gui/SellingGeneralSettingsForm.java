/*
 * Builds the general selling settings page and moves values between its widgets and the settings
 * held in data. updateForm creates every widget and loads it from global settings,
 * organization-unit settings or the static flag on DocumentType. updateData later writes widget
 * state back to the same places and marks both settings groups modified, while isModified only
 * compares widgets with stored values. The widget fields stay null until updateForm has run, so
 * updateData and isModified must be called after it. Catalog, languages with currency and payment
 * currencies are edited through SettingsItemComponent instances bound by property name rather than
 * through plain checkboxes.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.CurrencySettingsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsGuiUtils;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.product.catalog.gui.CatalogComboBox;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.ObjectUtils;

public class SellingGeneralSettingsForm extends SettingsPanel {
    
    public static final Logger LOG = Logger.getLogger(SellingGeneralSettingsForm.class);
    
    private MgCheckBox useWorkstationGroupsCheckBox;
    private MgCheckBox useNonTaxableTaxRateCheckBox;
    
    /**
     * Bound to the organization-unit "catalog" property by name through SettingsItemComponent, not
     * through a typed getter and setter.
     */
    private SettingsItemComponent catalogComboBox;
    /**
     * One editor that covers the three organization-unit properties defaultLanguage, languages and
     * currency together.
     */
    private SettingsItemComponent currencyField;
    
    private MgCheckBox coursesEnabledCheckbox;
    private MgTextArea coursesTextArea;
    private MgCheckBox allowSellingProductTypes;
    private MgCheckBox showQuantitySetAtSale;
    
    private MgCheckBox limitOrderPrintingCheckBox;
    private MgCheckBox usePurchasePriceForRepresentation;
    private MgCheckBox printPointsOnlyWhenIssuedInvoice;
    /**
     * Two-option selector that holds a Boolean; the stored setting is isPosButtonsAlignedToTop.
     */
    private JSelectField posButtonAlignmentField;
    
    private MgCheckBox enableCustomProductsSortingCheckBox;
    private MgCheckBox showFloorPlanCheckBox;
    private MgCheckBox showSalesStatisticsForWorkstationButtonCheckBox;
    private MgCheckBox showOrderHistoryCheckBox;
    
    /**
     * The stored value is a Set of currencies, but the form edits it as a combo box with one
     * selection; see its createGuiField below.
     */
    private SettingsItemComponent allowedPaymentCurrenciesList;
    
    public SellingGeneralSettingsForm() {
        super(I18n.i18n("SellingGeneralSettingsForm.Title", "General"));
    }
    
    @Override
    protected void updateForm() {
        useWorkstationGroupsCheckBox = new MgCheckBox(I18n.widgetI18n("SellingGeneralSettingsForm.UseWorkstationGroupsCheckBox", "Use workstation groups"));
        SettingsGuiUtils.decorateServiceItem(useWorkstationGroupsCheckBox);
        useWorkstationGroupsCheckBox.setData(GlobalSettings.getInstance().isUseWorkstationGroups());
        add(I18n.widgetI18n("SellingGeneralSettingsForm.UseWorkstationGroupsCheckBox"), useWorkstationGroupsCheckBox, true);

        useNonTaxableTaxRateCheckBox = new MgCheckBox(I18n.widgetI18n("SellingGeneralSettingsForm.UseNonTaxableTaxRateCheckBox", "Use workstation groups"));
        SettingsGuiUtils.decorateServiceItem(useNonTaxableTaxRateCheckBox);
        useNonTaxableTaxRateCheckBox.setData(GlobalSettings.getInstance().isUseNonTaxableSellingTaxRate());
        add(I18n.widgetI18n("SellingGeneralSettingsForm.UseNonTaxableTaxRateCheckBoxLabel"), useNonTaxableTaxRateCheckBox, true);
        
        catalogComboBox = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity data) {
                return new CatalogComboBox();
            }
        };
        // The component reads the named property from the organization-unit settings. updateData
        // and isModified pass the same object and name, so all three calls must stay in step when
        // the property changes.
        catalogComboBox.setData(data.getOrganizationUnitSettings(), "catalog");
        add(I18n.widgetI18n("SellingGeneralSettingsForm.CatalogComboBox", "Catalog: "), catalogComboBox, false);
        
        allowSellingProductTypes = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.AllowSellingProductTypes", "Allow selling purchase products (valid only until restart)"));
        // This flag is a static on DocumentType, not part of GlobalSettings, so it is read here
        // and written back there directly.
        allowSellingProductTypes.setSelected(DocumentType.isSellingProductTypesEnabled());
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.AllowSellingProductTypesLabel", "Selling"), allowSellingProductTypes, false);
        
        showQuantitySetAtSale = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.ShowQuantitySetAtSale", "Sell products with selling quantity different than 1 (ie. fish)"));
        showQuantitySetAtSale.setSelected(data.getGlobalSettings().isQuantitySetAtSale());
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.ShowQuantitySetAtSaleLabel", "Selling"), showQuantitySetAtSale, false);

        limitOrderPrintingCheckBox = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.LimitOrderPrinting", "Limit order printing to 1"));
        limitOrderPrintingCheckBox.setSelected(data.getGlobalSettings().isLimitOrderPrinting());
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.OrderPrintingLabel", "Order printing"), limitOrderPrintingCheckBox, false);

        usePurchasePriceForRepresentation = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePurchasePriceForRepresentation", "Use purchase price for representation"));
        usePurchasePriceForRepresentation.setSelected(data.getGlobalSettings().isUsePurchasePriceForRepresentation());
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePurchasePriceForRepresentationLabel", "Representation"), usePurchasePriceForRepresentation, false);
        
        printPointsOnlyWhenIssuedInvoice = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePrintPointsOnlyWhenIssuedInvoice", "Listek s točkami po 1 € se izpisuje samo ob izdaji računa"));
        // The checkbox is created and loaded even though it is only shown when the points module
        // is enabled. updateData and isModified still read it, so when it is hidden it writes back
        // the value it was loaded with.
        printPointsOnlyWhenIssuedInvoice.setSelected(data.getGlobalSettings().isPrintPointsOnlyWhenIssuedInvoice());
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN)) {
            add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePrintPointsOnlyWhenIssuedInvoiceLabel", "Listek s točkami"), printPointsOnlyWhenIssuedInvoice, true);
        }
        
        posButtonAlignmentField = new JSelectField();
        // Only the two Boolean values are offered, so updateData can cast getSelectedOption to
        // Boolean.
        posButtonAlignmentField.setOptions(Arrays.asList(new Boolean[] {true, false}));
        posButtonAlignmentField.setSelectedOption(data.getGlobalSettings().isPosButtonsAlignedToTop());
        posButtonAlignmentField.setRenderer(new TextRenderer() {
            @Override
            public String render(Object option) {
                // The option is always one of the two Booleans set above: true renders as the
                // first label and false as the second.
                boolean alignedToTop = (Boolean)option;
                return alignedToTop ? "Navzgor" : "Navzdol";
            }
        });
        add(I18n.i18n("SellingInCashRegisterSettingsForm.AlignPosButtons", "Alignment of POS buttons"), posButtonAlignmentField, true);
        
        showOrderHistoryCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ShowOrderHistoryCheckBox", "Show order history button"));
        showOrderHistoryCheckBox.setData(data.getGlobalSettings().isShowOrderHistoryButton());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ShowOrderHistoryLabel", "Order history: "),showOrderHistoryCheckBox, false);

        enableCustomProductsSortingCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.EnableCustomProductSortingLong", "Enable custom catalog products sorting"));
        enableCustomProductsSortingCheckBox.setData(data.getGlobalSettings().isCustomCatalogProductsSortingEnabled());
        add(I18n.widgetI18n("ProductTypeSettingsForm.EnableCustomProductSorting", "Products sorting: "),enableCustomProductsSortingCheckBox, false);

        showFloorPlanCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ShowFloorPlanCheckBox", "Enable floor plan option"));
        showFloorPlanCheckBox.setData(data.getGlobalSettings().isShowFloorPlan());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ShowFloorPlanLabel", "Floor plan: "),showFloorPlanCheckBox, false);
        
        showSalesStatisticsForWorkstationButtonCheckBox = new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ShowSalesStatisticsForWorkstationCheckBox", "Show Sales statistics for workstation button"));
        showSalesStatisticsForWorkstationButtonCheckBox.setData(data.getGlobalSettings().isShowSalesStatisticsForWorkstationButton());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ShowSalesStatisticsForWorkstationLabel", "Sales statistics fro workstation: "),showSalesStatisticsForWorkstationButtonCheckBox, false);
        
        coursesEnabledCheckbox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.CoursesEnabledCheckbox", "Courses are enabled"));
        coursesEnabledCheckbox.setData(data.getGlobalSettings().isCoursesEnabled());
        add(I18n.widgetI18n("ApplicationSettingsForm.CoursesEnabledLabel", "Courses: "), coursesEnabledCheckbox, true);

        coursesTextArea = new MgTextArea("", 7, 25);
        // When courses are off and nothing is stored, the area is filled with a sample list of one
        // course per line. updateData saves whatever text the area holds, so this sample is stored
        // if updateData runs without the user editing it.
        if (!data.getGlobalSettings().isCoursesEnabled() &&
                (data.getGlobalSettings().getCoursesAsString() == null ||
                data.getGlobalSettings().getCoursesAsString().isEmpty())) {
            coursesTextArea.setText(I18n.i18n("ApplicationSettingsForm.CoursesExample", "Immediately\nAppetizer\nMain Course\nDessert"));
        } else {
            coursesTextArea.setText(data.getGlobalSettings().getCoursesAsString());
        }
        // The initial enabled state has to match the checkbox here because the listener below
        // reacts only to later changes.
        coursesTextArea.setEnabled(coursesEnabledCheckbox.isSelected());
        add(I18n.widgetI18n("ApplicationSettingsForm.CoursesLabel", "Courses: "), new JScrollPane(coursesTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), true);

        coursesEnabledCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The text can be edited only while courses are enabled, but updateData saves it
                // either way.
                coursesTextArea.setEnabled(coursesEnabledCheckbox.isSelected());
            }
        });
        
        currencyField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity data) {
                return new CurrencySettingsEditor();
            }
        };
        // The three property names given here must match those passed to updateData and isModified
        // for this editor.
        currencyField.setData(data.getOrganizationUnitSettings(), "defaultLanguage", "languages", "currency");
        add(I18n.widgetI18n("SellingGeneralSettingsForm.LanguagesAndCurrenciesField", "Languages and currencies: "), currencyField, true);
        
        allowedPaymentCurrenciesList = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity data) {
                // The set of payment currencies is edited as a single selected currency
                MgComboBox field = new MgComboBox() {
                    @Override
                    public void setData(Object data) {
                        // UNDEFINED is treated like an empty set. From a non-empty set only the
                        // first element its iterator yields is shown. For example, a stored set of
                        // two currencies shows one of them, and once it is saved through getData
                        // it becomes a one-element set.
                        Set<Currency> currencies = data == GuiField.UNDEFINED ? Collections.emptySet() : (Set<Currency>)data;
                        // A null or empty set leaves the combo box with no selection, which
                        // getData turns back into an empty set.
                        super.setData(currencies != null && !currencies.isEmpty() ? currencies.iterator().next() : null);
                    }
                    @Override
                    public Object getData() {
                        // This returns a one-element set holding the selected currency, or an
                        // empty set when nothing is selected.
                        Object selected = getSelectedItem();
                        return selected == null ? new HashSet<Object>() : new HashSet<Object>(Collections.singleton(selected));
                    }
                };
                field.setRenderer(new MgListCellRenderer());
                // Offers each currency from Currency.getCurrenciesList, drawn with the shared list
                // cell renderer.
                field.addItems(Currency.getCurrenciesList());
                return field;
            }
        };
        allowedPaymentCurrenciesList.setData(data.getOrganizationUnitSettings(), "paymentCurrencies");
        add(I18n.widgetI18n("PaymentsSettingsForm.AllowedPaymentCurrenciesList", "In the following currencies payment is allowed:: "), allowedPaymentCurrenciesList, true);
    }
    
    @Override
    protected void updateData() {
        // All GlobalSettings writes below go to this one object taken from data.
        GlobalSettings globalSettings = data.getGlobalSettings();
        
        globalSettings.setUseWorkstationGroups(useWorkstationGroupsCheckBox.isSelected());
        globalSettings.setUseNonTaxableSellingTaxRate(useNonTaxableTaxRateCheckBox.isSelected());
        
        globalSettings.setCoursesEnabled(coursesEnabledCheckbox.isSelected());
        globalSettings.setCoursesAsString(coursesTextArea.getText());
        // Applied at once to the static DocumentType flag instead of being kept with the other
        // settings in data.
        DocumentType.setAllowSellingProductTypes(allowSellingProductTypes.isSelected());
        globalSettings.setQuantitySetAtSale(showQuantitySetAtSale.isSelected());
        globalSettings.setLimitOrderPrinting(limitOrderPrintingCheckBox.isSelected());
        globalSettings.setUsePurchasePriceForRepresentation(usePurchasePriceForRepresentation.isSelected());
        globalSettings.setPrintPointsOnlyWhenIssuedInvoice(printPointsOnlyWhenIssuedInvoice.isSelected());
        // The cast holds because only Boolean options were offered in updateForm.
        globalSettings.setPosButtonsAlignedToTop((Boolean)posButtonAlignmentField.getSelectedOption());
        globalSettings.setCustomCatalogProductsSortingEnabled(enableCustomProductsSortingCheckBox.isSelected());
        globalSettings.setShowFloorPlan(showFloorPlanCheckBox.isSelected());
        globalSettings.setShowSalesStatisticsForWorkstationButton(showSalesStatisticsForWorkstationButtonCheckBox.isSelected());
        globalSettings.setShowOrderHistoryButton(showOrderHistoryCheckBox.isSelected());
        
        // Each bound component copies its GUI value into the named organization-unit properties,
        // using the same names it was given in updateForm.
        catalogComboBox.updateData(data.getOrganizationUnitSettings(), "catalog");
        currencyField.updateData(data.getOrganizationUnitSettings(), "defaultLanguage", "languages", "currency");
        allowedPaymentCurrenciesList.updateData(data.getOrganizationUnitSettings(), "paymentCurrencies");
        // Both groups are flagged as modified on every call, whether or not any value actually
        // changed.
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
    }
    
    @Override
    public boolean isModified() {
        GlobalSettings globalSettings = data.getGlobalSettings();
        // The check uses a short-circuit OR, so the first setting that differs ends it. It
        // compares every edited widget, and the POS alignment and the product-type flag use
        // ObjectUtils.isDifferent instead of a widget isModified call.
        return useWorkstationGroupsCheckBox.isModified(globalSettings.isUseWorkstationGroups()) ||
                useNonTaxableTaxRateCheckBox.isModified(globalSettings.isUseNonTaxableSellingTaxRate()) ||
                currencyField.isModified(data.getOrganizationUnitSettings(), "defaultLanguage", "languages", "currency") ||
                catalogComboBox.isModified(data.getOrganizationUnitSettings(), "catalog") ||
                coursesEnabledCheckbox.isModified(globalSettings.isCoursesEnabled())||
                coursesTextArea.isModified(globalSettings.getCoursesAsString()) ||
                showQuantitySetAtSale.isModified(globalSettings.isQuantitySetAtSale()) ||
                limitOrderPrintingCheckBox.isModified(globalSettings.isLimitOrderPrinting()) ||
                usePurchasePriceForRepresentation.isModified(globalSettings.isUsePurchasePriceForRepresentation()) ||
                printPointsOnlyWhenIssuedInvoice.isModified(globalSettings.isPrintPointsOnlyWhenIssuedInvoice()) ||
                ObjectUtils.isDifferent(posButtonAlignmentField.getSelectedOption(), globalSettings.isPosButtonsAlignedToTop()) ||
                enableCustomProductsSortingCheckBox.isModified(globalSettings.isCustomCatalogProductsSortingEnabled()) ||
                showFloorPlanCheckBox.isModified(globalSettings.isShowFloorPlan()) ||
                showSalesStatisticsForWorkstationButtonCheckBox.isModified(globalSettings.isShowSalesStatisticsForWorkstationButton()) ||
                showOrderHistoryCheckBox.isModified(globalSettings.isShowOrderHistoryButton()) ||
                ObjectUtils.isDifferent(allowSellingProductTypes.isSelected(), DocumentType.isSellingProductTypesEnabled()) ||
                allowedPaymentCurrenciesList.isModified(data.getOrganizationUnitSettings(), "paymentCurrencies");
    }
}
