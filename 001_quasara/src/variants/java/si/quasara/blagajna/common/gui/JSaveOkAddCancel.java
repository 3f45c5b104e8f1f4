/*
 * Adds an "Add + new" button to the Save/OK/Cancel bar at container index 2. The button is bound
 * to the Insert key, restricted by Privilege.EDIT_DATA and handed to a ForwardingActionListener
 * with the "Add" command. setEnabled and setFocusable are chained so the parent bar's buttons
 * update first, then Add.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgButton;

public class JSaveOkAddCancel extends JSaveOkCancel {

  public static final String ADD_ACTION_COMMAND = "Add";
  public static final String ADD_ACTION_ACCELERATOR = "INSERT";
  private MgButton addButton;
  private boolean addDisabled = false;

  public JSaveOkAddCancel() {
    addButton = new MgButton(I18n.widgetI18n("JSaveOkAddCancel.AddButton",
            "&Add + new", "Add + new (Ins)"), ADD_ACTION_COMMAND);
    addButton.setAccelerator(KeyStroke.getKeyStroke(ADD_ACTION_ACCELERATOR));
    add(addButton, 2);

    ActionListener actionListener = new ForwardingActionListener(JSaveOkAddCancel.this);
    addButton.addActionListener(actionListener);
    addButton.setPrivilege(Privilege.EDIT_DATA);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    setAddEnabled(enabled);
  }

  private void setAddEnabled(boolean enabled) {
    // addDisabled vetoes enabling Add the same way saveDisabled does for Save.
    addButton.setEnabled(enabled && !addDisabled);
  }

  @Override
  public void setFocusable(boolean focusable) {
    super.setFocusable(focusable);
    addButton.setFocusable(focusable);
  }

}
