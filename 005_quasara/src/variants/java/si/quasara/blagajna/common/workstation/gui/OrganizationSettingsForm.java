/*
 * Edits organization settings with a global checkbox that controls whether the organization code
 * is shown and a per-organization-unit editor bound to
 * "workstationForBackgroundTaxReferenceAcquirer". The shared data object is cast to SettingsBundle
 * to reach the organization-unit settings. updateForm builds and fills the widgets, updateData
 * copies their values back, and isModified compares them with the stored values. The property name
 * string is repeated in all three methods and must stay identical in each.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.OrganizationSettingsOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.util.ObjectUtils;

public class OrganizationSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(OrganizationSettingsForm.class);

	// Components -------------------------------------------------------------
	
	private MgCheckBox showCodeForOrganizationCheckBox;
	private SettingsItemComponent organizationSettingsOnOrgUnitEditor;
	
	// Init -------------------------------------------------------------------

	public OrganizationSettingsForm() {
		super(I18n.i18n("OrganizationSettingsForm.Title", "Organization settings"));
	}
	
	// GUI initialization -----------------------------------------------------
	
	@Override
	protected void updateForm() {
		// SHOW CODE FOR ORGANIZATION
		showCodeForOrganizationCheckBox = new MgCheckBox(I18n.widgetI18n("OrganizationSettingsForm.ShowOrganizationCodeCheckBox", "Show organization code"));
		// Starts from the stored global flag so that isModified reports no change until the user
		// toggles the box.
		showCodeForOrganizationCheckBox.setData(data.getGlobalSettings().isCodeOnOrganizationOptionVisible());
		add(I18n.widgetI18n("OrganizationSettingsForm.OrganizationCodeLabel", "Organization code: "), showCodeForOrganizationCheckBox, true);
		
		// ORGANIZATION SETTINGS ON ORG UNIT
		organizationSettingsOnOrgUnitEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				// Every entity gets a fresh OrganizationSettingsOnOrgUnitEditor, and the entity
				// argument is not passed on.
				return new OrganizationSettingsOnOrgUnitEditor();
			}
		};
		organizationSettingsOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "workstationForBackgroundTaxReferenceAcquirer");
		add(I18n.widgetI18n("OrganizationSettingsForm.OrganizationSettingsOnOrgUnitEditor", "Organizations: "), organizationSettingsOnOrgUnitEditor, false);
	}
	
	// Data ------------------------------------------------------------------------------------------------------------

	@Override
	protected void updateData() {
		GlobalSettings globalSettings = data.getGlobalSettings();
		globalSettings.setCodeOnOrganizationOptionVisible(showCodeForOrganizationCheckBox.isSelected());
		organizationSettingsOnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "workstationForBackgroundTaxReferenceAcquirer");
		// All three groups are flagged modified on every call, including workstations, regardless
		// of whether the values differ.
		data.setOrganizationUnitSettingsModified(true); 
		data.setGlobalSettingsModified(true);
		data.setWorkstationsModified(true);
	}
	
	@Override
	public boolean isModified() {
		// The boolean values are autoboxed for isDifferent. The org-unit editor is consulted only
		// when the checkbox matches the stored flag.
		return ObjectUtils.isDifferent(showCodeForOrganizationCheckBox.isSelected(), data.getGlobalSettings().isCodeOnOrganizationOptionVisible()) ||
				organizationSettingsOnOrgUnitEditor.isModified(((SettingsBundle)data).getOrganizationUnitSettings(), "workstationForBackgroundTaxReferenceAcquirer");
	}
	
}
