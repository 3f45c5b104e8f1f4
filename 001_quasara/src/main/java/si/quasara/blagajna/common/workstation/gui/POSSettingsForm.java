/*
 * Builds the POS invoice and dispatch document page from one per-organization-unit editor bound to
 * the properties in PROPERTY_NAMES. updateForm creates and loads the editor, updateData writes it
 * back and flags organization unit settings as modified, and isModified compares it with data.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.InvoicePOSOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class POSSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(POSSettingsForm.class);

    private SettingsItemComponent invoicePOSOnOrgUnitEditor;

    /**
     * One list is shared by setData, updateData and isModified, so all three always bind the same
     * properties. A property added here once is loaded, saved and compared.
     */
    private static final String[] PROPERTY_NAMES = new String[]{
            "salesAgentShownOnReceipt",
            "numberOfDispatchDocumentCopies",
            "printPaymentMethodOnPos",
            "alwaysShowCustomerInfoOnPosReceipt",
            "logoUsedOnReceipt",
            "posLogoFileName",
            "receiptHeader",
            "receiptFooter",
            "showServicePointOnPosReceipt",
            "numberOfBillInvoiceCopies",
            "numberOfRepresentationCopies",
            "numberOfInternalConsumptionCopies",
            "mayPrintOnlySingleCopyOfDocument",
            "printCouponForToillete",
            "issuePOSReceiptWithoutPrint",
            "quickIssuePOSReceiptWithoutPrint",
            "printInternalConsumptionDocumentWithoutPrice",
            "printCouponForParking"
    };

    public POSSettingsForm() {
        super(I18n.i18n("POSSettingsForm.Title", "POS invoice / dispatch documents"));
    }

    @Override
    protected void updateForm() {
        // Unlike the editors on the other pages, InvoicePOSOnOrgUnitEditor receives the
        // organization unit entity it edits.
        this.invoicePOSOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity i) {
                return new InvoicePOSOnOrgUnitEditor(i);
            }
        };

        invoicePOSOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
        add(I18n.widgetI18n("POSSettingsForm.InvoicePOSOnOrgUnitEditor", "Organizations: "), invoicePOSOnOrgUnitEditor, false);
    }

    /**
     * Relies on the editor created by updateForm. The modified flag is set even when the editor
     * reports no change.
     */
    @Override
    protected void updateData() {
        this.invoicePOSOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return this.invoicePOSOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
    }
}
