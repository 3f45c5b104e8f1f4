/*
 * Settings page for the guest-presence header name, address and city of the organization units.
 * updateForm creates a SettingsItemComponent whose editor is built from the
 * OrganizationUnitSettings entity it is given, then loads it with the three property names.
 * isModified compares the component with the settings, and updateData writes it back and flags the
 * organization-unit settings as modified; both need the component that updateForm created.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuestPresenceOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class GuestPresenceSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(GuestPresenceSettingsForm.class);

    private SettingsItemComponent guestPresenceOnOrgUnitEditor;

    public GuestPresenceSettingsForm() {
        super(I18n.i18n("GuestPresenceSettingsForm.Title", "Guest presence"));
    }


    @Override
    protected void updateForm() {
        guestPresenceOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                // The cast relies on the component being loaded from getOrganizationUnitSettings;
                // any other Entity type throws ClassCastException.
                return new GuestPresenceOnOrgUnitEditor((OrganizationUnitSettings) entity);
            }
        };
        guestPresenceOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), "guestPresenceHeaderName", "guestPresenceHeaderAddress", "guestPresenceHeaderCity");

        add(I18n.widgetI18n("InventorySettingsForm.InventoryRevisionOnOrgUnitEditor","Organizations: "), guestPresenceOnOrgUnitEditor, false);
    }

    @Override
    protected void updateData() {
        // The three names must stay in the same order as in setData and isModified.
        guestPresenceOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), "guestPresenceHeaderName", "guestPresenceHeaderAddress", "guestPresenceHeaderCity");
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return guestPresenceOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), "guestPresenceHeaderName", "guestPresenceHeaderAddress", "guestPresenceHeaderCity");
    }
}
