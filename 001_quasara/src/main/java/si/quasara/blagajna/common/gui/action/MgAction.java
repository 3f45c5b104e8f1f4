package si.quasara.blagajna.common.gui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.ActionI18n;

/**
 * Represents an action that can be incorporated into the user interface.
 * The user interface elements could be the main menu, the (G)UI buttons ...<br/>
 * <p>
 * Extends <b>swing AbstractAction</b> class.
 *
 */
public abstract class MgAction extends AbstractAction {

	/** The action group. */
	private ActionGroup group;

	/** The privilege. */
	private Privilege privilege;

	/** The sort index. */
	private int sortIndex;

	/** The default i18n. */
	private ActionI18n defaultI18n;

	/** The visible. */
	private boolean visible = true;

	private MgButton button;

	/**
	 * Instantiates a new mg action.
	 *
	 * @param group the action group
	 * @param actionI18n the action I 18 n
	 */
	public MgAction(ActionGroup group, ActionI18n actionI18n) {
		// Sort index 0 means no separator before this action.
		this(group, 0, actionI18n);
	}

	/**
	 * Instantiates a new mg action.
	 *
	 * @param group the action group
	 * @param sortIndex the sort index
	 * @param actionI18n the action I18n
	 */
	public MgAction(ActionGroup group, int sortIndex, ActionI18n actionI18n) {
		// The name given here is replaced at once by setActionI18n. defaultI18n must be assigned
		// first because setActionI18n and setName fall back to it on null.
		super(actionI18n.getName());
		this.defaultI18n = actionI18n;
		setActionI18n(actionI18n);
		this.group = group;
		this.sortIndex = sortIndex;
	}

	/**
	 * Adds the separator before.
	 *
	 * @return true, if successful
	 */
	public boolean addSeparatorBefore() {
		// Any non-zero sort index, negative ones included, asks for a separator.
		return sortIndex != 0;
	}

	/**
	 * Gets the group.
	 *
	 * @return the group
	 */
	public ActionGroup getGroup() {
		return group;
	}

	/**
	 * Sets the privilege.
	 *
	 * @param privilege the new privilege
	 */
	public void setPrivilege(Privilege privilege) {
		this.privilege = privilege;
		// The button may not be set yet; setButton applies the stored privilege when it arrives.
		if (button != null) {
			button.setPrivilege(privilege);
		}
	}

	/**
	 * Gets the privilege.
	 *
	 * @return the privilege
	 */
	public Privilege getPrivilege() {
		return privilege;
	}

	/**
	 * Sets the action I 18 n.
	 *
	 * @param i18n the new action I 18 n
	 */
	public void setActionI18n(ActionI18n i18n) {
		// A null i18n restores the defaults passed to the constructor.
		if (i18n == null) {
			i18n = defaultI18n;
		}
		setName(i18n.getName());
		putValue(MNEMONIC_KEY, i18n.getMnemonicChar());
		putValue(DISPLAYED_MNEMONIC_INDEX_KEY, i18n.getMnemonicIndex());
		putValue(ACCELERATOR_KEY, i18n.getAccelerator());
		putValue(SHORT_DESCRIPTION, i18n.getShortDescription());
		putValue(LONG_DESCRIPTION, i18n.getLongDescription());
		// An icon is looked up only when a name is given. A null value clears an icon left by a
		// previous i18n.
		putValue(SMALL_ICON, i18n.getSmallIcon() == null ? null : AdvantikConstants.getIcon(i18n.getSmallIcon()));
		putValue(LARGE_ICON_KEY, i18n.getLargeIcon() == null ? null : AdvantikConstants.getIcon(i18n.getLargeIcon()));
	}

	/**
	 * Sets action name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		if (name == null) {
			name = defaultI18n.getName();
		}
		putValue(NAME, name);
	}

	/**
	 * Gets action name.
	 *
	 * @return the name
	 */
	public String getName() {
		return (String) getValue(NAME);
	}

	/**
	 * Checks if is visible.
	 *
	 * @return true, if is visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets the visible.
	 *
	 * @param visible the new visible
	 */
	public void setVisible(boolean visible) {
		boolean oldValue = this.visible;
		this.visible = visible;
		// AbstractAction skips the notification when the old and new values are equal.
		firePropertyChange("visible", oldValue, visible);
	}

	public MgButton getButton() {
		return button;
	}

	public void setButton(MgButton button) {
		// Once a privilege is set, the button passed here must not be null.
		this.button = button;
		if (privilege != null) {
			this.button.setPrivilege(privilege);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// Final, so subclasses cannot skip the privilege check: performAction runs only when
		// obtainPrivilege returns true. The event source must be a JComponent.
		if (PrivilegeUtils.obtainPrivilege((JComponent) e.getSource(), getPrivilege())) {
			performAction(e);
		}
	}

	/**
	 * The implementational part of 'actionPerformed()' method.
	 *
	 * @param e the event
	 */
	public abstract void performAction(ActionEvent e);

}
