/*
 * Base Swing action carrying a group, sort index, required privilege, visibility flag and
 * localized texts, keys and icons. Triggering it first asks PrivilegeUtils to obtain the privilege
 * for the source component. The subclass's performAction runs only when that succeeds. Null values
 * passed later fall back to the ActionI18n given at construction.
 */
package si.quasara.blagajna.common.gui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.i18n.ActionI18n;

public abstract class MgAction extends AbstractAction {

  private ActionGroup group;
  private Privilege privilege;
  private int sortIndex;
  private boolean visible = true;
  private ActionI18n defaultI18n;

  public MgAction(ActionGroup group, ActionI18n actionI18n) {
    this(group, 0, actionI18n);
  }

  public MgAction(ActionGroup group, int sortIndex, ActionI18n actionI18n) {
    super(actionI18n.getName());
    // Must be stored before setActionI18n runs, because that method and setName fall back to it
    // for null input.
    defaultI18n = actionI18n;
    setActionI18n(actionI18n);
    this.group = group;
    this.sortIndex = sortIndex;
  }

  public boolean addSeparatorBefore() {
    // Any non-zero sort index, positive or negative, asks for a separator.
    return sortIndex != 0;
  }

  public ActionGroup getGroup() {
    return group;
  }

  public void setPrivilege(Privilege privilege) {
    this.privilege = privilege;
  }

  public Privilege getPrivilege() {
    return privilege;
  }

  public void setActionI18n(ActionI18n actionI18n) {
    if( actionI18n == null ) {
      actionI18n = defaultI18n;
    }
    setName(actionI18n.getName());
    putValue( MNEMONIC_KEY, actionI18n.getMnemonicChar() );
    putValue( DISPLAYED_MNEMONIC_INDEX_KEY, actionI18n.getMnemonicIndex());
    putValue( ACCELERATOR_KEY, actionI18n.getAccelerator() );
    putValue( SHORT_DESCRIPTION, actionI18n.getShortDescription() );
    putValue( LONG_DESCRIPTION, actionI18n.getLongDescription());
    putValue( SMALL_ICON, actionI18n.getSmallIcon() == null ? null : AdvantikConstants.getIcon(actionI18n.getSmallIcon()));
    putValue( LARGE_ICON_KEY, actionI18n.getLargeIcon() == null ? null : AdvantikConstants.getIcon(actionI18n.getLargeIcon()));
  }

  public void setName(String name) {
    if( name == null ) {
      name = defaultI18n.getName();
    }
    putValue( NAME, name );
  }

  public String getName() {
    return (String) getValue( NAME );
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    boolean oldValue = this.visible;
    this.visible = visible;
    // AbstractAction fires nothing when the old and new values are equal, so listeners only hear
    // actual changes.
    firePropertyChange("visible", oldValue, visible);
  }

  public final void actionPerformed(ActionEvent e) {
    // The event source must be a JComponent or null, or the cast fails before the privilege check.
    if( PrivilegeUtils.obtainPrivilege((JComponent)e.getSource(), getPrivilege()) ) {
      performAction(e);
    }
  }

  public abstract void performAction(ActionEvent e);
}
