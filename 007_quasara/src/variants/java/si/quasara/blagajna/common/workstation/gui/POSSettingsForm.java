/*
 * Edits fourteen POS receipt and dispatch-document properties of the organization-unit settings
 * through one InvoicePOSOnOrgUnitEditor wrapped in a SettingsItemComponent. The same
 * PROPERTY_NAMES array goes to setData, updateData and isModified, so the loaded, saved and
 * compared properties stay in step. updateForm has to run before the other two methods, which use
 * the component it creates, and data must be a SettingsBundle or the casts throw
 * ClassCastException.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.InvoicePOSOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class POSSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(POSSettingsForm.class);

    private SettingsItemComponent invoicePOSOnOrgUnitEditor;
    /**
     * Adding or removing a name here changes what all three methods touch at once. The array is
     * static and mutable, and every instance of the form shares it.
     */
    private static final String[] PROPERTY_NAMES = new String[] {
        "salesAgentShownOnReceipt",
        "numberOfDispatchDocumentCopies",
        "printPaymentMethodOnPos",
        "alwaysShowCustomerInfoOnPosReceipt",
        "logoUsedOnReceipt",
        "posLogoFileName",
        "receiptHeader",
        "receiptFooter",
        "showServicePointOnPosReceipt",
        "numberOfPartialDispatchDocumentCopies",
        "numberOfBillInvoiceCopies",
        "numberOfRepresentationCopies",
        "mayPrintOnlySingleCopyOfDocument",
        "printCouponForToillete",};

    public POSSettingsForm() {
        super(I18n.i18n("POSSettingsForm.Title", "POS invoice / dispatch documents"));
    }

    @Override
    protected void updateForm() {
        invoicePOSOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                // Unlike the organization and prepaid-card forms, this one passes the entity
                // argument on to the editor it creates.
                return new InvoicePOSOnOrgUnitEditor(entity);
            }
        };
        invoicePOSOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES);
        add(I18n.widgetI18n("POSSettingsForm.InvoicePOSOnOrgUnitEditor", "Organizations: "), invoicePOSOnOrgUnitEditor, false);
    }

    @Override
    protected void updateData() {
        // All fourteen properties are written and the organization-unit flag is set on every call,
        // without checking isModified first.
        invoicePOSOnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES);
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return invoicePOSOnOrgUnitEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES);
    }

}
