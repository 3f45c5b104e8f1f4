/*
 * Edits work-log options stored on the organization-unit settings through one
 * SettingsItemComponent that shows a WorkLogOnOrgUnitEditor for each entity. updateForm builds and
 * loads the editor, updateData writes it back and marks the settings modified, and isModified
 * compares it with the stored data, all using the eleven names in fieldNames. updateForm must run
 * before the other two methods, because it is what assigns the editor.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.common.workstation.gui.settingseditors.WorkLogOnOrgUnitEditor;
import si.quasara.common.data.Entity;

public class WorkLogSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(WorkLogSettingsForm.class);

    private SettingsItemComponent workLogOnOrgUnitEditor;

    /**
     * The eleven property names handled by the editor; the same array is passed to setData,
     * updateData and isModified.
     */
    private final String[] fieldNames = {
            "submitOfInvalidWorkLogEventsPrevented",
            "validateWorkingHours",
            "useWorkLogZEPDSVA",
            "maxWorkLogUsers",
            "usingWorkstationToShowWorkingPersons",
            "nightShiftInUse",
            "workLogTypeLeaveCanBeEnteredInMinutes",
            "workLogTypeBreakUsedInUse",
            "workingTimeOverviewDay",
            "workLogTypeAtSpecialWorkInUse",
            "workLogTypeWorkFromHomeInUse"
    };

    public WorkLogSettingsForm() {
        super(I18n.i18n("WorkLogSettingsForm.Title", "Work log"));
    }

    @Override
    public void updateForm() {
        workLogOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new WorkLogOnOrgUnitEditor();
            }
        };
        workLogOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), fieldNames);
        add(I18n.widgetI18n("WorkLogSettingsForm.WorkLogOnOrgUnitEditor", "Organizations: "),
                workLogOnOrgUnitEditor, false);
    }

    @Override
    public void updateData() {
        workLogOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), fieldNames);
        // The settings are marked modified after each write-back, with no isModified check first.
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return workLogOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), fieldNames);
    }
}
