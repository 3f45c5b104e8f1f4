/*
 * Edits the preparation-lines report settings: one global flag for showing prices on order
 * preparation lines, one workstation property and nine organization-unit properties. updateForm
 * builds the widgets from the shared data bundle. updateData writes them back and marks the
 * global, workstation and organization-unit settings as modified. isModified compares the widgets
 * with the bundle. Each editor's setData, updateData and isModified calls must name the same
 * properties. The organization-unit names are written out in all three places, so a new property
 * has to be added to each list.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PreparationLinesReportOnOrgUnitsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PreparationLinesReportOnWorkstationsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class PreparationLinesReportSettingsForm extends SettingsPanel {
	
    public static final Logger LOG = Logger.getLogger(PreparationLinesReportSettingsForm.class);
    
    private MgCheckBox priceVisibleOnOrderPreparationLinesCheckBox;
    private SettingsItemComponent preparationLinesReportOnWorkstationsEditor;
    private SettingsItemComponent preparationLinesReportOnOrgUnitsEditor;

    /**
     * One array shared by the workstation editor's setData, updateData and isModified calls, so
     * those three calls always name the same properties.
     */
    private static final String [] WORKSTATION_PROPERTY_NAMES = {
        "printNumbersOnPreparations"
    };
    
    public PreparationLinesReportSettingsForm () {
    	super(I18n.i18n("PreparationLinesReportSettingsForm.Title", "Preparation lines report"));
    }
	
	@Override
	public void updateForm() {
        // The widgets are created here and read by updateData and isModified, so updateForm must
        // run before either of them.
        priceVisibleOnOrderPreparationLinesCheckBox = new MgCheckBox(I18n.widgetI18n("SalesOrdersSettingsForm.PriceVisibleOnOrderPreparationLinesLong", "Show prices on order preparation lines"));
        priceVisibleOnOrderPreparationLinesCheckBox.setData(data.getGlobalSettings().isPriceVisibleOnOrderPreparationLines());
        add(I18n.widgetI18n("SalesOrdersSettingsForm.PriceVisibleOnOrderPreparationLines", " "), priceVisibleOnOrderPreparationLinesCheckBox, true);

		// The anonymous subclass supplies the per-entity editor, and the edited workstation is
		// passed on to it.
		preparationLinesReportOnWorkstationsEditor =  new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity forEdit) {
				return  new PreparationLinesReportOnWorkstationsEditor(forEdit);
			}
		};
		preparationLinesReportOnWorkstationsEditor.setData(data.getWorkstations(), WORKSTATION_PROPERTY_NAMES);
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.SellingInCashRegisterOnWorkstationsEditor", "Workstations: "), 
        		preparationLinesReportOnWorkstationsEditor, false);
		
		// Unlike the workstation editor, this factory ignores the entity and builds the editor
		// without it.
		preparationLinesReportOnOrgUnitsEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity forEdit) {
				return new PreparationLinesReportOnOrgUnitsEditor();
			}
		};
		// These nine names must match, in the same order, the lists passed to updateData and
		// isModified below.
		preparationLinesReportOnOrgUnitsEditor.setData (data.getOrganizationUnitSettings(),
				"preparationLinesReportBiggerProduct",
				"preparationLinesReportBiggerDate",
				"preparationLinesReportBiggerTime",
				"preparationLinesReportBiggerTable",
				"preparationLinesReportMergeSameLines",
				"printSplitPreparationLinesReport",
				"manuallyTriggerCourses",
				"sortPreparationLinesByPositionInCatalog",
				"primaryPreparationPointInUse"
				);
		add(I18n.widgetI18n("PreparationLinesReportSettingsForm.PreparationLinesReportOnOrgUnitsEditor", "Organizations: "), 
				preparationLinesReportOnOrgUnitsEditor, false);
	}

	@Override
	public void updateData() {
		GlobalSettings globalSettings = data.getGlobalSettings();
		globalSettings.setPriceVisibleOnOrderPreparationLines(priceVisibleOnOrderPreparationLinesCheckBox.isSelected());
		// The editors write straight into the bundle's organization-unit settings and workstations
		// before the modified flags are set.
		preparationLinesReportOnOrgUnitsEditor.updateData (data.getOrganizationUnitSettings(),
				"preparationLinesReportBiggerProduct",
				"preparationLinesReportBiggerDate",
				"preparationLinesReportBiggerTime",
				"preparationLinesReportBiggerTable",
				"preparationLinesReportMergeSameLines",
				"printSplitPreparationLinesReport",
				"manuallyTriggerCourses",
				"sortPreparationLinesByPositionInCatalog",
				"primaryPreparationPointInUse");
		preparationLinesReportOnWorkstationsEditor.updateData(data.getWorkstations(),
				WORKSTATION_PROPERTY_NAMES);
		// All three flags are set to true unconditionally, even when nothing was changed.
		data.setOrganizationUnitSettingsModified(true);
		data.setGlobalSettingsModified(true);
        data.setWorkstationsModified(true);
	}

	@Override
	public boolean isModified() {
		// Short-circuit OR: organization units are checked first, then workstations, then the
		// price checkbox; the first difference ends the check.
		return preparationLinesReportOnOrgUnitsEditor.isModified(data.getOrganizationUnitSettings(),
				"preparationLinesReportBiggerProduct",
				"preparationLinesReportBiggerDate",
				"preparationLinesReportBiggerTime",
				"preparationLinesReportBiggerTable",
				"preparationLinesReportMergeSameLines",
				"printSplitPreparationLinesReport",
				"manuallyTriggerCourses",
				"sortPreparationLinesByPositionInCatalog",
				"primaryPreparationPointInUse")
			|| preparationLinesReportOnWorkstationsEditor.isModified(data.getWorkstations(), WORKSTATION_PROPERTY_NAMES)
			|| priceVisibleOnOrderPreparationLinesCheckBox.isModified(data.getGlobalSettings().isPriceVisibleOnOrderPreparationLines());
	}
}
