/*
 * Builds the settings page for service points and moves its values between the widgets and the
 * shared settings bundle. updateForm creates a checkbox for the global highlight flag and two
 * SettingsItemComponent editors, each bound by property name to the organization unit settings.
 * updateData writes all three values back, and isModified compares them with the stored ones.
 * SettingsPanel clears the panel before calling updateForm, so each rebuild makes new widgets and
 * reassigns the three fields.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.i18n.Localized;

public class SellingServicePointsSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(SellingServicePointsSettingsForm.class);

    /**
     * Reassigned on each updateForm and read by updateData and isModified, so those two need
     * updateForm to have run first.
     */
    private MgCheckBox highlightOccupiedServicePointsCheckBox;
    private SettingsItemComponent servicePointOptionsSelectField;

    private SettingsItemComponent allowMultipleServicePointsField;


    public SellingServicePointsSettingsForm() {
        super(I18n.i18n("SellingServicePointsSettingsForm.Title", "Service points"));
    }

    @Override
    protected void updateForm() {
        highlightOccupiedServicePointsCheckBox
                = new MgCheckBox(I18n.widgetI18n("SellingInCashRegisterSettingsForm.HighlightOccupiedServicePoints",
                "Highlight occupied service points"));
        // The initial state comes from the global settings, unlike the other two editors, which
        // read the organization unit settings.
        highlightOccupiedServicePointsCheckBox.setSelected(data.getGlobalSettings().isHighlightOccupiedServicePoints());
        // The third argument false means the row is shown to every user, with no italic label.
        add(I18n.widgetI18n("SellingInCashRegisterSettingsForm.HighlightOccupiedServicePointsLabel",
                "Occupied service points"), highlightOccupiedServicePointsCheckBox, false);

        // The editor's field is a drop-down over the service point selection options;
        // SettingsPanel gives it an expand checkbox and a common editor row.
        servicePointOptionsSelectField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                JSelectField field = new JSelectField() {
                    @Override
                    public Object getData() {
                        // Returns the selected option object itself as the field's data, so that
                        // value is what gets compared and written back.
                        return getSelectedOption();
                    }
                };

                // Every ServicePointSelectionOption constant is offered in declaration order; the
                // list type compiles only because those constants are Localized.
                List<? extends Localized> list = Arrays.asList(ServicePointSelectionOption.values());
                field.setOptions(list);
                return field;
            }
        };

        allowMultipleServicePointsField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new MgCheckBox(I18n.widgetI18n("SellingServicePointsSettingsForm.MultipleServicePointsCheckBox",
                        "Allow multiple service points selection"));
            }
        };

        // These property names must match the ones used in updateData and isModified, or the field
        // reads and writes different settings.
        servicePointOptionsSelectField.setData(data.getOrganizationUnitSettings(), "servicePointSelectionOption");
        allowMultipleServicePointsField.setData(data.getOrganizationUnitSettings(), "allowMultipleServicePointsSelection");

        add(I18n.widgetI18n("SellingServicePointsSettingsForm.ServicePointOptionsSelectField",
                "When creating an order, selecting a service point is: "), servicePointOptionsSelectField, false);

        add(I18n.widgetI18n("SellingServicePointsSettingsForm.MultipleServicePointsField",
                "Multiple service points: "), allowMultipleServicePointsField, false);
    }

    @Override
    public void updateData() {
        GlobalSettings globalSettings = data.getGlobalSettings();
        globalSettings.setHighlightOccupiedServicePoints(highlightOccupiedServicePointsCheckBox.isSelected());
        servicePointOptionsSelectField.updateData(data.getOrganizationUnitSettings(), "servicePointSelectionOption");
        allowMultipleServicePointsField.updateData(data.getOrganizationUnitSettings(), "allowMultipleServicePointsSelection");
        // The organization unit settings are flagged as modified on every call, even when no value
        // changed.
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        GlobalSettings globalSettings = data.getGlobalSettings();
        // Returns true as soon as any one of the three editors differs from its stored value.
        return servicePointOptionsSelectField.isModified(data.getOrganizationUnitSettings(), "servicePointSelectionOption")
                || allowMultipleServicePointsField.isModified(data.getOrganizationUnitSettings(), "allowMultipleServicePointsSelection")
                || highlightOccupiedServicePointsCheckBox.isModified(globalSettings.isHighlightOccupiedServicePoints());
    }

}
