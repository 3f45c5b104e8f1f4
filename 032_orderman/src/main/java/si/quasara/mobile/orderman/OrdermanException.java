/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package si.quasara.mobile.orderman;

public class OrdermanException extends RuntimeException {
  public OrdermanException(String message) {
    super(message);
  }
}
