/*
 * Builds a scrollable Swing form with one label-and-editor row per export setting key, choosing
 * the editor from the key's value class: a text field for String, an integer field for Integer, a
 * combo box for enums and a check box for Boolean. Each editor is prefilled from the given
 * settings for the selected data type and registered with a GlobalComponentsStateMapper built over
 * the same settings. Edits stay in the components until updateSettings hands them to that mapper,
 * and an optional note appears above the rows.
 */
package si.quasara.blagajna.common.util.export;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import si.quasara.blagajna.common.gui.GlobalComponentsStateMapper;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;

public class ExportSettingsForm extends JPanel {

    private ExportDataType dataType;
    private ExportSettings settings;
    /**
     * Holds every editor created in the constructor, keyed by its setting, so it must exist before
     * the loop registers components.
     */
    private GlobalComponentsStateMapper globalComponentsStateMapper;

    public ExportSettingsForm(List<ExportSettingKey> settingsList, ExportSettings settings, ExportDataType selectedDataType) {
        this(settingsList, settings, selectedDataType, null);
    }

    public ExportSettingsForm(List<ExportSettingKey> settingsList, ExportSettings settings, ExportDataType selectedDataType, String note) {
        super(new BorderLayout());
        JPanel scrollablePanel = new JPanel();
        scrollablePanel.setLayout(new BoxLayout(scrollablePanel, BoxLayout.Y_AXIS));
        // Two columns with one row per key, so labels and editors alternate left and right; e.g.
        // three keys give a 3x2 grid with 5 px gaps.
        JPanel mainPanel = new JPanel(new GridLayout(settingsList.size(), 2, 5, 5));

        dataType = selectedDataType;

        this.settings = settings;
        // selectedDataType must be non-null, since its toString is taken here.
        this.globalComponentsStateMapper = new GlobalComponentsStateMapper(settings, dataType.toString());

        for (ExportSettingKey exportSetting : settingsList) {
            mainPanel.add(new MgLabel(exportSetting.getExportLabel()));
            if (exportSetting.getValueClazz().equals(String.class)) {
                MgTextField field = new MgTextField(settings.getStringSettingValue(exportSetting, dataType));
                globalComponentsStateMapper.addComponent(exportSetting, field);
                mainPanel.add(field);
            } else if (exportSetting.getValueClazz().equals(Integer.class)) {
                MgIntegerField field = new MgIntegerField(settings.getIntegerSettingValue(exportSetting, dataType), 1);
                globalComponentsStateMapper.addComponent(exportSetting, field);
                mainPanel.add(field);
            } else if (exportSetting.getValueClazz().isEnum()) {
                MgComboBox field = new MgComboBox(exportSetting.getValueClazz().getEnumConstants());
                field.setRenderer(new LocalizedListCellRenderer());
                // Enum values are stored as strings; a null value leaves the combo's initial
                // selection unchanged.
                String value = settings.getStringSettingValue(exportSetting, dataType);
                if (value != null) {
                    field.setSelectedItem(PartyCodingType.valueOf(value));
                }
                globalComponentsStateMapper.addComponent(exportSetting, field);
                mainPanel.add(field);
            } else if (exportSetting.getValueClazz().equals(Boolean.class)) {
                MgCheckBox checkBox = new MgCheckBox("");
                Boolean value = settings.getBooleanSettingValue(exportSetting, dataType);
                // A missing Boolean shows as unchecked instead of failing on unboxing.
                checkBox.setSelected(value != null ? value.booleanValue() : false);
                globalComponentsStateMapper.addComponent(exportSetting, checkBox);
                mainPanel.add(checkBox);
            }
        }
        // The note is added first because the BoxLayout stacks children top to bottom in add
        // order.
        if (note != null && note.length() > 0) {
            JPanel notePanel = new JPanel(new GridLayout(1, 1, 5, 5));
            MgLabel noteLabel = new MgLabel(note);
            notePanel.add(noteLabel);
            scrollablePanel.add(notePanel);
        }
        scrollablePanel.add(mainPanel);
        BorderAlignedPanel panel = new BorderAlignedPanel(scrollablePanel, "North");
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    }

    /**
     * The constructor only reads settings, so call this to have the edited values applied.
     */
    public void updateSettings() {
        globalComponentsStateMapper.updateState();
    }
}
