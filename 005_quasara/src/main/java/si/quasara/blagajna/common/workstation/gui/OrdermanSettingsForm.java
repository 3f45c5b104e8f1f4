/*
 * Builds the Orderman settings page, which edits two organization-unit properties,
 * ordermanServerUrl and ordermanPaymentMethodSelectionOnReceipt, through a single
 * SettingsItemComponent. updateForm creates that component and loads it from the shared data.
 * isModified compares it against the data, and updateData writes it back. updateForm must run
 * before the other two methods, because the component field is only assigned there.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.OrdermanOnOrgUnitsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class OrdermanSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(OrdermanSettingsForm.class);
    private SettingsItemComponent organizationUnitOrdermanComponent;
    
    public OrdermanSettingsForm() {
        super(I18n.i18n("OrdermanSettingsForm.Title", "Orderman"));
    }

    @Override
    protected void updateForm() {
        // The anonymous subclass gives each entity a fresh OrdermanOnOrgUnitsEditor and does not
        // use the entity argument.
        organizationUnitOrdermanComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new OrdermanOnOrgUnitsEditor();
            }
        };
        // The same two property names are repeated in updateData and isModified, so all three
        // calls must be changed together.
        organizationUnitOrdermanComponent.setData(data.getOrganizationUnitSettings(), "ordermanServerUrl", "ordermanPaymentMethodSelectionOnReceipt");
        add(I18n.widgetI18n("OrdermanSettingsForm.OrganizationUnitOrdermanSettings","Organization unit settings"), organizationUnitOrdermanComponent, true);
    }

    @Override
    protected void updateData() {
        data.getGlobalSettings();
        organizationUnitOrdermanComponent.updateData(data.getOrganizationUnitSettings(), "ordermanServerUrl", "ordermanPaymentMethodSelectionOnReceipt");
        // Both flags are set on every call, whether or not isModified reported a change.
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return organizationUnitOrdermanComponent.isModified(data.getOrganizationUnitSettings(), "ordermanServerUrl", "ordermanPaymentMethodSelectionOnReceipt");
    }
}
