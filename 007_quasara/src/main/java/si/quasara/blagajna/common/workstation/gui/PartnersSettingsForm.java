/*
 * Builds a settings page that edits three global boolean options with plain checkboxes and one
 * organization-unit option, "dispatchDocumentsAmountLimits", through a SettingsItemComponent.
 * updateForm creates every control and loads it from the shared data object, so it must run before
 * updateData or isModified, which use those fields. isModified compares each control against the
 * stored values. updateData writes back only the group, global or organization-unit, in which it
 * finds a difference, and then sets that group's modified flag on data.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class PartnersSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(PartnersSettingsForm.class);

    private SettingsItemComponent showDispatchDocumentsAmountLimitsCheckBox;
    private MgCheckBox usePersonsCheckBox;
    private MgCheckBox useMoreAddressesForPartyCheckBox;
    private MgCheckBox showCodeForOrganizationCheckBox;

    public PartnersSettingsForm() {
        super(I18n.i18n("PartnersSettingsForm.Title", "Buyers and suppliers"));
    }

    @Override
    protected void updateForm() {
        // Each call builds new controls and replaces the old field values, so any unsaved state in
        // earlier instances is dropped.
        showCodeForOrganizationCheckBox = new MgCheckBox(I18n.widgetI18n("PartnersSettingsForm.ShowOrganizationCodeCheckBox", "Show organization code"));
        showCodeForOrganizationCheckBox.setData(data.getGlobalSettings().isCodeOnOrganizationOptionVisible());
        add(I18n.widgetI18n("PartnersSettingsForm.OrganizationCodeLabel", "Organization code: "),
           showCodeForOrganizationCheckBox, true);

        usePersonsCheckBox = new MgCheckBox(I18n.widgetI18n("PartnersSettingsForm.UsePersonsCheckBox", "Use persons"));
        usePersonsCheckBox.setData(data.getGlobalSettings().isUsePersons());
        add(I18n.widgetI18n("PartnersSettingsForm.usePersonsLabel", "Use persons"),
                usePersonsCheckBox, true);

        useMoreAddressesForPartyCheckBox = new MgCheckBox(I18n.widgetI18n("PartnersSettingsForm.UseMoreAddressesForPartyCheckBox", "Use more addresses for one party"));
        useMoreAddressesForPartyCheckBox.setData(data.getGlobalSettings().isUseMoreAddressesForParty());
        add(I18n.widgetI18n("PartnersSettingsForm.useMoreAddressesForPartyLabel", "Addresses"),
           useMoreAddressesForPartyCheckBox, true);

        // The anonymous subclass supplies the actual checkbox through createGuiField and ignores
        // the organization unit argument, so the field it creates does not depend on that
        // argument.
        showDispatchDocumentsAmountLimitsCheckBox = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity orgUnit) {
                return new MgCheckBox(I18n.widgetI18n("PartnersSettingsForm.DispatchDocumentsAmountLimitsCheckBox", "Enable dispatch documents amount limits"));
            }
        };
        // This property name must match the one used in updateData and isModified, or the control
        // would load one property and compare or write another.
        showDispatchDocumentsAmountLimitsCheckBox.setData(data.getOrganizationUnitSettings(), "dispatchDocumentsAmountLimits");
        add(I18n.widgetI18n("PartnersSettingsForm.DispatchDocumentsLimitsLabel", "Dispatch documents limits: "),
                showDispatchDocumentsAmountLimitsCheckBox, true);
    }

    @Override
    protected void updateData() {
        // The comparison must run before any setter, because afterwards the stored values equal
        // the checkboxes and no change would show. If any one of the three differs, all three are
        // written, and the unchanged ones get the value they already hold.
        if (isGlobalSettingsModified()) {
            data.getGlobalSettings().setCodeOnOrganizationOptionVisible(showCodeForOrganizationCheckBox.isSelected());
            data.getGlobalSettings().setUsePersons(usePersonsCheckBox.isSelected());
            data.getGlobalSettings().setUseMoreAddressesForParty(useMoreAddressesForPartyCheckBox.isSelected());
            // The flag is only set to true here and never cleared, so a later call with no
            // differences leaves an earlier true in place.
            data.setGlobalSettingsModified(true);
        }
        if (isOrganizationUnitSettingsModified()) {
            showDispatchDocumentsAmountLimitsCheckBox.updateData(data.getOrganizationUnitSettings(), "dispatchDocumentsAmountLimits");
            data.setOrganizationUnitSettingsModified(true);
        }
    }

    @Override
    public boolean isModified() {
        return isGlobalSettingsModified() || isOrganizationUnitSettingsModified();
    }

    /**
     * This stops at the first checkbox that differs. Example: if only the persons option changed,
     * the first test is false, the second is true, and the third is not evaluated.
     */
    private boolean isGlobalSettingsModified() {
        return showCodeForOrganizationCheckBox.isModified(data.getGlobalSettings().isCodeOnOrganizationOptionVisible())
            || usePersonsCheckBox.isModified(data.getGlobalSettings().isUsePersons())
            || useMoreAddressesForPartyCheckBox.isModified(data.getGlobalSettings().isUseMoreAddressesForParty());
    }

    private boolean isOrganizationUnitSettingsModified() {
        return showDispatchDocumentsAmountLimitsCheckBox.isModified(data.getOrganizationUnitSettings(), "dispatchDocumentsAmountLimits");
    }

}
