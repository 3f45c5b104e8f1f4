/*
 * Builds the general selling settings panel from two global checkboxes and two organization-unit
 * editors, one for the catalog and one for languages and currencies. updateForm creates and fills
 * them, updateData copies their values back and flags both settings groups as modified, and
 * isModified reports any difference. The checkboxes take their starting values from
 * GlobalSettings.getInstance(), while writes and comparisons go through data.getGlobalSettings().
 * The inherited data is cast to SettingsBundle to reach the organization-unit settings, so any
 * other type makes the cast throw ClassCastException. The fields are set only in updateForm, which
 * must run first.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.CurrencySettingsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsGuiUtils;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.product.catalog.gui.CatalogComboBox;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class SellingGeneralSettingsForm extends SettingsPanel
{
	public static final Logger LOG = Logger.getLogger(SellingGeneralSettingsForm.class);
	
	private MgCheckBox useWorkstationGroupsCheckBox;
	private MgCheckBox useNonTaxableTaxRateCheckBox;
	private SettingsItemComponent catalogComboBox;
	private SettingsItemComponent currencyField;
	
	
	public SellingGeneralSettingsForm()
	{
		super(I18n.i18n("SellingGeneralSettingsForm.Title", "General"));
	}
	

	@Override
	protected void updateForm()
	{
		useWorkstationGroupsCheckBox = new MgCheckBox(I18n.widgetI18n("SellingGeneralSettingsForm.UseWorkstationGroupsCheckBox", "Use workstation groups"));
		SettingsGuiUtils.decorateServiceItem(useWorkstationGroupsCheckBox);
		useWorkstationGroupsCheckBox.setData(GlobalSettings.getInstance().isUseWorkstationGroups());
		add(I18n.widgetI18n("SellingGeneralSettingsForm.UseWorkstationGroupsCheckBox"), useWorkstationGroupsCheckBox, true);
		
		useNonTaxableTaxRateCheckBox = new MgCheckBox(I18n.widgetI18n("SellingGeneralSettingsForm.UseNonTaxableTaxRateCheckBox", "Use workstation groups"));
		SettingsGuiUtils.decorateServiceItem(useNonTaxableTaxRateCheckBox);
		useNonTaxableTaxRateCheckBox.setData(GlobalSettings.getInstance().isUseNonTaxableSellingTaxRate());
		add(I18n.widgetI18n("SellingGeneralSettingsForm.UseNonTaxableTaxRateCheckBoxLabel"), useNonTaxableTaxRateCheckBox, true);
		
		// Wraps a CatalogComboBox bound to the single property "catalog"; updateData and
		// isModified must use the same name.
		catalogComboBox = new SettingsItemComponent()
		{
			@Override
			protected GuiField createGuiField(Entity entity)
			{
				return new CatalogComboBox();
			}
		};
		// The cast fails with ClassCastException unless data is a SettingsBundle.
		catalogComboBox.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "catalog");
		add(I18n.widgetI18n("SellingGeneralSettingsForm.CatalogComboBox", "Catalog: "), catalogComboBox, false);
		
		currencyField = new SettingsItemComponent()
		{
			@Override
			protected GuiField createGuiField(Entity entity)
			{
				return new CurrencySettingsEditor();
			}
		};
		// One CurrencySettingsEditor handles four properties. This list is repeated in updateData
		// and isModified, so all three places must change together.
		currencyField.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "defaultLanguage", "languages", "currency", "visibleCurrencies");
		add(I18n.widgetI18n("SellingGeneralSettingsForm.LanguagesAndCurrenciesField", "Languages and currencies: "), currencyField, true);
	}

	
	@Override
	protected void updateData()
	{
		// Writes go to data.getGlobalSettings(), not to the GlobalSettings singleton that supplied
		// the starting values.
		data.getGlobalSettings().setUseWorkstationGroups(useWorkstationGroupsCheckBox.isSelected());
		data.getGlobalSettings().setUseNonTaxableSellingTaxRate(useNonTaxableTaxRateCheckBox.isSelected());
		catalogComboBox.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "catalog");
		currencyField.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "defaultLanguage", "languages", "currency", "visibleCurrencies");
		// Both modified flags are set on each save, whether or not any value differs.
		data.setOrganizationUnitSettingsModified(true);
		data.setGlobalSettingsModified(true);
	}
	

	@Override
	public boolean isModified()
	{
		// Stops at the first changed item, checking the checkboxes first. Example: if only the
		// catalog differs, the three earlier checks return false and the catalog check returns
		// true.
		return useWorkstationGroupsCheckBox.isModified(data.getGlobalSettings().isUseWorkstationGroups()) ||
			useNonTaxableTaxRateCheckBox.isModified(data.getGlobalSettings().isUseNonTaxableSellingTaxRate()) ||
			currencyField.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "defaultLanguage", "languages", "currency", "visibleCurrencies") ||
			catalogComboBox.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "catalog");
	}
}
