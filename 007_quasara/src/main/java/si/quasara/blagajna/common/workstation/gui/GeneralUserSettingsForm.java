/*
 * Settings page with two checkboxes that mirror global flags, one for using the advanced user edit
 * form and one for foreign operators. updateForm creates the boxes from the current global
 * settings, isModified compares their states with those settings, and updateData writes both back.
 * The boxes exist only after updateForm has run, so the other two methods rely on it being called
 * first.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.util.ObjectUtils;

public class GeneralUserSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(GeneralUserSettingsForm.class);

    private MgCheckBox useAdvancedUserForm;
    private MgCheckBox useForeignOperators;

    public GeneralUserSettingsForm() {
        super(I18n.i18n("GeneralUserSettingsForm.Title", "General settings"));
    }

    @Override
    public void updateForm() {
        useAdvancedUserForm = new MgCheckBox(
                I18n.widgetI18n("GeneralUserSettingsForm.UseAdvancedUserForm", "Use advanced edit form"));
        useAdvancedUserForm.setData(data.getGlobalSettings().isUseAdvancedUserForm());
        add(I18n.widgetI18n("GeneralUserSettingsForm.UserFormSettings", "Edit form settings:"),
                useAdvancedUserForm, false);

        useForeignOperators = new MgCheckBox( I18n.widgetI18n("GeneralUserSettingsForm.UseUsersWithoutSlovenianTaxNumberForm",
                "Pri uporabniku je mo\u017eno vnesti, da nima slovenske dav\u010dne \u0161tevilke"));
        useForeignOperators.setData(data.getGlobalSettings().isUseForeignOperators());
        add(I18n.widgetI18n("GeneralUserSettingsForm.UseUsersWithoutSlovenianTaxNumberFormText",
                "Zaposluje tujce:"),
                useForeignOperators, true);
    }

    @Override
    public void updateData() {
        data.getGlobalSettings().setUseAdvancedUserForm(useAdvancedUserForm.isSelected());
        data.getGlobalSettings().setUseForeignOperators(useForeignOperators.isSelected());
        // The global settings are marked modified on every save, even when neither box changed.
        data.setGlobalSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        // Returns true when either box differs from its stored flag, with the primitive booleans
        // boxed before ObjectUtils compares them.
        return ObjectUtils.isDifferent(useAdvancedUserForm.isSelected(), data.getGlobalSettings().isUseAdvancedUserForm()) ||
               ObjectUtils.isDifferent(useForeignOperators.isSelected(), data.getGlobalSettings().isUseForeignOperators());
    }
}
