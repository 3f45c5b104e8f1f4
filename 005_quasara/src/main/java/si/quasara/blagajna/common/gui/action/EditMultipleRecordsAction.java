/*
 * Table action that offers a popup menu of the actions registered through addAction, shown at the
 * mouse pointer. performAction rejects selections of fewer than two rows with the subclass's user
 * message. It then builds a fresh menu item for each registered action, in registration order.
 */
package si.quasara.blagajna.common.gui.action;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgMenuItem;

public abstract class EditMultipleRecordsAction extends SuperTableAction {
  private List<Action> actions = new ArrayList<Action>();

  protected EditMultipleRecordsAction() {
    super(ActionGroup.EDIT,
            I18n.actionI18n("EditMultipleRecordsAction.EditMultipleAction", "Mass edit", "", "Edit multiple records at once"),
            true, false, true);
  }

  public abstract String getSelectAtLeastTwoMessage();

  public abstract JSuperTable getSuperTable();

  public void performAction(ActionEvent e) {
    if( getSuperTable().getSelectedRowCount() < 2 ) {
      throw new UserException(getSelectAtLeastTwoMessage());
    }
    JPopupMenu actionsPopupMenu = new JPopupMenu();
    for( Action action : actions ) {
      MgMenuItem menuItem = new MgMenuItem(action);
      actionsPopupMenu.add(menuItem);
    }
    JComponent sourceComponent = (JComponent) e.getSource();
    Point mouseLocationOnScreen = MouseInfo.getPointerInfo().getLocation();
    // getLocationOnScreen only works on a component that is showing, so a null or hidden source
    // falls back to the table.
    if( sourceComponent == null || !sourceComponent.isShowing() ) {
      sourceComponent = getSuperTable();
    }
    // Popup coordinates are relative to the component: a pointer at screen (500, 300) over a
    // component at (400, 250) places the menu at (100, 50).
    actionsPopupMenu.show(sourceComponent, mouseLocationOnScreen.x - sourceComponent.getLocationOnScreen().x, mouseLocationOnScreen.y - sourceComponent.getLocationOnScreen().y);
  }

  public void addAction(Action action) {
    actions.add(action);
  }
}
