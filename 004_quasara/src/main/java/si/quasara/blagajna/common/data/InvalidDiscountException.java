/*
 * A BusinessException subtype that the Discount constructor throws when a percentage fails
 * validation.
 */
package si.quasara.blagajna.common.data;

import si.quasara.common.BusinessException;

public class InvalidDiscountException extends BusinessException {

  public InvalidDiscountException(String message) {
    super(message);
  }
}
