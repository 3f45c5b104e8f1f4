/*
 * Wraps an already localized message in a UserException subtype, so callers can catch this case
 * separately.
 */
package si.quasara.blagajna.common.data;

import si.quasara.common.UserException;

public class DiscountExceededException extends UserException {
  public DiscountExceededException(String localizedMessage) {
    super(localizedMessage);
  }
}
