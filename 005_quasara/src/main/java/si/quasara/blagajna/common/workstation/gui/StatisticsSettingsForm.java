/*
 * Settings form with one expandable row that edits the daily24hSaleShownInStatisticsForTodayForm
 * property of the bundle's organization unit settings through checkboxes. updateForm() builds and
 * loads the row. updateData() writes the value back and flags the settings as modified, and
 * isModified() compares the row with the stored value; both of these need updateForm() to have run
 * first.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class StatisticsSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(StatisticsSettingsForm.class);
	
	private SettingsItemComponent show24hDailyStatisticsCheckBox;
	
	
	public StatisticsSettingsForm() {
		super(I18n.i18n("StatisticsSettingsForm.Title", "Statistics"));
	}

	
	@Override
	protected void updateForm() {
		// Creates a new item component on every rebuild, because SettingsPanel clears all children
		// beforehand. Every field it creates is a checkbox, whatever the entity.
		show24hDailyStatisticsCheckBox = new SettingsItemComponent() {

			@Override
			protected GuiField createGuiField(Entity entity) {
				return new MgCheckBox(I18n.widgetI18n("StatisticsSettingsForm.Show24hDailyStatisticsCheckBoxLong", 
						"Show 24h daily statistics in statiscisc for today form"));
			} 
		};
		show24hDailyStatisticsCheckBox.setData(data.getOrganizationUnitSettings(), 
				"daily24hSaleShownInStatisticsForTodayForm");
		add(I18n.widgetI18n("StatisticsSettingsForm.Show24hDailyStatisticsCheckBox", "Statistics for today form: "),
				show24hDailyStatisticsCheckBox, false);
	}

	
	@Override
	protected void updateData() {
		show24hDailyStatisticsCheckBox.updateData(data.getOrganizationUnitSettings(), 
				"daily24hSaleShownInStatisticsForTodayForm");
		data.setOrganizationUnitSettingsModified(true);
	}

	
	@Override
	public boolean isModified() {
		return show24hDailyStatisticsCheckBox.isModified(data.getOrganizationUnitSettings(), 
				"daily24hSaleShownInStatisticsForTodayForm");
	}

}
