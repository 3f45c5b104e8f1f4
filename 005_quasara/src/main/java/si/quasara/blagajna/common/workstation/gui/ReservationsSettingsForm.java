/*
 * Builds the reservations page of the settings panel, where one SettingsItemComponent edits five
 * reservation fields on the organization unit settings of the shared data. updateForm binds the
 * component to those settings, updateData writes its edits back, and isModified compares it with
 * the stored values. The same five field names must therefore be passed in all three calls.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ReservationsOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class ReservationsSettingsForm extends SettingsPanel {

  public static final Logger LOG = Logger.getLogger(ReservationsSettingsForm.class);
  private SettingsItemComponent reservationsOnOrgUnitEditor;
    
  public ReservationsSettingsForm() {
    super(I18n.i18n("ReservationsSettingsForm.Title", "Reservations"));
  }

  @Override 
  protected void updateForm() {
    // The anonymous subclass supplies the editor widget; it ignores its Entity argument and builds
    // a new ReservationsOnOrgUnitEditor each time it is called.
    reservationsOnOrgUnitEditor = new SettingsItemComponent() {
      @Override 
      protected GuiField createGuiField(Entity data) {
        return new ReservationsOnOrgUnitEditor();
      }
    };
    reservationsOnOrgUnitEditor.setData(this.data.getOrganizationUnitSettings(), 
        "defaultReservationDuration", "defaultReservationTimeRounding", "reservationStartTime", "reservationStopTime", "reservationResourceTypes");
    add(I18n.widgetI18n("ReservationsSettingsForm.ReservationsOnOrgUnitEditor", "Organizations: "),
        reservationsOnOrgUnitEditor, false);
  }
  
  @Override
  protected void updateData() {
    reservationsOnOrgUnitEditor.updateData(this.data.getOrganizationUnitSettings(), 
        "defaultReservationDuration", "defaultReservationTimeRounding", "reservationStartTime", "reservationStopTime", "reservationResourceTypes");
    // The flag is raised on every call, whether or not any value actually changed.
    this.data.setOrganizationUnitSettingsModified(true);
  }
  
  @Override 
  public boolean isModified() {
    return reservationsOnOrgUnitEditor.isModified(this.data.getOrganizationUnitSettings(), 
        "defaultReservationDuration", "defaultReservationTimeRounding", "reservationStartTime", "reservationStopTime", "reservationResourceTypes");
  }
}
