/*
 * Two-valued outcome of an operation: OK or FAILURE.
 */
package si.quasara.adyen.terminal;

public enum Status {
	OK, FAILURE
}
