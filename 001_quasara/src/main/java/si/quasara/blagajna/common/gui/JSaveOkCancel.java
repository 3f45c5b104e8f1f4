/*
 * Extends the OK/Cancel button bar with a Save button, bound to F8 and carrying the "Save" action
 * command. Enabling, visibility, focusability and privilege calls are mirrored onto Save. Every
 * path that enables Save goes through setSaveEnabled, which ANDs the request with the saveDisabled
 * flag, so disableSave keeps Save off permanently.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgButton;

public class JSaveOkCancel extends JOkCancel {

  public static final String SAVE_ACTION_COMMAND = "Save";
  private MgButton saveButton;
  private boolean saveDisabled = false;

  public JSaveOkCancel() {
    saveButton = new MgButton(I18n.widgetI18n("JSaveOkClose.SaveButton", "&Save", "Save", "/icons16/Save-icon_16x16.png"), SAVE_ACTION_COMMAND);
    // Index 0 puts Save before the buttons that are already in the bar.
    add(saveButton, 0);

    // Save clicks are handed to a ForwardingActionListener bound to this bar.
    ActionListener actionListener = new ForwardingActionListener(JSaveOkCancel.this);
    saveButton.addActionListener(actionListener);
    saveButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
  }

  public void setOkAndSaveEnabled(boolean enabled) {
    setOkEnabled(enabled);
    setSaveEnabled(enabled);
  }

  public void setOkAndSaveVisible(boolean enabled) {
    setOkVisible(enabled);
    setSaveVisible(enabled);
  }

  private void setSaveVisible(boolean enabled) {
    saveButton.setVisible(enabled);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // The parent's buttons are switched first, then Save, which still respects the saveDisabled
    // veto.
    super.setEnabled(enabled);
    setSaveEnabled(enabled);
  }

  /**
   * Ok button will stay enabled, but save button, no matter what, will stay disabled.
   */
  public void disableSave() {
    saveDisabled = true;
    setSaveEnabled(false);
  }

  private void setSaveEnabled(boolean enabled) {
    // Example: after disableSave, setEnabled(true) yields true && !true = false, so Save stays
    // disabled.
    saveButton.setEnabled(enabled && !saveDisabled);
  }

  @Override
  public void setFocusable(boolean focusable) {
    super.setFocusable(focusable);
    saveButton.setFocusable(focusable);
  }

  public MgButton getSaveButton() {
    return saveButton;
  }

  /**
   * Set from which privilege, user has to have right to add/edit/delete.
   *
   * It will set it on the ok and save buttons.
   */
  public void setPrivilege(Privilege privilege) {
    getOkButton().setPrivilege(privilege);
    getSaveButton().setPrivilege(privilege);
  }

}
