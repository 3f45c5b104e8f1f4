/*
 * Lets the user edit the organization-unit property defaultQuotationValidityDays through one
 * grouped editor, filled from the settings data and written back to it on save. updateForm creates
 * that editor, so it must run before updateData or isModified, which use the field it assigns.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.QuotesOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class QuotesSettingsForm extends SettingsPanel {
    public final static Logger LOG = Logger.getLogger(QuotesSettingsForm.class);

    private SettingsItemComponent quotesOnOrgUnitEditor;

    public QuotesSettingsForm() {
        super(I18n.i18n("QuotesSettingsForm.Title", "Quotes"));
    }


    @Override
    protected void updateForm() {
        quotesOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity ou) {
                return new QuotesOnOrgUnitEditor();
            }
        };
        // The property name passed here must match the one given to updateData and isModified,
        // because each call looks the property up by this name.
        quotesOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), "defaultQuotationValidityDays"); // add property to be edited in this field
        add(I18n.widgetI18n("QuotesSettingsForm.QuotesOnOrgUnitEditor", "Organizations: "), quotesOnOrgUnitEditor, false);

    }

    @Override
    protected void updateData() {
        quotesOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), "defaultQuotationValidityDays");
        // Marks the organization-unit settings as changed on every save, even when isModified
        // would return false.
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return quotesOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), "defaultQuotationValidityDays");
    }

}
