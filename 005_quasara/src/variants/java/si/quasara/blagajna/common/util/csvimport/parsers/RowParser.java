/*
 * Converts one CSV row into a typed value and names the format it reads.
 */
package si.quasara.blagajna.common.util.csvimport.parsers;

public interface RowParser<T> {
	public T getRowData(String[] row);

	public String getFormatName();
}
