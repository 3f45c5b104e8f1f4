/*
 * Settings page for fiscalisation certificate properties of the organization units, edited through
 * a SettingsItemComponent whose editor is a FiscalisationCroOnOrgUnitsEditor. updateForm builds
 * and loads the component, isModified compares it, and updateData writes it back and flags the
 * organization-unit settings as modified. All three use the one PROPERTY_NAMES array, and the last
 * two need updateForm to have run first.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.gui.settingseditors.FiscalisationCroOnOrgUnitsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.i18n.I18n;

public class FiscalisationCroSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(FiscalisationCroSettingsForm.class);

    /**
     * Shared by setData, updateData and isModified, so all three address the same properties in
     * the same order.
     */
    private static final String[] PROPERTY_NAMES = new String[]{"fiscalCertificateFile", "fiscalCertificatePassword", "fiscalCertificateKeyAlias"};


    private SettingsItemComponent organisationFiscalisationCroComponent;

    public FiscalisationCroSettingsForm() {
        super(I18n.i18n("FiscalisationCroSettingsForm.Title", "Fiscalisation CRO"));
    }

    @Override
    protected void updateForm() {
        organisationFiscalisationCroComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new FiscalisationCroOnOrgUnitsEditor();
            }
        };
        organisationFiscalisationCroComponent.setData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
        add(I18n.widgetI18n("OrdermanSettingsForm.OrganizationUnitOrdermanSettings", "Organization unit settings"), organisationFiscalisationCroComponent, true);
    }

    @Override
    protected void updateData() {
        organisationFiscalisationCroComponent.updateData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
        // Set on each call, even if nothing was edited.
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return organisationFiscalisationCroComponent.isModified(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
    }
}
