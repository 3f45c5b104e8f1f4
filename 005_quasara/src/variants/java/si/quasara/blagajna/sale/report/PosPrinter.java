/*
 * Operations a receipt printer offers to the report printers. Every printColumns call in these
 * reports passes one ratio fewer than the number of columns, and one alignment character per
 * column.
 */
package si.quasara.blagajna.sale.report;

public interface PosPrinter {

	void println(String string);

	void printCenterDoubleHeight(String string);

	void printCenterDoubleSize(String string);

	void printCenterCompact(String string);

	void newLine();

	void cutFull();

	void printlnLeftRight(String leftText, String rightText);

	void printSingleLine();

	void printRight(String rightAdjustedText);

	void printCenter(String centerText);

	void printMultilineCenter(String multilineText);

	void printColumns(int[] columnRatios, char[] alignments, String... columns);

	boolean isDraft();

}
