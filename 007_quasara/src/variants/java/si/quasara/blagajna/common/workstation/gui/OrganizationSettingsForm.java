/*
 * Shows one editor for the organization-unit settings, bound to the single property
 * "workstationForBackgroundTaxReferenceAcquirer", and writes it back when asked. updateForm must
 * run first because it creates the component the other methods use. data must be a SettingsBundle
 * at runtime, or each cast throws ClassCastException.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.OrganizationSettingsOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class OrganizationSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(OrganizationSettingsForm.class);

    private SettingsItemComponent organizationSettingsOnOrgUnitEditor;

    public OrganizationSettingsForm() {
        super(I18n.i18n("OrganizationSettingsForm.Title", "Organization settings"));
    }

    @Override
    protected void updateForm() {
        // createGuiField ignores its argument and returns a new
        // OrganizationSettingsOnOrgUnitEditor on each call.
        organizationSettingsOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity orgUnit) {
                return new OrganizationSettingsOnOrgUnitEditor();
            }
        };
        organizationSettingsOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "workstationForBackgroundTaxReferenceAcquirer");
        add(I18n.widgetI18n("OrganizationSettingsForm.OrganizationSettingsOnOrgUnitEditor", "Organizations: "), organizationSettingsOnOrgUnitEditor, false);
    }

    @Override
    protected void updateData() {
        // There is no isModified check here: the property is written and the organization-unit
        // flag is set to true on every call, even when nothing changed.
        organizationSettingsOnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "workstationForBackgroundTaxReferenceAcquirer");
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        // It uses the same property name as setData and updateData, so it compares exactly what
        // was loaded and what would be saved.
        return organizationSettingsOnOrgUnitEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "workstationForBackgroundTaxReferenceAcquirer");
    }

}
