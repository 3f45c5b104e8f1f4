/*
 * Builds the cash-register selling settings page and hands all of its editing to two bound
 * editors, one over the workstations and one over the organization-unit settings. Each editor is
 * given a fixed array of property names. updateForm loads those properties, updateData writes them
 * back and flags both groups modified, and isModified compares them with the stored values. The
 * editor fields are created in updateForm, so the other two methods depend on it having run first.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SellingInCashRegisterOnOrgUnitsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SellingInCashRegisterOnWorkstationsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class SellingInCashRegisterSettingsForm extends SettingsPanel {
    
    public static final Logger LOG =
            Logger.getLogger(SellingInCashRegisterSettingsForm.class);
    
    private SettingsItemComponent sellingInCashRegisterOnWorkstationsEditor;
    private SettingsItemComponent sellingInCashRegisterOnOrgUnitsEditor;
    
    /**
     * Organization-unit properties handled by the org-unit editor. The same array is passed to
     * setData, updateData and isModified, so any name listed here is loaded, saved and compared
     * together.
     */
    private static final String[] ORG_UNIT_PROPERTY_NAMES = new String[]{
        "numberOfServicePointLines",
        "numberOfServicePointColumns",
        "numberOfGuestsButtonVisible",
        "salesCodeVisible",
        "useBarcode",
        "usePayerPartyRelationship",
        "representationAuthoriserSetAsPurchaser",
        "printInternalDocument",
        "showRootCategoryOnEnteringCatalogInPos",
        "useCourses",
        "productReturnAllowed",
        "defaultCatalogProduct",
        "orderHighlightMinutes",
        "DoNotAllowDispatchDocumentByDefault",
        "mealRegistrationsAutoOrderCreation",
        "mealRegistrationsExposeButtonOnPosform",
        "mealRegistrationsSeparatePrints",
        "showRegistrationsOnMealDispatchingForm",
        "salesOrderTransferWithoutConfirmation",
        "priceOnProductButtonVisible",
        "priceOnProductButtonSize",
        "foreignGuestsSelectionVisible"
    };
    
    /**
     * Per-workstation properties, passed in the same way to all three calls on the workstations
     * editor.
     */
    private static final String[] WORKSTATION_PROPERTY_NAMES = new String[] {
        "enableCatalog",
        "enableSearch",
        "useCommentOnOrderlineInSales",
        "useDescriptionOnOrderlineInSales",
        "catalogShortcutPages",
        "savingOrdersEnabled",
        "topCloseOrderButton",
        "bottomCloseOrderButton",
        "showIconsInPos",
        "actionPerformedAfterIssuingDocument",
        "useCashRegister",
        "categoryRows",
        "showUnpaidInvoicesButton",
        "showRemoveFromSalesButton",
        "screenComponentsSize",
        "adjustFontsForWideScreen",
        "showCustomerDetailsInOpenOrders",
        "swapTransferOrderAndDispatchDocument",
        "showInventoryOnSearch",
        "openNewOrderAfterUserLogin",
        "defaultServicePoint",
        "showPrepaidCardInsteadOfCreditCardButton"
    };
    
    public SellingInCashRegisterSettingsForm() {
        super(I18n.i18n("SellingInCashRegisterSettingsForm.Title", "Selling in cash register"));
    }
    
    @Override
    protected void updateForm() {
        sellingInCashRegisterOnWorkstationsEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity data) {
                // Unlike the org-unit editor below, this editor receives the entity that is passed
                // to createGuiField.
                return new SellingInCashRegisterOnWorkstationsEditor(data);
            }
        };
        // Bound to data.getWorkstations() with the workstation property names, not to the
        // organization-unit settings.
        sellingInCashRegisterOnWorkstationsEditor.setData(data.getWorkstations(), WORKSTATION_PROPERTY_NAMES);
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.SellingInCashRegisterOnWorkstationsEditor", "Workstations: "),
                sellingInCashRegisterOnWorkstationsEditor, false);
        
        sellingInCashRegisterOnOrgUnitsEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity data) {
                return new SellingInCashRegisterOnOrgUnitsEditor();
            }
        };
        sellingInCashRegisterOnOrgUnitsEditor.setData(data.getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.SellingInCashRegisterOnOrgUnitsEditor", "Organizations: "),
                sellingInCashRegisterOnOrgUnitsEditor, false);
    }
    
    @Override
    protected void updateData() {
        // Each editor writes back only the properties named in its own array.
        sellingInCashRegisterOnWorkstationsEditor.updateData(data.getWorkstations(), WORKSTATION_PROPERTY_NAMES);
        sellingInCashRegisterOnOrgUnitsEditor.updateData(data.getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
        // Both groups are flagged as modified on every call, even when neither editor changed
        // anything.
        data.setWorkstationsModified(true);
        data.setOrganizationUnitSettingsModified(true);
    }
    
    @Override
    public boolean isModified() {
        // Uses a short-circuit OR, so when the workstations editor reports a change the org-unit
        // editor is not checked.
        return sellingInCashRegisterOnWorkstationsEditor.isModified(data.getWorkstations(), WORKSTATION_PROPERTY_NAMES) ||
                sellingInCashRegisterOnOrgUnitsEditor.isModified(data.getOrganizationUnitSettings(), ORG_UNIT_PROPERTY_NAMES);
    }
}
