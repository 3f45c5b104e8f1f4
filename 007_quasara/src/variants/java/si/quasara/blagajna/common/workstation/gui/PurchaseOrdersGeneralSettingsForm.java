/*
 * Settings page for purchase orders. It edits a default goods reception time and a
 * show-VAT-deductible flag kept in global settings, plus three flags per organization unit edited
 * through a SettingsItemComponent. updateForm creates and fills the widgets, updateData writes
 * them back, and isModified compares them with the stored values, so updateForm must run before
 * the other two.
 */
package si.quasara.blagajna.common.workstation.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PurchaseOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.util.ObjectUtils;

public class PurchaseOrdersGeneralSettingsForm extends SettingsPanel {

    private SettingsItemComponent purchaseOnOrgUnitEditor;
    private JTimeChooser defaultReceptionTime;
    private MgCheckBox vatDeductibleCheckBox;

    public PurchaseOrdersGeneralSettingsForm() {
        super(I18n.i18n("PurchaseOrdersGeneralSettingsForm.Title", "Purchase orders"));
    }

    @Override
    protected void updateForm() {
        defaultReceptionTime = new JTimeChooser();
        defaultReceptionTime.setTime(data.getGlobalSettings().getDefaultGoodsReceptionTime());
        add(I18n.widgetI18n("ApplicationSettingsForm.DefaultGoodsReceptionTime", "Default goods reception time: "), defaultReceptionTime, true);

        vatDeductibleCheckBox = new MgCheckBox(I18n.widgetI18n("SellingGeneralSettingsForm.VatDeductibleCheckBox", "Show vat deductible"));
        vatDeductibleCheckBox.setData(GlobalSettings.getInstance().isShowVatDeductible());
        add(I18n.widgetI18n("SellingGeneralSettingsForm.VatDeductibleLabel"), vatDeductibleCheckBox, true);

        // The editor is bound to the organization unit settings through three property names,
        // which updateData and isModified must repeat in the same order. data must be a
        // SettingsBundle for the cast to succeed.
        purchaseOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new PurchaseOnOrgUnitEditor();
            }
        };
        purchaseOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "useDeliveryReceiverOnPurchaseOrderLines", "usePurchaseAgentOnPurchaseOrders", "enterReceivedInvoices");
        add(I18n.widgetI18n("PurchaseOrdersGeneralSettingsForm.PurchaseOnOrgUnitEditor", "Organizations: "), purchaseOnOrgUnitEditor, false);
    }

    @Override
    protected void updateData() {
        // Writes each organization unit's three flags back from the editor before the global
        // values are set.
        purchaseOnOrgUnitEditor.updateData(
                ((SettingsBundle) data).getOrganizationUnitSettings(),
                "useDeliveryReceiverOnPurchaseOrderLines",
                "usePurchaseAgentOnPurchaseOrders",
                "enterReceivedInvoices");
        data.getGlobalSettings().setDefaultGoodsReceptionTime(defaultReceptionTime.getTime());
        data.getGlobalSettings().setShowVatDeductible(vatDeductibleCheckBox.isSelected());
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        // Stops at the first changed value. The time is compared with ObjectUtils.isDifferent, and
        // the checkbox uses its own isModified against the stored flag.
        return purchaseOnOrgUnitEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "useDeliveryReceiverOnPurchaseOrderLines", "usePurchaseAgentOnPurchaseOrders", "enterReceivedInvoices")
                || ObjectUtils.isDifferent(defaultReceptionTime.getTime(), data.getGlobalSettings().getDefaultGoodsReceptionTime())
                || vatDeductibleCheckBox.isModified(data.getGlobalSettings().isShowVatDeductible());
    }
}
