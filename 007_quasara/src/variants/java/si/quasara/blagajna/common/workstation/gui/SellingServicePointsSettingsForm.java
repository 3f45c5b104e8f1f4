/*
 * Builds the service point settings page from two per-organization-unit editors. One chooses a
 * ServicePointSelectionOption and the other toggles multiple service point selection, each bound
 * to one property of the org-unit settings in a SettingsBundle. updateForm must run first, since
 * updateData and isModified use the editors it creates.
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
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.i18n.Localized;

public class SellingServicePointsSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(SellingServicePointsSettingsForm.class);

    private SettingsItemComponent servicePointOptionsSelectField;
    private SettingsItemComponent allowMultipleServicePointsField;

    public SellingServicePointsSettingsForm() {
        super(I18n.i18n("SellingServicePointsSettingsForm.Title", "Service points"));

    }

    @Override
    protected void updateForm() {
        // Factory for each org-unit row: a select field listing every ServicePointSelectionOption
        // value. getData is overridden to return the selected option, so the value read back is
        // the chosen enum constant itself. The entity argument is unused, so every row gets an
        // identical field.
        servicePointOptionsSelectField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                JSelectField field = new JSelectField() {
                    @Override
                    public Object getData() {
                        return getSelectedOption();
                    }
                };
                List<? extends Localized> list = Arrays.asList(ServicePointSelectionOption.values());
                field.setOptions(list);
                return field;
            }
        };
        // Each org-unit row gets a fresh checkbox with the same label; the entity is not used to
        // configure it.
        allowMultipleServicePointsField = new SettingsItemComponent() {
                @Override
                protected GuiField createGuiField(Entity entity) {
                    return new MgCheckBox(I18n.widgetI18n("SellingServicePointsSettingsForm.MultipleServicePointsCheckBox",
                            "Allow multiple service points selection"));
                }
            };
        // The property names are plain strings and must match exactly across setData, updateData
        // and isModified, so that the same property is loaded, saved and compared. data must be a
        // SettingsBundle for the casts to succeed.
        servicePointOptionsSelectField.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "servicePointSelectionOption");
        allowMultipleServicePointsField.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "allowMultipleServicePointsSelection");
        add(I18n.widgetI18n("SellingServicePointsSettingsForm.ServicePointOptionsSelectField",
                "When creating an order, selecting a service point is: "), servicePointOptionsSelectField, false);
        add(I18n.widgetI18n("SellingServicePointsSettingsForm.MultipleServicePointsField", "Multiple service points: "), allowMultipleServicePointsField, false);
    }

    /**
     * Writes both properties back and flags the org-unit settings as modified on every call,
     * whether or not a value changed.
     */
    @Override
    public void updateData() {
        servicePointOptionsSelectField.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "servicePointSelectionOption");
        allowMultipleServicePointsField.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "allowMultipleServicePointsSelection");
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        // Returns true if either editor reports a difference for its property; the second check is
        // skipped when the first is already true.
        return servicePointOptionsSelectField.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "servicePointSelectionOption") ||
                allowMultipleServicePointsField.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "allowMultipleServicePointsSelection");
    }
}
