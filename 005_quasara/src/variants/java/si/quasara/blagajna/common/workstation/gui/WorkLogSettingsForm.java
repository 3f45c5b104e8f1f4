/*
 * Settings page for work log options that are stored per organization unit. updateForm creates a
 * SettingsItemComponent that uses WorkLogOnOrgUnitEditor, fills it with three properties from the
 * organization unit settings, and adds it to the panel. updateData copies those properties back,
 * and isModified compares them with the stored values. The editor field is assigned only in
 * updateForm, so that call has to come first.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.common.workstation.gui.settingseditors.WorkLogOnOrgUnitEditor;
import si.quasara.common.data.Entity;

public class WorkLogSettingsForm extends SettingsPanel {
    
    public static final Logger LOG = Logger.getLogger(WorkLogSettingsForm.class);

    private SettingsItemComponent workLogOnOrgUnitEditor;

    public WorkLogSettingsForm() {
        super(I18n.i18n("WorkLogSettingsForm.Title", "Work log"));
    }
    
    @Override
    public void updateForm() {
        workLogOnOrgUnitEditor = new SettingsItemComponent() {
            
            @Override
            protected GuiField createGuiField(Entity organizationUnit) {
                // createGuiField ignores the organization unit it receives and returns a new
                // WorkLogOnOrgUnitEditor each time.
                return new WorkLogOnOrgUnitEditor();
            }
            
        };
        // The three property names are written out again in updateData and isModified. All three
        // lists must match, or a property would be shown without being saved or checked for
        // changes.
        workLogOnOrgUnitEditor.setData(((SettingsBundle)data).getOrganizationUnitSettings(),
                "submitOfInvalidWorkLogEventsPrevented", "validateWorkingHours", "useAdvancedWorkLogEntries");
        add(I18n.widgetI18n("WorkLogSettingsForm.WorkLogOnOrgUnitEditor","Organizations: "), workLogOnOrgUnitEditor, false);
    }

    @Override
    public void updateData() {
        workLogOnOrgUnitEditor.updateData(((SettingsBundle)data).getOrganizationUnitSettings(),
                "submitOfInvalidWorkLogEventsPrevented", "validateWorkingHours", "useAdvancedWorkLogEntries");
        // The settings are marked as changed on every save, even when nothing was edited.
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return workLogOnOrgUnitEditor.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),
                "submitOfInvalidWorkLogEventsPrevented", "validateWorkingHours", "useAdvancedWorkLogEntries");
    }

}
