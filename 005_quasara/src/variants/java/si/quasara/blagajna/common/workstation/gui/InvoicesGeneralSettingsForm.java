/*
 * Builds the general invoice settings page, which edits nine organization-unit properties through
 * one SettingsItemComponent backed by InvoiceGeneralOnOrgUnitEditor. updateForm loads the
 * component, isModified compares it, and updateData writes it back and flags organization-unit
 * settings as modified.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.InvoiceGeneralOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class InvoicesGeneralSettingsForm extends SettingsPanel {
    
    public static final Logger LOG = Logger.getLogger(InvoicesGeneralSettingsForm.class);

    private SettingsItemComponent invoiceGeneralOnOrgUnitEditor;

    /**
     * This single array drives load, save and comparison, so a property added here is handled by
     * all three methods.
     */
    public static final String PROPERTIES[] = new String[] 
            { "locale", "printA4InPosMode", "voidedInvoicePrintedAutomatically", "printAdvantikLogoText", 
                    "receiptLineMergingEnabled", "invoiceDispatchDocumentsEnabled", "showVehicleLabelOnDispatchDocument",
                    "defaultPaymentDueDays", "useR2InsteadR1"  };

    public InvoicesGeneralSettingsForm() {
        super(I18n.i18n("InvoicesGeneralSettingsForm.Title", "General"));
    }

    @Override
    protected void updateForm()
    {
        // The entity argument is not used, so every organization unit gets an editor built the
        // same way.
        invoiceGeneralOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new InvoiceGeneralOnOrgUnitEditor();
            }
        };
        invoiceGeneralOnOrgUnitEditor.setData(
                ((SettingsBundle)data).getOrganizationUnitSettings(), PROPERTIES);
        add(I18n.widgetI18n("InvoicesGeneralSettingsForm.SalesOrdersOnOrgUnitEditor",
                "Organizations: "), invoiceGeneralOnOrgUnitEditor, false);
    }

    @Override
    protected void updateData()
    {
        invoiceGeneralOnOrgUnitEditor.updateData(
                ((SettingsBundle)data).getOrganizationUnitSettings(), PROPERTIES);
        // The flag is set on every save, even when isModified would return false.
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified()
    {
        return invoiceGeneralOnOrgUnitEditor.isModified(
                ((SettingsBundle)data).getOrganizationUnitSettings(), PROPERTIES);
    }
}
