/*
 * Shows one editor that sets, for each organization unit in the inherited SettingsBundle, its
 * servicePointSelectionOption property through a select field listing every
 * ServicePointSelectionOption constant. updateForm must run first to create the component that
 * updateData and isModified use, and updateData marks the organization unit settings modified.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.i18n.Localized;

public class SellingServicePointsSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(SellingServicePointsSettingsForm.class);

	private SettingsItemComponent servicePointOptionsSelectField;

	public SellingServicePointsSettingsForm() {
		super(I18n.i18n("SellingServicePointsSettingsForm.Title", "Service points"));
	}

	@Override
	protected void updateForm() {
		servicePointOptionsSelectField = new SettingsItemComponent() {
			
			@Override
			protected GuiField createGuiField(Entity entity) {
				JSelectField field = new JSelectField() {
					// Returns the chosen option itself, so the generic component reads the enum
					// constant as the field's value.
					@Override
					public Object getData() {
						return getSelectedOption();
					}
				};
				
				// The list of constants is cast to List<Object> to pass it as options; the cast
				// cannot be checked at runtime, hence the suppressed warning.
				List<? extends Localized> list = Arrays.asList(ServicePointSelectionOption.values());
				@SuppressWarnings("unchecked")
				List<Object> list2 = (List<Object>) list;
				
				field.setOptions(list2);
				return field;
			}
		};
		// This property name must be the same string given to updateData and isModified so all
		// three read and write the same property.
		servicePointOptionsSelectField.setData(((SettingsBundle<?>)data).getOrganizationUnitSettings(), "servicePointSelectionOption");
		add(I18n.widgetI18n("SellingServicePointsSettingsForm.ServicePointOptionsSelectField", "When creating an order, selecting a service point is: "), servicePointOptionsSelectField, false);
	}

	@Override
	public void updateData() {
		servicePointOptionsSelectField.updateData(((SettingsBundle<?>)data).getOrganizationUnitSettings(), "servicePointSelectionOption");
		// Set on every call, even if no selection changed.
		data.setOrganizationUnitSettingsModified(true);
	}

	@Override
	public boolean isModified() {
		return servicePointOptionsSelectField.isModified(((SettingsBundle<?>)data).getOrganizationUnitSettings(), "servicePointSelectionOption");
	}
}
