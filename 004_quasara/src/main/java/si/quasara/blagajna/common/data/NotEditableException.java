/*
 * A UserException subtype whose six constructors pass their message, cause and localized message
 * arguments unchanged to the matching superclass constructor, adding no state or behaviour.
 */
package si.quasara.blagajna.common.data;

import si.quasara.common.UserException;

public class NotEditableException
      extends UserException {

  public NotEditableException() {
    super();
  }

  public NotEditableException(String localizedMessage) {
    super(localizedMessage);
  }

  public NotEditableException(Throwable cause) {
    super(cause);
  }

  public NotEditableException(Throwable cause, String localizedMessage) {
    super(cause, localizedMessage);
  }

  public NotEditableException(String message, String localizedMessage) {
    super(message, localizedMessage);
  }

  public NotEditableException(String message, Throwable cause, String localizedMessage) {
    super(message, cause, localizedMessage);
  }
}
