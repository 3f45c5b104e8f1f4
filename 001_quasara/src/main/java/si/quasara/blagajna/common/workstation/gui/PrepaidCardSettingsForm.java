/*
 * Builds the prepaid card settings page from one per-organization-unit editor bound to
 * PROPERTY_NAMES. updateForm loads the editor, updateData saves it and flags organization unit
 * settings as modified, and isModified compares it with data.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PrepaidCardSettingsOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class PrepaidCardSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(PrepaidCardSettingsForm.class);

    private SettingsItemComponent prepaidCardSettingsOnOrgUnitEditor;

    /**
     * Shared by all three editor calls, so loading, saving and comparing cover the same
     * properties. Names with a dot, such as prepaidCardSettings.defaultMaxDailyCardUsages, name
     * properties reached through prepaidCardSettings.
     */
    private static final String[] PROPERTY_NAMES = new String[]{
            "cardPluginClassName",
            "vecerId",
            "prepaidCardSettings.defaultCardValidityDuration",
            "prepaidCardSettings.defaultBalanceValidityDuration",
            "prepaidCardSettings.defaultMaxDailyCardUsages",
            "prepaidCardSettings.allowAnonymousCards",
            "prepaidCardSettings.allowCardCreditingWithInvoice",
            "prepaidCardSettings.validateCardNumberAlphaNumeric",
            "prepaidCardSettings.definedCardNumberLength"
    };

    public PrepaidCardSettingsForm() {
        super(I18n.i18n("PrepaidCardSettingsForm.Title", "Prepaid cards"));
    }

    @Override
    protected void updateForm() {
        // The factory ignores the entity, so every organization unit gets its own new
        // PrepaidCardSettingsOnOrgUnitEditor with no entity passed in.
        this.prepaidCardSettingsOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity i) {
                return new PrepaidCardSettingsOnOrgUnitEditor();
            }
        };

        prepaidCardSettingsOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
        add(I18n.widgetI18n("PrepaidSettingsForm.PrepaidCardSettingsOnOrgUnitEditor", "Organizations: "), prepaidCardSettingsOnOrgUnitEditor, false);
    }

    /**
     * updateForm must have run first, since this reads the editor it created. The modified flag is
     * set unconditionally.
     */
    @Override
    protected void updateData() {
        this.prepaidCardSettingsOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return this.prepaidCardSettingsOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
    }
}
