/*
 * Thrown by SixClient when a start is requested while the terminal's transaction status is not
 * IDLE.
 */
package si.quasara.six;

public class TerminalBusyException extends Exception {}
