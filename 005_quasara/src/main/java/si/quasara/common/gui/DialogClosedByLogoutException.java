/*
 * Unchecked exception with no message, cause or fields of its own.
 */
package si.quasara.common.gui;

@SuppressWarnings("serial")
public class DialogClosedByLogoutException extends RuntimeException {
}
