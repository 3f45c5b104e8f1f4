/*
 * Settings page with one global option, whether the advanced user edit form is used. updateForm
 * creates and fills the checkbox, which updateData and isModified then read.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.util.ObjectUtils;

public class GeneralUserSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(GeneralUserSettingsForm.class);

    private MgCheckBox useAdvancedUserForm;


    public GeneralUserSettingsForm() {
        super(I18n.i18n("GeneralUserSettingsForm.Title","General settings"));
    }

    @Override
    public void updateForm() {
        useAdvancedUserForm = new MgCheckBox(I18n.widgetI18n("GeneralUserSettingsForm.UseAdvancedUserForm", "Use advanced edit form"));
        useAdvancedUserForm.setData(data.getGlobalSettings().isUseAdvancedUserForm());
        add(I18n.widgetI18n("GeneralUserSettingsForm.UserFormSettings","Edit form settings:"), useAdvancedUserForm, false);
    }

    @Override
    public void updateData() {
        // Writes the value and sets the modified flag on every call, even when isModified would
        // return false.
        data.getGlobalSettings().setUseAdvancedUserForm(useAdvancedUserForm.isSelected());
        data.setGlobalSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        // For example, a stored value of false with the box ticked gives true.
        return ObjectUtils.isDifferent(useAdvancedUserForm.isSelected(), data.getGlobalSettings().isUseAdvancedUserForm());
    }
}
