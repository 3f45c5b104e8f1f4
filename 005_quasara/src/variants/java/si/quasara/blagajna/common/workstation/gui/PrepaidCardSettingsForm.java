/*
 * Edits prepaid-card options for each organization unit through one SettingsItemComponent that
 * creates a PrepaidCardSettingsOnOrgUnitEditor per entity. The static PROPERTY_NAMES array is
 * shared by setData, updateData and isModified, so loading, saving and change detection always
 * cover the same properties. Saving flags only the organization-unit settings as modified.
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

	// Components -------------------------------------------------------------

	private SettingsItemComponent prepaidCardSettingsOnOrgUnitEditor;
    
	// Init -------------------------------------------------------------------

	public PrepaidCardSettingsForm() {
		super(I18n.i18n("PrepaidCardSettingsForm.Title", "Prepaid cards"));
	}
	
	// GUI initialization -----------------------------------------------------
	
	@Override
	protected void updateForm() {
		// PREPAID CARD SETTINGS ON ORG UNIT
		prepaidCardSettingsOnOrgUnitEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				// The entity argument is ignored, and each entity gets a new editor with no
				// constructor arguments.
				return new PrepaidCardSettingsOnOrgUnitEditor();
			}
		};
		prepaidCardSettingsOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES);
		add(I18n.widgetI18n("PrepaidSettingsForm.PrepaidCardSettingsOnOrgUnitEditor", "Organizations: "), prepaidCardSettingsOnOrgUnitEditor, false);
	}
	
	// Data ------------------------------------------------------------------------------------------------------------

	private static final String[] PROPERTY_NAMES = new String[] { "cardPluginClassName", "prepaidCardSettings.defaultCardValidyDuration", "prepaidCardSettings.defaultBalanceValidyDuration",
																	"prepaidCardSettings.defaultMaxDailyCardUsages" };
	 
	@Override
	protected void updateData() {
		prepaidCardSettingsOnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES); 
		// The flag is set unconditionally whenever data is written back.
		data.setOrganizationUnitSettingsModified(true); 
	}
	
	@Override
	public boolean isModified() {		
		return prepaidCardSettingsOnOrgUnitEditor.isModified(((SettingsBundle)data).getOrganizationUnitSettings(), PROPERTY_NAMES);
	}

}
