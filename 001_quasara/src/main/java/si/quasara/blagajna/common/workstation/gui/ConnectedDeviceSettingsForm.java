/*
 * Settings page for the devices attached to each workstation: weight scale, iButton reader, card
 * reader and POS display. updateForm builds a SettingsItemComponent whose rows each get a
 * WorkstationConnectedDeviceEditor, loads it from data.getWorkstations() and adds it to the panel.
 * updateData writes the component back to the workstations, and isModified compares the component
 * with them. All three methods use the same PROPERTY_NAMES array. updateForm must run before the
 * other two, because it is what creates the component they dereference.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.common.workstation.gui.settingseditors.WorkstationConnectedDeviceEditor;
import si.quasara.common.data.Entity;

public class ConnectedDeviceSettingsForm extends SettingsPanel {
  
  public static final Logger LOG = Logger.getLogger(ConnectedDeviceSettingsForm.class);

  private SettingsItemComponent connectedDeviceComponent;
  
  /**
   * This one array is passed to setData, updateData and isModified, so adding or removing a name
   * changes what is loaded, written back and compared.
   */
  private static final String[] PROPERTY_NAMES = new String[] {"weightscaleType", 
      "weightscalePort", "weightscaleDialogAutoCloseSeconds", "iButtonReaderType", 
      "iButtonReaderPort", "cardReaderType", "cardReaderPort", "posDisplayType", "posDisplayPort"};
  
  public ConnectedDeviceSettingsForm() {
    super(I18n.i18n("ConnectedDeviceSettingsForm.Title", "Connected device"));
  }

  @Override
  protected void updateForm() {
    connectedDeviceComponent = new SettingsItemComponent() {
      
      @Override
      protected GuiField createGuiField(Entity e) {
        return new WorkstationConnectedDeviceEditor();
      }
    };
    connectedDeviceComponent.setData(data.getWorkstations(), PROPERTY_NAMES);
    add(I18n.widgetI18n("ConnectedDeviceSettingsForm.WorkstationSettingsLabel", "Workstation settings"), connectedDeviceComponent, true);
  }

  @Override
  protected void updateData() {
    // The flag is taken from isModified before updateData is called, so it reflects the form
    // against the workstations as they were before this write-back.
    boolean modified = isModified();
    connectedDeviceComponent.updateData(data.getWorkstations(), PROPERTY_NAMES);
    data.setWorkstationsModified(modified);
  }

  @Override
  public boolean isModified() {
    return connectedDeviceComponent.isModified(data.getWorkstations(), PROPERTY_NAMES);
  }

}
