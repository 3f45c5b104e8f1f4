/*
 * Settings page for the external PMS and related service connections held on organization unit
 * settings: service address and port, transfer and mirroring switches, and the keys, accounts and
 * credentials for several named services. updateForm creates a SettingsItemComponent that gives
 * each row an ExternalPMSOnOrgUnitEditor and loads it from data.getOrganizationUnitSettings().
 * updateData records whether anything changed and then writes the component back, and isModified
 * does the comparison. Every call passes the same PROPERTY_NAMES array, and the component exists
 * only after updateForm has run.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ExternalPMSOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class ExternalPMSServiceSettingsForm extends SettingsPanel {

  public static final Logger LOG = Logger.getLogger(ExternalPMSServiceSettingsForm.class);

  private SettingsItemComponent organizationUnitComponent;
  
  /**
   * One array serves setData, updateData and isModified, so a name added here is loaded, saved and
   * checked for changes in the same call pattern.
   */
  private static final String[] PROPERTY_NAMES = new String[] {"pmsServiceIp",
      "pmsServicePort", "pmsServiceProductTransfer", "pmsServiceMirrorDocuments",
      "pmsServiceMirrorService", "pmsServiceUnikumToken", "pmsServiceUnikumObject",
      "pmsServiceUnikumUsercode", "pmsServiceUnikumSellingPoint",
      "pmsServiceGastrodatBelegungFilename", "pmsServiceGastrodatLeistungFilename",
      "pmsServiceGastrodatLeistungGrouping", "bentralApiKey", 
      "rentlioApiKey", "rentlioPropertyId",
      "mSDynamicsUri", "mSDynamicsUsername", "mSDynamicsPassword",  
      "mSDynamicsBusCode", "mSDynamicsPostDocument",
      "clockApiUser", "clockApiKey", "clockSubscriptionId",
      "clockAccountId", "clockChargeTemplateId"};
  
  
  public ExternalPMSServiceSettingsForm() {
    super(I18n.i18n("Settings.ExternalPMSServiceSettingsForm.Name", "External PMS service"));
  }

  @Override
  protected void updateForm() {
    organizationUnitComponent = new SettingsItemComponent() {
      @Override
      protected GuiField createGuiField(Entity e) {
        return new ExternalPMSOnOrgUnitEditor();   
      }
    };
    organizationUnitComponent.setData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
    add(I18n.widgetI18n("ExternalPMSServiceSettingsForm.OrgUnitSettingsLabel", "Org. unit settings"), organizationUnitComponent, true);
  }

  @Override
  protected void updateData() {
    // The argument isModified() is evaluated before the next line's updateData, so the modified
    // flag compares the form with the settings as they were before the write-back; swapping the
    // two lines would compare against data already updated.
    data.setOrganizationUnitSettingsModified(isModified());
    organizationUnitComponent.updateData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
  }

  @Override
  public boolean isModified() {
    return organizationUnitComponent.isModified(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
  }
}
