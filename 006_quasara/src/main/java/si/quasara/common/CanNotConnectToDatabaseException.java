/*
 * Checked exception with no message or cause, so callers must catch or declare it.
 */
package si.quasara.common;

public class CanNotConnectToDatabaseException extends Exception {
}
