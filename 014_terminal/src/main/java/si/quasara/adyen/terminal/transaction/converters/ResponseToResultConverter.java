/*
 * Converts one terminal response type into its matching local result type.
 */
package si.quasara.adyen.terminal.transaction.converters;

public interface ResponseToResultConverter<RESPONSE, RESULT> {
	RESULT convert(RESPONSE terminalResponse);
}
