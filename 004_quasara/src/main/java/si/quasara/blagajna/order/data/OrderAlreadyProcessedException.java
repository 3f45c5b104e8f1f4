/*
 * User-facing error with a fixed translated message telling that a closed order can no longer be
 * edited.
 */
package si.quasara.blagajna.order.data;

import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;

public class OrderAlreadyProcessedException extends UserException {

  public OrderAlreadyProcessedException() {
    super(I18n.i18n("OrderAlreadyProcessedException.Text", "This order cannot be edited anymore, because it has been closed!"));
  }
}
