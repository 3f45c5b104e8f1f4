/*
 * Edits how the preparation lines report is printed, at three levels. A global checkbox controls
 * whether prices are shown on order preparation lines. A workstation editor covers the single
 * property in WORKSTATION_PROPERTY_NAMES. An organization-unit editor covers eight report-layout
 * properties. The shared data is cast to SettingsBundle to reach the workstations and
 * organization-unit settings. updateForm builds and fills the three widgets, updateData writes all
 * three back and flags global, organization-unit and workstation settings as modified, and
 * isModified reports any difference. The eight org-unit property names are spelled out inline in
 * each of the three methods, so a change to that list must be made in all three places.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PreparationLinesReportOnOrgUnitsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PreparationLinesReportOnWorkstationsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class PreparationLinesReportSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(PreparationLinesReportSettingsForm.class);
	
	// Components -------------------------------------------------------------
	
	private MgCheckBox priceVisibleOnOrderPreparationLinesCheckBox;
	private SettingsItemComponent preparationLinesReportOnWorkstationsEditor;
	private SettingsItemComponent preparationLinesReportOnOrgUnitsEditor;
	
	// Init -------------------------------------------------------------------

	public PreparationLinesReportSettingsForm() {
		super(I18n.i18n("PreparationLinesReportSettingsForm.Title", "Preparation lines report"));
	}

	// GUI initialization -----------------------------------------------------

	@Override
	public void updateForm() {
		//show prices on preparation report
		priceVisibleOnOrderPreparationLinesCheckBox = new MgCheckBox(I18n.widgetI18n("SalesOrdersSettingsForm.PriceVisibleOnOrderPreparationLinesLong", "Show prices on order preparation lines"));
		// Starts from the stored global value so the checkbox's own isModified check below reports
		// no change until the user toggles it.
		priceVisibleOnOrderPreparationLinesCheckBox.setData(data.getGlobalSettings().isPriceVisibleOnOrderPreparationLines());
		add(I18n.widgetI18n("SalesOrdersSettingsForm.PriceVisibleOnOrderPreparationLines", " "), priceVisibleOnOrderPreparationLinesCheckBox, true);
		
		// PREPARATION ON WORKSTATIONS
		preparationLinesReportOnWorkstationsEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				// Workstation editors are given their entity, while the organization-unit editors
				// below are created without one.
				return new PreparationLinesReportOnWorkstationsEditor(entity);
			}	
		};
		// Binds to the workstation list, not to organization-unit settings, using
		// WORKSTATION_PROPERTY_NAMES.
		preparationLinesReportOnWorkstationsEditor.setData(((SettingsBundle) data).getWorkstations(), WORKSTATION_PROPERTY_NAMES);
		add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.SellingInCashRegisterOnWorkstationsEditor", "Workstations: "), preparationLinesReportOnWorkstationsEditor, false);
		
		// PREPARATION ON ORGANIZATION UNITS
		preparationLinesReportOnOrgUnitsEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new PreparationLinesReportOnOrgUnitsEditor();
			}	
		};
		// These eight names are repeated in updateData and isModified and must stay in the same
		// set there for saving and change detection to match what is loaded.
		preparationLinesReportOnOrgUnitsEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "preparationLinesReportBiggerProduct", "preparationLinesReportBiggerDate", "preparationLinesReportBiggerTime", "preparationLinesReportBiggerTable", "preparationLinesReportMergeSameLines", "usingSpecialNamesForPreparationPrints", "printSplitPreparationLinesReport", "sortPreparationLinesByPositionInCatalog");
		add(I18n.widgetI18n("PreparationLinesReportSettingsForm.PreparationLinesReportOnOrgUnitsEditor", "Organizations: "), preparationLinesReportOnOrgUnitsEditor, false);
	}
	
	// Data ------------------------------------------------------------------------------------------------------------

	private static final String[] WORKSTATION_PROPERTY_NAMES = new String[] { "printNumbersOnPreparations" };
	  
	@Override
	public void updateData() {
		GlobalSettings globalSettings = data.getGlobalSettings();
		// The checkbox state is copied straight into the global settings object obtained just
		// above.
		globalSettings.setPriceVisibleOnOrderPreparationLines(priceVisibleOnOrderPreparationLinesCheckBox.isSelected());
		preparationLinesReportOnOrgUnitsEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "preparationLinesReportBiggerProduct", "preparationLinesReportBiggerDate", "preparationLinesReportBiggerTime", "preparationLinesReportBiggerTable", "preparationLinesReportMergeSameLines", "usingSpecialNamesForPreparationPrints", "printSplitPreparationLinesReport", "sortPreparationLinesByPositionInCatalog");
		preparationLinesReportOnWorkstationsEditor.updateData(((SettingsBundle) data).getWorkstations(), WORKSTATION_PROPERTY_NAMES); 
		// All three groups are flagged on every save, whether or not any value differs from what
		// was loaded.
		data.setOrganizationUnitSettingsModified(true); 
		data.setGlobalSettingsModified(true);
		data.setWorkstationsModified(true);
	}
	
	@Override
	public boolean isModified() {
		// Checks organization units first, then workstations, then the checkbox, and stops at the
		// first check that reports a change.
		return preparationLinesReportOnOrgUnitsEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "preparationLinesReportBiggerProduct", "preparationLinesReportBiggerDate", "preparationLinesReportBiggerTime", "preparationLinesReportBiggerTable", "preparationLinesReportMergeSameLines", "usingSpecialNamesForPreparationPrints", "printSplitPreparationLinesReport", "sortPreparationLinesByPositionInCatalog") ||
				preparationLinesReportOnWorkstationsEditor.isModified(((SettingsBundle) data).getWorkstations(), WORKSTATION_PROPERTY_NAMES) ||
				priceVisibleOnOrderPreparationLinesCheckBox.isModified(data.getGlobalSettings().isPriceVisibleOnOrderPreparationLines());
	}
	
}
