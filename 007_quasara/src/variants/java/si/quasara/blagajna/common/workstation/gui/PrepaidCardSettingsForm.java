/*
 * Edits prepaid-card options of the organization-unit settings through a
 * PrepaidCardSettingsOnOrgUnitEditor inside a SettingsItemComponent. PROPERTY_NAMES is the one
 * list passed to setData, updateData and isModified, so all three work on the same properties.
 * updateForm creates the component and must run before the other methods. data must be a
 * SettingsBundle at runtime or the casts throw ClassCastException.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PrepaidCardSettingsOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class PrepaidCardSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(PrepaidCardSettingsForm.class);

    private SettingsItemComponent prepaidCardSettingsOnOrgUnitEditor;
    /**
     * There are eight names: cardPluginClassName and seven dotted names under the
     * prepaidCardSettings prefix, all passed unchanged to SettingsItemComponent. The array is
     * static and mutable, and every instance shares it.
     */
    private static final String[] PROPERTY_NAMES = new String[] {
        "cardPluginClassName",
        "prepaidCardSettings.defaultCardValidyDuration",
        "prepaidCardSettings.defaultBalanceValidyDuration",
        "prepaidCardSettings.defaultMaxDailyCardUsages",
        "prepaidCardSettings.allowAnonymousCards",
        "prepaidCardSettings.allowCardCreditingWithInvoice",
        "prepaidCardSettings.validateCardNumberAlphaNumeric",
        "prepaidCardSettings.definedCardNumberLength"};

    public PrepaidCardSettingsForm() {
        super(I18n.i18n("PrepaidCardSettingsForm.Title", "Prepaid cards"));
    }

    @Override
    protected void updateForm() {
        prepaidCardSettingsOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                // The entity argument is not used, and each call returns a new editor.
                return new PrepaidCardSettingsOnOrgUnitEditor();
            }
        };
        prepaidCardSettingsOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES);
        add(I18n.widgetI18n("PrepaidSettingsForm.PrepaidCardSettingsOnOrgUnitEditor", "Organizations: "), prepaidCardSettingsOnOrgUnitEditor, false);
    }

    @Override
    protected void updateData() {
        // Every listed property is written and the organization-unit flag is set on each call,
        // even when isModified would return false.
        prepaidCardSettingsOnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES);
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return prepaidCardSettingsOnOrgUnitEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES);
    }

}
