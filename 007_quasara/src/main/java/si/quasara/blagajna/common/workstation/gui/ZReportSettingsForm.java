/*
 * Settings panel for Z-report options: a global sales-intervals toggle plus per-organization-unit
 * report flags edited through a SettingsItemComponent. updateForm builds both widgets from the
 * shared data object and must run before updateData or isModified, which use the fields it
 * creates. setData, updateData and isModified are each given the same list of property names; the
 * lists must stay identical so that loading, saving and change detection cover the same
 * properties. updateData writes the values back, marks both setting groups modified, and hands off
 * to InventorySettingsForm when sales intervals go from on to off.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ZReportOnOrgUnitsEditor;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class ZReportSettingsForm extends SettingsPanel {
    
    public static final Logger LOG = Logger.getLogger(ZReportSettingsForm.class);

    /**
     * Null until updateForm runs; both widget fields are replaced on each updateForm call.
     */
    private MgCheckBox salesIntervalsEnabledCheckBox;
    private SettingsItemComponent zReportOnOrgUnitsEditor;
    
    public ZReportSettingsForm() {
        // The localized panel title falls back to "Z-report" when no translation is found.
        super(I18n.i18n("ZReportSettingsForm.Title", "Z-report"));
    }
    
    @Override
    public void updateForm() {
        salesIntervalsEnabledCheckBox = new MgCheckBox(I18n.widgetI18n(
                "ZReportOnOrgUnitEditor.SalesIntervalsEnabledCheckBox",
                "Use Sales Intervals"));
        // The checkbox starts from the stored global flag, so isModified compares against the
        // value it was loaded with.
        salesIntervalsEnabledCheckBox.setData(
                data.getGlobalSettings().isSalesIntervalsEnabled());
        // For users without isHardcoded the box is hidden but keeps its loaded value, so
        // updateData writes that value back.
        salesIntervalsEnabledCheckBox.setVisible(User.currentUser().isHardcoded());
        add(I18n.widgetI18n("ZReportOnOrgUnitEditor.SalesIntervalsEnabledLabel",
                "Use Sales Intervals"), salesIntervalsEnabledCheckBox, true);

        // The anonymous subclass makes createGuiField return a new ZReportOnOrgUnitsEditor for
        // each entity it is called with.
        zReportOnOrgUnitsEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity e) {
                return new ZReportOnOrgUnitsEditor();
            }
        };
        // These names select the organization-unit settings properties the editor shows; adding
        // one here also requires adding it to the calls in updateData and isModified.
        zReportOnOrgUnitsEditor.setData(
            data.getOrganizationUnitSettings(),
            "dayBoundary",
            "saleFinishDespiteOpenedOrdersAllowed",
            "requestConfirmationToHandleTooOldSalesInterval",
            "printZReportAtEndOfSale",
            "printSalesIntervalOnZReport",
            "showRevenueOnZReport",
            "printCancelledOrdersOnZReport",
            "printCancelledInvoicesOnZReport",
            "printCancelledInvoicesDetailsOnZReport",
            "printInternalOrdersOnZReport",
            "printDispatchDocumentsOnZReport",
            "printUsersDataOnZReport",
            "printReceiptDiscountsWithUserData",
            "printTaxesByPaymentMethodsOnZReport",
            "printProductTypeGroupsReportOnZReport",
            "printRepresentationOnZReport",
            "printWriteOffOnZReport",
            "printInvoiceNumbersOnZReport",
            "startingNumberForSalesIntervalNumbering",
            "printProductTypesOnTheEndOfZReport",
            "hideCashPaymentOnZReport",
            "specifyDetailsForVatLiableOrNotLiableOnZReport");
        add(I18n.widgetI18n("ZReportSettingsForm.SellingInCashRegisterOnOrgUnitsEditor",
                "Organizations: "), zReportOnOrgUnitsEditor, false);

    }
    
    @Override
    public void updateData() {
        // This must be computed before the setter below, which overwrites the stored flag.
        // Example: stored true and box unchecked gives true; stored false gives false whatever the
        // box shows.
        boolean salesIntervalsHaveBeenDisabled =
                data.getGlobalSettings().isSalesIntervalsEnabled()
                && !salesIntervalsEnabledCheckBox.isSelected();
        
        data.getGlobalSettings().setSalesIntervalsEnabled(
            salesIntervalsEnabledCheckBox.isSelected());
        // Copies the editor values into the same properties that setData loaded, in the same
        // order.
        zReportOnOrgUnitsEditor.updateData(
            data.getOrganizationUnitSettings(),
            "dayBoundary",
            "saleFinishDespiteOpenedOrdersAllowed",
            "requestConfirmationToHandleTooOldSalesInterval",
            "printZReportAtEndOfSale",
            "printSalesIntervalOnZReport",
            "showRevenueOnZReport",
            "printCancelledOrdersOnZReport",
            "printCancelledInvoicesOnZReport",
            "printCancelledInvoicesDetailsOnZReport",
            "printInternalOrdersOnZReport",
            "printDispatchDocumentsOnZReport",
            "printUsersDataOnZReport",
            "printReceiptDiscountsWithUserData",
            "printTaxesByPaymentMethodsOnZReport",
            "printProductTypeGroupsReportOnZReport",
            "printRepresentationOnZReport",
            "printWriteOffOnZReport",
            "printInvoiceNumbersOnZReport",
            "startingNumberForSalesIntervalNumbering",
            "printProductTypesOnTheEndOfZReport",
            "hideCashPaymentOnZReport",
            "specifyDetailsForVatLiableOrNotLiableOnZReport");
        // Both groups are flagged modified on every save, even when isModified would have returned
        // false.
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
        if (salesIntervalsHaveBeenDisabled) {
            // Runs only on an on-to-off change, after the new value has been written to the global
            // settings; this panel is passed in.
            InventorySettingsForm.salesIntervalsHaveBeenDisabled(this);
        }
    }

    @Override
    public boolean isModified() {
        // Because of the short-circuit, the organization-unit editor is only checked when the
        // checkbox shows no change.
        return
            salesIntervalsEnabledCheckBox.isModified(
                data.getGlobalSettings().isSalesIntervalsEnabled()) ||
            zReportOnOrgUnitsEditor.isModified(
                data.getOrganizationUnitSettings(),
                "dayBoundary",
                "saleFinishDespiteOpenedOrdersAllowed",
                "requestConfirmationToHandleTooOldSalesInterval",
                "printZReportAtEndOfSale",
                "printSalesIntervalOnZReport",
                "showRevenueOnZReport",
                "printCancelledOrdersOnZReport",
                "printCancelledInvoicesOnZReport",
                "printCancelledInvoicesDetailsOnZReport",
                "printInternalOrdersOnZReport",
                "printDispatchDocumentsOnZReport",
                "printUsersDataOnZReport",
                "printReceiptDiscountsWithUserData",
                "printTaxesByPaymentMethodsOnZReport",
                "printProductTypeGroupsReportOnZReport",
                "printRepresentationOnZReport",
                "printWriteOffOnZReport",
                "printInvoiceNumbersOnZReport",
                "startingNumberForSalesIntervalNumbering",
                "printProductTypesOnTheEndOfZReport",
                "hideCashPaymentOnZReport",
                "specifyDetailsForVatLiableOrNotLiableOnZReport");
    }
}
