/*
 * Builds the organization settings page from four global values (two FURS timeouts in milliseconds
 * and two checkboxes) and a per-organization-unit editor bound to the
 * workstationForBackgroundTaxReferenceAcquirer property. updateForm creates the widgets and loads
 * them from data. updateData writes them back and flags global and organization unit settings as
 * modified, and isModified compares each widget with its stored value. Both of these use widgets
 * created by updateForm, so it must run first.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.OrganizationSettingsOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;

public class OrganizationSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(OrganizationSettingsForm.class);

    private MgIntegerField fursConnectionTimeoutMsField;
    private MgIntegerField fursSocketTimeoutMsField;
    private MgCheckBox useQuasaraProxyForDPR;
    private MgCheckBox useNewCardReaderForAUTFiscalisation;
    private SettingsItemComponent organizationSettingsOnOrgUnitEditor;

    public OrganizationSettingsForm() {
        super(I18n.i18n("OrganizationSettingsForm.Title", "Organization settings"));
    }

    @Override
    protected void updateForm() {
        fursConnectionTimeoutMsField = new MgIntegerField();
        fursConnectionTimeoutMsField.setData(data.getGlobalSettings().getFursConnectionTimeoutMs());
        add(I18n.widgetI18n("OrganizationSettingsForm.FursConnectionTimeoutMs", "FURS connection timeout (ms):"), fursConnectionTimeoutMsField, true);

        fursSocketTimeoutMsField = new MgIntegerField();
        fursSocketTimeoutMsField.setData(data.getGlobalSettings().getFursSocketTimeoutMs());
        add(I18n.widgetI18n("OrganizationSettingsForm.FursSocketTimeoutMs", "FURS socket timeout (ms):"), fursSocketTimeoutMsField, true);

        // The checkbox has no text of its own; the label passed to add describes it.
        useQuasaraProxyForDPR = new MgCheckBox("");
        useQuasaraProxyForDPR.setData(data.getGlobalSettings().isUseQuasaraProxyForDPR());
        add(I18n.widgetI18n("OrganizationSettingsForm.UseQuasaraProxyForDPR", "Use Acmesoft proxy for DPR:"), useQuasaraProxyForDPR, true);

        useNewCardReaderForAUTFiscalisation = new MgCheckBox("");
        useNewCardReaderForAUTFiscalisation.setData(data.getGlobalSettings().isNewCardReaderForAUTFiscalisationInUse());
        add(I18n.widgetI18n("OrganizationSettingsForm.UseNewCardReaderForAUTFiscalisation", "Use new card reader for AUT fiskalisation:"), useNewCardReaderForAUTFiscalisation, false);

        // The factory ignores the entity and gives every organization unit a new
        // OrganizationSettingsOnOrgUnitEditor.
        this.organizationSettingsOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity i) {
                return new OrganizationSettingsOnOrgUnitEditor();
            }
        };

        // This property name must match the ones used in updateData and isModified.
        organizationSettingsOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), "workstationForBackgroundTaxReferenceAcquirer");
        add(I18n.widgetI18n("OrganizationSettingsForm.OrganizationSettingsOnOrgUnitEditor", "Organizations: "), organizationSettingsOnOrgUnitEditor, false);
    }

    /**
     * Timeouts are stored as entered, in milliseconds, with no range check here. Both modified
     * flags are set even when nothing changed.
     */
    @Override
    protected void updateData() {
        GlobalSettings globalSettings = data.getGlobalSettings();
        globalSettings.setFursConnectionTimeoutMs(fursConnectionTimeoutMsField.getValue());
        globalSettings.setFursSocketTimeoutMs(fursSocketTimeoutMsField.getValue());
        globalSettings.setUseQuasaraProxyForDPR(useQuasaraProxyForDPR.isSelected());
        globalSettings.setNewCardReaderForAUTFiscalisationInUse(useNewCardReaderForAUTFiscalisation.isSelected());
        data.setGlobalSettingsModified(true);

        this.organizationSettingsOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), "workstationForBackgroundTaxReferenceAcquirer");
        data.setOrganizationUnitSettingsModified(true);
    }

    /**
     * True if any widget differs from its stored value; the organization unit editor is checked
     * first and the rest short-circuit in order.
     */
    @Override
    public boolean isModified() {
        GlobalSettings globalSettings = data.getGlobalSettings();
        return organizationSettingsOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), "workstationForBackgroundTaxReferenceAcquirer")
                || fursConnectionTimeoutMsField.isModified(globalSettings.getFursConnectionTimeoutMs())
                || fursSocketTimeoutMsField.isModified(globalSettings.getFursSocketTimeoutMs())
                || useQuasaraProxyForDPR.isModified(globalSettings.isUseQuasaraProxyForDPR())
                || useNewCardReaderForAUTFiscalisation.isModified(globalSettings.isNewCardReaderForAUTFiscalisationInUse());
    }
}
