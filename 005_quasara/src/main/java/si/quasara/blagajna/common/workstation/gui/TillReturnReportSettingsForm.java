/*
 * Settings page for till return report options that are stored per organization unit. updateForm
 * builds a SettingsItemComponent that uses TillReturnReportSettingsOnOrgUnitEditor, loads the five
 * listed properties from the organization unit settings into it, and adds it to the panel.
 * updateData copies the same properties back and marks the organization unit settings as changed.
 * isModified compares the component with the stored values. updateForm must run before the other
 * two, because it is the only place the editor field is assigned.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.common.workstation.gui.settingseditors.TillReturnReportSettingsOnOrgUnitEditor;
import si.quasara.common.data.Entity;

public class TillReturnReportSettingsForm extends SettingsPanel {
 
    public static final Logger LOG = Logger.getLogger(TillReturnReportSettingsForm.class);

    private SettingsItemComponent tillReturnReportSettingsOnOrgUnitEditor;

    /**
     * setData, updateData and isModified all use this one array, so loading, saving and change
     * detection always cover the same properties; a name added here is handled by all three.
     */
    private static final String[] PROPERTY_NAMES = new String[]{
        "useTills",
        "printReportWhenTillReturned",
        "showBalanceOnTillReturnReport",
        "showRepresentationOnTillReturnReport",
        "showInternalConsumptionOnTillReturnReport"
    };
    
    public TillReturnReportSettingsForm() {
        super(I18n.i18n("TillReturnReportSettingsForm.Title", "Till return reports"));
    }

    @Override
    protected void updateForm() {
        tillReturnReportSettingsOnOrgUnitEditor = new SettingsItemComponent() {
            
            @Override
            protected GuiField createGuiField(Entity organizationUnit) {
                // The organization unit passed in is not used; each call returns a new editor.
                return new TillReturnReportSettingsOnOrgUnitEditor();
            }
        };
        tillReturnReportSettingsOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(),
                PROPERTY_NAMES);
        add(I18n.widgetI18n("TillReturnReportSettingsForm.TillReturnReportSettingsOnOrgUnitEditor","Organizations: "),
                tillReturnReportSettingsOnOrgUnitEditor, false);
    }

    @Override
    protected void updateData() {
        tillReturnReportSettingsOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(),
                PROPERTY_NAMES);
        // This flag is set on every save, whether or not any value differed.
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return tillReturnReportSettingsOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(),
                PROPERTY_NAMES);
    }

}
