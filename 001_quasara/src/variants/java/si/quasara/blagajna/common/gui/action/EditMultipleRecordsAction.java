/*
 * Adds a mass-edit action to the edit group that, when fired, builds a popup menu with one item
 * per action registered through addAction and shows it at the mouse pointer. Subclasses supply the
 * table that anchors the menu when the event source is not on screen.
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
import si.quasara.common.gui.mgwidget.MgMenuItem;

public abstract class EditMultipleRecordsAction extends SuperTableAction {

	private List<Action> actions = new ArrayList<>();

	protected EditMultipleRecordsAction() {
		super(ActionGroup.EDIT, I18n.actionI18n("EditMultipleRecordsAction.EditMultipleAction", "Mass edit", "",
			  "Edit multiple records at once"), true, false, true);
	}

	public abstract String getSelectAtLeastTwoMessage();

	public abstract JSuperTable getSuperTable();

	@Override
	public void performAction(ActionEvent e) {
		JPopupMenu popupMenu = new JPopupMenu();
		// The menu is rebuilt on each call, so actions added later appear the next time; with none
		// registered the popup is empty.
		for (Action action : actions) {
			MgMenuItem menuItem = new MgMenuItem(action);
			popupMenu.add(menuItem);
		}
		JComponent component = (JComponent) e.getSource();
		Point mouseLocation = MouseInfo.getPointerInfo().getLocation();

		// fall back to the table when the source is not on screen
		if (component == null || !component.isShowing()) {
			component = getSuperTable();
		}

		// Screen coordinates minus the anchor's screen origin give component-relative ones:
		// pointer at (500, 300) and anchor at (400, 200) gives (100, 100).
		popupMenu.show(component, mouseLocation.x - component.getLocationOnScreen().x,
					   mouseLocation.y - component.getLocationOnScreen().y);
	}

	public void addAction(Action action) {
		actions.add(action);
	}

}
