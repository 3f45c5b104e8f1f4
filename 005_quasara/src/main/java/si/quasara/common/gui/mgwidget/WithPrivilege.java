/*
 * Pairs a Privilege with a disabled check and an enable setter.
 */
package si.quasara.common.gui.mgwidget;

import si.quasara.blagajna.user.data.Privilege;

public interface WithPrivilege {

  Privilege getPrivilege();

  boolean isDisabled();

  void setEnabled(boolean enabled);

}
