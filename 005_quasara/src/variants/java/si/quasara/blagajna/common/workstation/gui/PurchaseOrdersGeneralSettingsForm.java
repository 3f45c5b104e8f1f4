/*
 * Lets the user edit three purchase-order properties per organization unit through one grouped
 * editor, filled from the settings data and written back to it on save. updateForm creates the
 * editor, so it must run before updateData or isModified, which use the field it assigns.
 */
package si.quasara.blagajna.common.workstation.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PurchaseOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class PurchaseOrdersGeneralSettingsForm extends SettingsPanel {

    /**
     * Grouped editor over the organization-unit settings, each unit getting its own
     * PurchaseOnOrgUnitEditor.
     */
    private SettingsItemComponent purchaseOnOrgUnitEditor;

    public PurchaseOrdersGeneralSettingsForm() {
        super(I18n.i18n("PurchaseOrdersGeneralSettingsForm.Title", "Purchase orders"));
    }


    @Override
    protected void updateForm() {

        purchaseOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity ou) {
                return new PurchaseOnOrgUnitEditor();
            }
        };
        // The three property names here must match those in updateData and isModified, since each
        // call looks the properties up by these names.
        purchaseOnOrgUnitEditor.setData(((SettingsBundle)data).getOrganizationUnitSettings(), "useDeliveryReceiverOnPurchaseOrderLines", "usePurchaseAgentOnPurchaseOrders", "enterReceivedInvoices"); // add property to be edited in this field
        add(I18n.widgetI18n("PurchaseOrdersGeneralSettingsForm.PurchaseOnOrgUnitEditor", "Organizations: "), purchaseOnOrgUnitEditor, false);
    }

    @Override
    protected void updateData() {
        purchaseOnOrgUnitEditor.updateData(((SettingsBundle)data).getOrganizationUnitSettings(), "useDeliveryReceiverOnPurchaseOrderLines", "usePurchaseAgentOnPurchaseOrders", "enterReceivedInvoices");
        // Marks the organization-unit settings as changed on every save, even when isModified
        // would return false.
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        // Reports a change only when the editor finds one of the three listed properties different
        // from the stored settings.
        return purchaseOnOrgUnitEditor.isModified(((SettingsBundle)data).getOrganizationUnitSettings(), "useDeliveryReceiverOnPurchaseOrderLines", "usePurchaseAgentOnPurchaseOrders", "enterReceivedInvoices");
    }

}
