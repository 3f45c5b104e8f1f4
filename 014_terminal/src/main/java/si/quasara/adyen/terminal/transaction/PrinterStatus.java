/*
 * Printer states a diagnosis can report; NO_PRINTER is set when the terminal reports none.
 */
package si.quasara.adyen.terminal.transaction;

public enum PrinterStatus {

	OK("OK"),
	PAPER_LOW("PaperLow"),
	NO_PAPER("NoPaper"),
	PAPER_JAM("PaperJam"),
	OUT_OF_ORDER("OutOfOrder"),
	NO_PRINTER("NoPrinter");

	private final String errorText;

	private PrinterStatus(String errorText) {
		this.errorText = errorText;
	}
}
