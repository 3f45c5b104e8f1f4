package si.quasara.adyen.terminal.transaction;

/**
 * The terminal's overall state. Converters look these up by the nexo global status name.
 */
public enum GlobalStatus {
	OK, BUSY, MAINTENANCE, UNREACHABLE
}
