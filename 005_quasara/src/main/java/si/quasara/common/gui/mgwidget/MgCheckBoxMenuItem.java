/*
 * A check box menu item gated by a privilege: when the current user lacks it, a click's toggle is
 * reverted, and the action fires only if PrivilegeUtils.obtainPrivilege grants the privilege on
 * the spot.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.PrivilegeUtils;

public class MgCheckBoxMenuItem extends JCheckBoxMenuItem {

  private Privilege privilege;

  /**
   * Constructor
   */
  public MgCheckBoxMenuItem(Privilege privilege) {
    this("", privilege);
  }

  /**
   * Constructor
   */
  public MgCheckBoxMenuItem(String text, Privilege privilege) {
    super(text);
    this.privilege = privilege;
		// Applies the privilege-dependent component state right at construction.
		MgWidgetUtils.updatePrivilegedComponent(this, privilege);
  }

  /**
   * Constructor
   */
  public MgCheckBoxMenuItem(String text, boolean selected, Privilege privilege) {
    super(text, selected);
    this.privilege = privilege;
		MgWidgetUtils.updatePrivilegedComponent(this, privilege);
  }

	public void setEnabled(boolean enabled) {
  	super.setEnabled(enabled);
		// Enabling reapplies the privilege rules; disabling is left to the superclass alone.
		if (enabled)
			MgWidgetUtils.updatePrivilegedComponent(this, privilege);
  }
  
	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// Dovoli aktivacijo tudi po upravljaljski pravici preko dogovora
		if (privilege != null && !User.currentUser().hasPrivilege(privilege)) {
			// Ne pusti trenutnega klika
			setSelected(!isSelected());
			// Prevei se s pravico
			if (PrivilegeUtils.obtainPrivilege(this, privilege)) {
				// Ce uspesno, obrni ga nazaj z upostevanjem pravice
				setSelected(!isSelected());
				super.fireActionPerformed(event);
			}
		} else {
			// Sporoci akcijo je tako
			super.fireActionPerformed(event);
		}
	}
	
  public Privilege getPrivilege() {
    return privilege;
  }

  /**
   * Only stores the privilege; unlike the constructors and setEnabled, the component state is not
   * updated until the next setEnabled(true).
   */
  public void setPrivilege(Privilege privilege) {
    this.privilege = privilege;
  }
}
