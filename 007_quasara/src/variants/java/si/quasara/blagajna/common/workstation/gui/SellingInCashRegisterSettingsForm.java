/*
 * Builds the cash-register selling settings page. updateForm creates the widgets, fills them from
 * the global settings held in data, attaches two per-record editors for workstations and
 * organization units, and lays everything out with add. updateData copies the widget states back,
 * and isModified compares them with the stored values. Most options are booleans on
 * GlobalSettings, and one lives as static state on DocumentType. updateForm must run before
 * updateData or isModified, because those two use fields that only updateForm assigns.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SellingInCashRegisterOnOrgUnitsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SellingInCashRegisterOnWorkstationsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.util.ObjectUtils;

public class SellingInCashRegisterSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(SellingInCashRegisterSettingsForm.class);

    /**
     * Each updateForm call creates these widgets anew, and updateData and isModified then read
     * them. They stay null until updateForm has run at least once.
     */
    private MgCheckBox coursesEnabledCheckbox;
    private MgTextArea coursesTextArea;
    private MgCheckBox allowSellingProductTypes;
    private MgCheckBox showQuantitySetAtSale;
    private MgCheckBox highlightOccupiedServicePointsCheckBox;
    private MgCheckBox limitOrderPrintingCheckBox;
    private MgCheckBox usePurchasePriceForRepresentation;
    private MgCheckBox printPointsOnlyWhenIssuedInvoice;
    private JSelectField posButtonAlignmentField;
    private MgCheckBox enableCustomProductsSortingCheckBox;
    private MgCheckBox showFloorPlanCheckBox;
    private MgCheckBox showOrderHistoryCheckBox;
    private SettingsItemComponent sellingInCashRegisterOnWorkstationsEditor;
    private SettingsItemComponent sellingInCashRegisterOnOrgUnitsEditor;

    /**
     * Property names passed to the organization-unit editor. The same array goes to setData,
     * updateData and isModified, so a name added here is loaded, saved and compared together. The
     * entries are plain strings, so the compiler does not catch a misspelled name.
     */
    private static final String[] ORG_UNIT_PROPERTY_NAMES = {
            "numberOfServicePointLines", "numberOfServicePointColumns", "numberOfGuestsButtonVisible", "salesCodeVisible", "useBarcode",
            "usePayerPartyRelationship", "representationAuthoriserSetAsPurchaser", "printInternalDocument",
            "showRootCategoryOnEnteringCatalogInPos", "useCourses", "productReturnAllowed", "defaultCatalogProduct", "orderHighlightMinutes",
            "DoNotAllowDispatchDocumentByDefault", "mealRegistrationsAutoOrderCreation", "mealRegistrationsExposeButtonOnPosform",
            "mealRegistrationsSeparatePrints", "showRegistrationsOnMealDispatchingForm", "salesOrderTransferWithoutConfirmation",
            "priceOnProductButtonVisible", "priceOnProductButtonSize", "foreignGuestsSelectionVisible"
    };

    /**
     * Plays the same role as ORG_UNIT_PROPERTY_NAMES, but for the workstation editor, which
     * receives the workstation records from the settings bundle.
     */
    private static final String[] WORKSTATION_PROPERTY_NAMES = {
            "enableCatalog", "enableSearch", "useCommentOnOrderlineInSales", "useDescriptionOnOrderlineInSales", "catalogShortcutPages",
            "savingOrdersEnabled", "topCloseOrderButton", "bottomCloseOrderButton", "showIconsInPos", "actionPerformedAfterIssuingDocument",
            "useCashRegister", "recurringChargesEnabled", "categoryRows", "showUnpaidInvoicesButton", "showRemoveFromSalesButton",
            "screenComponentsSize", "adjustFontsForWideScreen", "showCustomerDetailsInOpenOrders", "swapTransferOrderAndDispatchDocument",
            "showInventoryOnSearch", "openNewOrderAfterUserLogin", "defaultServicePoint"};

    public SellingInCashRegisterSettingsForm() {
        super(I18n.i18n("SellingInCashRegisterSettingsForm.Title", "Selling in cash register"));
    }

    // ------------------------------------------------------------------------
    // Implemented methods
    // ------------------------------------------------------------------------

    @Override
    protected void updateForm() {
        // The courses checkbox starts from the stored GlobalSettings flag and controls whether the
        // courses text area can be edited.
        coursesEnabledCheckbox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.CoursesEnabledCheckbox", "Courses are enabled"));
        coursesEnabledCheckbox.setData(data.getGlobalSettings().isCoursesEnabled());
        add(I18n.widgetI18n("ApplicationSettingsForm.CoursesEnabledLabel", "Courses: "), coursesEnabledCheckbox, true);
        coursesTextArea = new MgTextArea("", 10, 25);
        // Because && binds tighter than ||, the stored text is shown when courses are enabled, or
        // when the stored string is non-null and non-empty. Example: with courses disabled and
        // stored text null, the localized example list appears instead. updateData later saves
        // whatever the area holds, so that example text is what gets saved.
        if (data.getGlobalSettings().isCoursesEnabled() || (data.getGlobalSettings().getCoursesAsString() != null) && !data.getGlobalSettings().getCoursesAsString().isEmpty()) {
            coursesTextArea.setText(data.getGlobalSettings().getCoursesAsString());
        } else {
            coursesTextArea.setText(I18n.i18n("ApplicationSettingsForm.CoursesExample", "Immediately\nAppetizer\nMain Course\nDessert"));
        }
        // The initial enabled state matches the checkbox, and the listener added below keeps it in
        // step on every later toggle.
        coursesTextArea.setEnabled(coursesEnabledCheckbox.isSelected());
        // Both scroll-bar policies are NEVER, so the 10-row by 25-column area is shown without
        // scroll bars.
        add(I18n.widgetI18n("ApplicationSettingsForm.CoursesLabel", "Courses: "),
                new JScrollPane(coursesTextArea, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), true);
        coursesEnabledCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                coursesTextArea.setEnabled(coursesEnabledCheckbox.isSelected());
            }
        });
        // This value is read from and written to static state on DocumentType rather than
        // GlobalSettings. That is why updateData writes it through DocumentType.
        allowSellingProductTypes =
                new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.AllowSellingProductTypes", "Allow selling purchase products (valid only until restart)"));
        allowSellingProductTypes.setSelected(DocumentType.isSellingProductTypesEnabled());
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.AllowSellingProductTypesLabel", "Selling"),
                allowSellingProductTypes, false);
        showQuantitySetAtSale = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.ShowQuantitySetAtSale", "Sell products with selling quantity different than 1 (ie. fish)"));
        showQuantitySetAtSale.setSelected(data.getGlobalSettings().isQuantitySetAtSale());
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.ShowQuantitySetAtSaleLabel", "Selling"), showQuantitySetAtSale, false);

        highlightOccupiedServicePointsCheckBox =
                new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.HighlightOccupiedServicePoints", "Highlight occupied service points"));
        highlightOccupiedServicePointsCheckBox.setSelected(data.getGlobalSettings().isHighlightOccupiedServicePoints());
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.HighlightOccupiedServicePointsLabel", "Occupied service points"), highlightOccupiedServicePointsCheckBox,
                false);
        limitOrderPrintingCheckBox =
            new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.LimitOrderPrinting", "Limit order printing to 1"));
        limitOrderPrintingCheckBox.setSelected(data.getGlobalSettings().isLimitOrderPrinting());
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.OrderPrintingLabel", "Order printing"), limitOrderPrintingCheckBox,
            false);
        usePurchasePriceForRepresentation =
            new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePurchasePriceForRepresentation", "Use purchase price for representation"));
        usePurchasePriceForRepresentation.setSelected(data.getGlobalSettings().isUsePurchasePriceForRepresentation());
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePurchasePriceForRepresentationLabel", "Representation"), usePurchasePriceForRepresentation,
                false);
        printPointsOnlyWhenIssuedInvoice =
                new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePrintPointsOnlyWhenIssuedInvoice", "Listek s točkami po 1 € se izpisuje samo ob izdaji računa"));
        printPointsOnlyWhenIssuedInvoice.setSelected(data.getGlobalSettings().isPrintPointsOnlyWhenIssuedInvoice());
        // The checkbox is created and loaded whatever the module state, but it is only added to
        // the page when POINTS_PLUGIN is enabled. updateData still writes its value back, and when
        // the checkbox is hidden that value is just the one loaded above.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN)) {
            add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.UsePrintPointsOnlyWhenIssuedInvoiceLabel", "Listek s točkami"),
                    printPointsOnlyWhenIssuedInvoice, true);
        }

        // A two-option selector over TRUE and FALSE, initialised from isPosButtonsAlignedToTop.
        // The renderer below turns TRUE (aligned to top) and FALSE into two fixed labels.
        posButtonAlignmentField = new JSelectField();
        List<Boolean> options =
                Arrays.asList(Boolean.TRUE, Boolean.FALSE);
        posButtonAlignmentField.setOptions(options);
        posButtonAlignmentField.setSelectedOption(data.getGlobalSettings().isPosButtonsAlignedToTop());
        posButtonAlignmentField.setRenderer(new TextRenderer() {
            @Override
            public String render(Object obj) {
                // The cast holds because the options set just above contain only Boolean values.
                boolean alignedToTop = (Boolean)obj;
                return alignedToTop ? "Navzgor" : "Navzdol";
            }
        });
        add(I18n.i18n("SellingInCashRegisterSettingsForm.AlignPosButtons", "Alignment of POS buttons"), posButtonAlignmentField, true);
        showOrderHistoryCheckBox =
                new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ShowOrderHistoryCheckBox", "Show order history button"));
        showOrderHistoryCheckBox.setData(data.getGlobalSettings().isShowOrderHistoryButton());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ShowOrderHistoryLabel", "Order history: "), showOrderHistoryCheckBox, false);
        enableCustomProductsSortingCheckBox =
                new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.EnableCustomProductSortingLong",
                        "Enable custom catalog products sorting"));
        enableCustomProductsSortingCheckBox.setData(data.getGlobalSettings().isCustomCatalogProductsSortingEnabled());
        add(I18n.widgetI18n("ProductTypeSettingsForm.EnableCustomProductSorting", "Products sorting: "),
                enableCustomProductsSortingCheckBox, false);
        showFloorPlanCheckBox =
                new MgCheckBox(I18n.widgetI18n("ProductTypeSettingsForm.ShowFloorPlanCheckBox", "Enable floor plan option"));
        showFloorPlanCheckBox.setData(data.getGlobalSettings().isShowFloorPlan());
        add(I18n.widgetI18n("ProductTypeSettingsForm.ShowFloorPlanLabel", "Floor plan: "), showFloorPlanCheckBox, false);
        // Anonymous factory: each workstation entity handed to createGuiField gets its own
        // SellingInCashRegisterOnWorkstationsEditor built for that entity.
        sellingInCashRegisterOnWorkstationsEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new SellingInCashRegisterOnWorkstationsEditor(entity);
            }
        };
        // The cast requires data to be a SettingsBundle; otherwise a ClassCastException is thrown
        // here, and the same applies in updateData and isModified.
        sellingInCashRegisterOnWorkstationsEditor.setData(((SettingsBundle) data).getWorkstations(), WORKSTATION_PROPERTY_NAMES);
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.SellingInCashRegisterOnWorkstationsEditor", "Workstations: "), sellingInCashRegisterOnWorkstationsEditor, false);

        // This factory ignores the entity and gives every org-unit editor the courses checkbox.
        // That is why the checkbox is built earlier in this method, before the factory can run.
        sellingInCashRegisterOnOrgUnitsEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new SellingInCashRegisterOnOrgUnitsEditor(coursesEnabledCheckbox);
            }
        };
        sellingInCashRegisterOnOrgUnitsEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.SellingInCashRegisterOnOrgUnitsEditor", "Organizations: "), sellingInCashRegisterOnOrgUnitsEditor, false);
    }

    @Override
    protected void updateData() {
        // Copies every widget back onto the GlobalSettings instance in data, then lets both
        // editors write their records.
        GlobalSettings globalSettings = data.getGlobalSettings();
        globalSettings.setCoursesEnabled(coursesEnabledCheckbox.isSelected());
        // The text is saved whether or not courses are enabled.
        globalSettings.setCoursesAsString(coursesTextArea.getText());
        DocumentType.setAllowSellingProductTypes(allowSellingProductTypes.isSelected());
        globalSettings.setQuantitySetAtSale(showQuantitySetAtSale.isSelected());
        globalSettings.setHighlightOccupiedServicePoints(highlightOccupiedServicePointsCheckBox.isSelected());
        globalSettings.setLimitOrderPrinting(limitOrderPrintingCheckBox.isSelected());
        globalSettings.setUsePurchasePriceForRepresentation(usePurchasePriceForRepresentation.isSelected());
        globalSettings.setPrintPointsOnlyWhenIssuedInvoice(printPointsOnlyWhenIssuedInvoice.isSelected());
        // The cast unboxes the selected option; the selector offers only TRUE and FALSE.
        data.getGlobalSettings().setPosButtonsAlignedToTop((Boolean)posButtonAlignmentField.getSelectedOption());
        globalSettings.setCustomCatalogProductsSortingEnabled(enableCustomProductsSortingCheckBox.isSelected());
        globalSettings.setShowFloorPlan(showFloorPlanCheckBox.isSelected());
        globalSettings.setShowOrderHistoryButton(showOrderHistoryCheckBox.isSelected());
        // Uses the same arrays as updateForm, so each editor writes back exactly the properties it
        // loaded.
        sellingInCashRegisterOnWorkstationsEditor.updateData(((SettingsBundle) data).getWorkstations(), WORKSTATION_PROPERTY_NAMES);
        sellingInCashRegisterOnOrgUnitsEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
        // All three modified flags are raised on every call, whether or not any value actually
        // differs from what was loaded.
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
        data.setWorkstationsModified(true);
    }

    @Override
    public boolean isModified() {
        // Returns true as soon as any widget differs from its stored value. The courses text is
        // compared only while the checkbox is ticked. So with courses disabled and the example
        // text showing, the text alone does not count as a change. The two editors are compared
        // over the same property arrays used to load them.
        return ObjectUtils.isDifferent(coursesEnabledCheckbox.isSelected(), data.getGlobalSettings().isCoursesEnabled()) ||
            (coursesEnabledCheckbox.isSelected() && coursesTextArea.isModified(data.getGlobalSettings().getCoursesAsString())) ||
            showQuantitySetAtSale.isModified(data.getGlobalSettings().isQuantitySetAtSale()) ||
            highlightOccupiedServicePointsCheckBox.isModified(data.getGlobalSettings().isHighlightOccupiedServicePoints()) ||
            limitOrderPrintingCheckBox.isModified(data.getGlobalSettings().isLimitOrderPrinting()) ||
            usePurchasePriceForRepresentation.isModified(data.getGlobalSettings().isUsePurchasePriceForRepresentation()) ||
            printPointsOnlyWhenIssuedInvoice.isModified(data.getGlobalSettings().isPrintPointsOnlyWhenIssuedInvoice()) ||
                ObjectUtils.isDifferent(posButtonAlignmentField.getSelectedOption(), data.getGlobalSettings().isPosButtonsAlignedToTop()) ||
                ObjectUtils.isDifferent(enableCustomProductsSortingCheckBox.isSelected(), data.getGlobalSettings().isCustomCatalogProductsSortingEnabled()) ||
                showFloorPlanCheckBox.isModified(data.getGlobalSettings().isShowFloorPlan()) ||
                sellingInCashRegisterOnWorkstationsEditor.isModified(((SettingsBundle) data).getWorkstations(), WORKSTATION_PROPERTY_NAMES) ||
                showOrderHistoryCheckBox.isModified(data.getGlobalSettings().isShowOrderHistoryButton()) ||
                sellingInCashRegisterOnOrgUnitsEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
    }
}
