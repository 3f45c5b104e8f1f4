package si.quasara.adyen.terminal.print;

/**
 * What a Document writes its lines to.
 */
public interface Printer {

	void println(String text);

	void printCenter(String text);

	void printCenterDoubleSize(String text);

	void printSingleLine();

	void printColumns(int[] fractions, char[] alignments, String... columns);

	void printQrCode(String value);

	void newLine();
}
