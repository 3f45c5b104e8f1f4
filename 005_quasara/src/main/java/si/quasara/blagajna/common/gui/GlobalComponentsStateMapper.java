/*
 * Keeps a two-way binding between settings widgets and a ComponentStatesContainer, keyed by
 * ComponentKey. Widgets are registered with addComponent, which sorts them into one map per value
 * kind by their runtime type. updateState copies each widget's current value into the container,
 * and updateComponents copies stored values back into the widgets. Both pass the same middleFix
 * with each key, so one mapper reads and writes only the values stored under that middleFix.
 */
package si.quasara.blagajna.common.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.util.ComponentStatesContainer;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class GlobalComponentsStateMapper {
	private Map<ComponentKey, MgTextField>	stringSettingsComponentMapping	= new HashMap<>();
	private Map<ComponentKey, MgIntegerField>	integerSettingsComponentMapping	= new HashMap<>();
	private Map<ComponentKey, JToggleButton> booleanSettingsComponentMapping	= new HashMap<>();
	private Map<ComponentKey, MgComboBox> enumSettingsComponentMapping	= new HashMap<>();
	private Map<ComponentKey, JSelectField> selectFieldSettingsComponentMapping	= new HashMap<>();

	private ComponentStatesContainer statesContainer;
	private String		            middleFix;

	public GlobalComponentsStateMapper(ComponentStatesContainer statesContainer, String middleFix) {
		this.statesContainer = statesContainer;
		this.middleFix = middleFix;
	}

	public void updateState() {
		for (Entry<ComponentKey, MgTextField> dataField : stringSettingsComponentMapping.entrySet()) {
			statesContainer.setSettingValue(dataField.getKey(), middleFix, dataField.getValue().getText());
		}
		for (Entry<ComponentKey, MgIntegerField> dataField : integerSettingsComponentMapping.entrySet()) {
			statesContainer.setSettingValue(dataField.getKey(), middleFix, dataField.getValue().getText());
		}
		for (Entry<ComponentKey, JToggleButton> dataField : booleanSettingsComponentMapping.entrySet()) {
			statesContainer.setSettingValue(dataField.getKey(), middleFix, dataField.getValue().isSelected());
		}
		for (Entry<ComponentKey, MgComboBox> dataField : enumSettingsComponentMapping.entrySet()) {
			// The combo's selected item must be an enum constant; only its name() is stored, e.g.
			// the text "B" for a constant B.
			statesContainer.setSettingValue(dataField.getKey(), middleFix, ((Enum)dataField.getValue().getSelectedItem()).name());
		}
		for (Entry<ComponentKey, JSelectField> dataField : selectFieldSettingsComponentMapping.entrySet()) {
			// Same name-based storage as the combo boxes, taken from the selected option.
			statesContainer.setSettingValue(dataField.getKey(), middleFix, ((Enum)dataField.getValue().getSelectedOption()).name());
		}
	}

	public void updateComponents() {
		for (Entry<ComponentKey, MgTextField> dataField : stringSettingsComponentMapping.entrySet()) {
			// A missing string setting shows as an empty field rather than null.
			dataField.getValue().setText(StringUtils.emptyIfNull(statesContainer
					.getStringSettingValue(dataField.getKey(), middleFix)));
		}
		for (Entry<ComponentKey, MgIntegerField> dataField : integerSettingsComponentMapping.entrySet()) {
			dataField.getValue().setValue(statesContainer
					.getIntegerSettingValue(dataField.getKey(), middleFix));
		}
		for (Entry<ComponentKey, JToggleButton> dataField : booleanSettingsComponentMapping.entrySet()) {
			// A missing boolean setting unchecks the button.
			dataField.getValue().setSelected(ObjectUtils.coalesce(statesContainer
					.getBooleanSettingValue(dataField.getKey(), middleFix), false));
		}
		for (Entry<ComponentKey, MgComboBox> dataField : enumSettingsComponentMapping.entrySet()) {
			// Walks the constants of the key's value class and selects the one whose name equals
			// the stored string; with stored "B" and constants A, B only B is selected, and when
			// nothing matches the combo keeps its previous selection.
			for(Object enumConstant : dataField.getKey().getValueClazz().getEnumConstants()){
				if(((Enum)enumConstant).name().equals(statesContainer.getStringSettingValue(dataField.getKey(), middleFix))){
					dataField.getValue().setSelectedItem(enumConstant);
				}
			}
		}
		for (Entry<ComponentKey, JSelectField> dataField : selectFieldSettingsComponentMapping.entrySet()) {
			for(Object enumConstant : dataField.getKey().getValueClazz().getEnumConstants()){
				if(((Enum)enumConstant).name().equals(statesContainer.getStringSettingValue(dataField.getKey(), middleFix))) {
					dataField.getValue().setSelectedOption(enumConstant);
				}
			}
		}
	}

	public void addComponent(ComponentKey componentKey, JComponent field) {
		// MgIntegerField is tested before MgTextField, so a component matching both is bound as an
		// integer setting.
		if (field instanceof MgIntegerField) {
			integerSettingsComponentMapping.put(componentKey, (MgIntegerField) field);
		} else if (field instanceof MgTextField) {
			stringSettingsComponentMapping.put(componentKey, (MgTextField) field);
		} else if (field instanceof MgComboBox) {
			enumSettingsComponentMapping.put(componentKey, (MgComboBox) field);
		} else if (field instanceof JSelectField) {
			selectFieldSettingsComponentMapping.put(componentKey, (JSelectField) field);
		} else if (field instanceof MgCheckBox) {
			// Check boxes and radio buttons share the boolean map; a component of any other type
			// is ignored, and re-adding a key of the same kind replaces the earlier widget.
			booleanSettingsComponentMapping.put(componentKey, (MgCheckBox) field);
		} else if (field instanceof MgRadioButton) {
			booleanSettingsComponentMapping.put(componentKey, (MgRadioButton) field);
		}
	}
}
