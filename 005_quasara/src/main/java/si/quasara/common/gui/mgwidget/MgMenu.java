/*
 * A menu whose label comes from a WidgetI18n and which can also act as a clickable entry. When a
 * mouse release or menu-drag release reaches it while its popup has no children and it is enabled,
 * it fires its own action event. Every action event is recorded in ActionCommandLog before
 * listeners run. Service items and separators are added only when the current user reports
 * isHardcoded, and such items are shown in italic. A group of items is appended with a trailing
 * separator.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.MenuDragMouseEvent;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.i18n.WidgetI18n;

public class MgMenu extends JMenu implements MgMenuElement {
	private Privilege privilege;
	
	public MgMenu(WidgetI18n i18n) {
		this(i18n, null);
	}
	
	public MgMenu(WidgetI18n i18n, Privilege privilege) {
		// The i18n argument must not be null, since its default text is read here before anything
		// else. The constructor then stores it under the "i18n" client property, the same key
		// MgPasswordField reads back.
		super(i18n.getTextDefaultValue());
		putClientProperty("i18n", i18n);
		MgWidgetUtils.i18nComponent(this, true);
		setPrivilege(privilege);
	}

	
	@Override
	protected void processMouseEvent(MouseEvent e) {
	// The release is handled before the superclass sees the event, so an empty menu's action fires
	// before Swing's own release handling.
	if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			fireActionPerformedIfEmptyAndEnabled();
		}
		super.processMouseEvent(e);
	}

	
	@Override
	public void processMenuDragMouseEvent(MenuDragMouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			fireActionPerformedIfEmptyAndEnabled();
		}
		super.processMenuDragMouseEvent(e);
	}

	
	public void fireActionPerformedIfEmptyAndEnabled() {
		if (isEmptyMenu() && isEnabled()) {
			fireActionPerformed(new ActionEvent(this, 0, getActionCommand()));
		}
	}

	
	/**
	 * Any component in the popup counts, separators included. A menu holding only a separator is
	 * therefore not empty and fires nothing.
	 */
	private boolean isEmptyMenu() {
		return getPopupMenu().getComponentCount() == 0;
	}

	
	public Privilege getPrivilege() {
		return privilege;
	}

	
	public void setPrivilege(Privilege privilege) {
		this.privilege = privilege;
		MgWidgetUtils.updatePrivilegedComponent(this, privilege);
	}

	
	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// The log entry is written before listeners run, so it is kept even if a listener throws.
		ActionCommandLog.add(this, event, getActionCommand());
		super.fireActionPerformed(event);
	}

	
	@Override
	public JMenuItem getParentMenuItem() {
		// Returns the item that opened the popup containing this menu, that is, the enclosing
		// submenu. A top-level menu sits in a menu bar rather than a JPopupMenu and gets null.
		if (getParent() instanceof JPopupMenu) {
			JPopupMenu popupMenu = (JPopupMenu)getParent();
			if (popupMenu.getInvoker() instanceof JMenuItem) {
				return (JMenuItem)popupMenu.getInvoker();
			}
		} 
		return null;
	}

	
	public void addServiceItem(JMenuItem menuItem) {
		// When the current user is not isHardcoded, the item is silently not added.
		if (User.currentUser().isHardcoded()) {
		add(menuItem);
		setupItalicFont(menuItem);
		}
	}

	
	public void addServiceItem(Action action) {
		if (User.currentUser().isHardcoded()) {
			JMenuItem menuItem = add(action);
			setupItalicFont(menuItem);
		}
	}

	
	private void setupItalicFont(JMenuItem menuItem) {
		// deriveFont(int) replaces the whole style, so a bold font becomes plain italic.
		menuItem.setFont(menuItem.getFont().deriveFont(Font.ITALIC));
	}


	public void addServiceSeparator() {
		if (User.currentUser().isHardcoded()) {
			add(new JSeparator());
		}
	}


	public void addGroupedMenuItems(List<JMenuItem> menuItems) {
		// An empty list adds nothing, not even the separator. Two items add three components: both
		// items and then one separator.
		if (!menuItems.isEmpty()) {
			for (JMenuItem menuItem: menuItems) {
				add(menuItem);
			}
			add(new JSeparator());
		}
	}
}
