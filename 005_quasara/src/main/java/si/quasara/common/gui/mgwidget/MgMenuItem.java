/*
 * A menu item whose text, mnemonic and optional accelerator come from a WidgetI18n, and whose
 * activation is gated by a Privilege. Before listeners are notified,
 * PrivilegeUtils.obtainPrivilege must succeed, and they then run under a busy cursor that is
 * cleared afterwards. Items built from a WidgetI18n also log "MenuItem:" plus their text on each
 * action. Items built from an Action skip that setup and take their look from the action.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.BusyCursorUtils;
import si.quasara.common.i18n.WidgetI18n;

public class MgMenuItem extends JMenuItem implements MgMenuElement {
	private Privilege privilege;
	private boolean isHideable = true;

	public MgMenuItem(WidgetI18n i18n) {
		this(i18n, null);
	}
	
	public MgMenuItem(WidgetI18n i18n, String actionCommand) {
		this(i18n, actionCommand, null);
	}
	
	public MgMenuItem(WidgetI18n i18n, String actionCommand, Privilege privilege) {
		this(i18n, actionCommand, privilege, null);
	}
	
	public MgMenuItem(WidgetI18n i18n, String actionCommand, Privilege privilege, KeyStroke accelerator) {
		super(i18n.getTextDefaultValue(), i18n.getMnemonicChar());
		// Marks which occurrence of the mnemonic character is underlined, as given by the i18n
		// data.
		setDisplayedMnemonicIndex(i18n.getMnemonicIndex());
		setActionCommand(actionCommand);
		setWidgetI18n(i18n);
		setPrivilege(privilege);
		if (accelerator != null) {
			setAccelerator(accelerator);
		}
		// This logging listener is notified through fireActionPerformed, so it only logs when the
		// privilege check passes.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ActionCommandLog.add("MenuItem:" + getText());
			}
		});
	}

	/**
	 * The superclass constructor applies the action through setAction, so the override below
	 * decorates this item as well. Such an item gets no i18n, no privilege and no logging
	 * listener.
	 */
	public MgMenuItem(Action action) {
		super(action);
	}

	@Override
	public void setAction(Action a) {
		super.setAction(a);
		MgWidgetUtils.decorateWidget(this, a);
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
		// If the privilege is refused, no listener is notified. The finally block clears the busy
		// cursor even when a listener throws.
		if (PrivilegeUtils.obtainPrivilege(this, privilege)) {
			BusyCursorUtils.setBusy(this, true);
			try {
				super.fireActionPerformed(event);
			} finally {
				BusyCursorUtils.setBusy(this, false);
			}
		}
	}

	
	public String getZz_i18n() {
		WidgetI18n widgetI18n = getWidgetI18n();
		// Returns null when no WidgetI18n is set.
		return widgetI18n == null ? null : widgetI18n.toZZI18n();
	}

	public void setZz_i18n(String zz_i18n) {
		setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
	}

	public void setWidgetI18n(WidgetI18n widgetI18n) {
		MgWidgetUtils.setWidgetI18n(this, widgetI18n);
		MgWidgetUtils.i18nComponent(this);
	}

	public WidgetI18n getWidgetI18n() {
		return MgWidgetUtils.getWidgetI18n(this);
	}


	/**
	 * The flag defaults to true and is only stored here, for callers to read.
	 */
	public boolean isHideable() {
		return isHideable;
	}


	public void setHideable(boolean hideable) {
		this.isHideable = hideable;
	}


	@Override
	public void addNotify() {
		super.addNotify();
		// The translation is reapplied each time the item joins a displayed hierarchy.
		MgWidgetUtils.i18nComponent(this);
	}


	@Override
	public JMenuItem getParentMenuItem() {
		// Returns the item that opened the enclosing popup, or null when the parent is not a
		// JPopupMenu.
		if (getParent() instanceof JPopupMenu) {
			JPopupMenu popupMenu = (JPopupMenu)getParent();
			if (popupMenu.getInvoker() instanceof JMenuItem) {
				return (JMenuItem)popupMenu.getInvoker();
			}
		} 
		return null;
	}
}
