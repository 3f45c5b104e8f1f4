/*
 * Z-report settings page with one global switch and many options that are stored per organization
 * unit. updateForm adds a checkbox bound to the global sales intervals flag, shown only to a
 * hardcoded user. It also adds a SettingsItemComponent built on ZReportOnOrgUnitsEditor that loads
 * 21 named properties. updateData writes both parts back, marks global and organization unit
 * settings as changed, and notifies InventorySettingsForm when sales intervals were switched off.
 * isModified reports a change in either part. updateForm has to run first, because both editor
 * fields are assigned only there.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ZReportOnOrgUnitsEditor;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class ZReportSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(ZReportSettingsForm.class);

    private MgCheckBox salesIntervalsEnabledCheckBox;
    private SettingsItemComponent zReportOnOrgUnitsEditor;

    public ZReportSettingsForm() {
        super(I18n.i18n("ZReportSettingsForm.Title", "Z-report"));
    }

    @Override
    public void updateForm() {
        salesIntervalsEnabledCheckBox = new MgCheckBox(I18n.widgetI18n("ZReportOnOrgUnitEditor.SalesIntervalsEnabledCheckBox","Use Sales Intervals"));
        // The checkbox starts from the stored global value. A hidden checkbox therefore still
        // holds that value, and saving leaves the flag as it was.
        salesIntervalsEnabledCheckBox.setData(data.getGlobalSettings().isSalesIntervalsEnabled());
        salesIntervalsEnabledCheckBox.setVisible(User.currentUser().isHardcoded());
        add(I18n.widgetI18n("ZReportOnOrgUnitEditor.SalesIntervalsEnabledLabel","Use Sales Intervals"),
                salesIntervalsEnabledCheckBox, true);

        zReportOnOrgUnitsEditor = new SettingsItemComponent() {

            @Override
            protected GuiField createGuiField(Entity organizationUnit) {
                // The organization unit passed in is not used; each call returns a new
                // ZReportOnOrgUnitsEditor.
                return new ZReportOnOrgUnitsEditor();
            }

        };

        // The same 21 property names appear again in updateData and isModified. All three lists
        // must stay identical, or a property would be shown but not saved, or saved but not
        // checked for changes.
        zReportOnOrgUnitsEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(),
                "dayBoundary",
                "saleFinishDespiteOpenedOrdersAllowed",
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
        add(I18n.widgetI18n("ZReportSettingsForm.SellingInCashRegisterOnOrgUnitsEditor","Organizations: "),
                zReportOnOrgUnitsEditor, false);
    }

    @Override
    public void updateData() {
        // This is computed before the global flag is overwritten below, because afterwards the old
        // value is gone. A stored true with the box cleared gives true. A stored true with the box
        // ticked gives false, and a stored false gives false either way.
        boolean salesIntervalsHaveBeenDisabled = data.getGlobalSettings().isSalesIntervalsEnabled()
                && !salesIntervalsEnabledCheckBox.isSelected();

        data.getGlobalSettings().setSalesIntervalsEnabled(salesIntervalsEnabledCheckBox.isSelected());

        zReportOnOrgUnitsEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(),
                "dayBoundary",
                "saleFinishDespiteOpenedOrdersAllowed",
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

        // Both flags are set on every save, whether or not anything was edited.
        data.setOrganizationUnitSettingsModified(true);

        data.setGlobalSettingsModified(true);

        if (salesIntervalsHaveBeenDisabled) {
            // This runs only on a switch from enabled to disabled, not on every save while
            // intervals are off.
            InventorySettingsForm.salesIntervalsHaveBeenDisabled(this);
        }
    }

    @Override
    public boolean isModified() {
        // The || short-circuits: when the checkbox differs from the stored flag, the organization
        // unit editor is not compared at all.
        return salesIntervalsEnabledCheckBox.isModified(data.getGlobalSettings().isSalesIntervalsEnabled())
                || zReportOnOrgUnitsEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(),
                "dayBoundary",
                "saleFinishDespiteOpenedOrdersAllowed",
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
