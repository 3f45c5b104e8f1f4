/*
 * Builds one text row from an ordered list of column values, each paired with a maximum length,
 * and renders it as pipe-, semicolon-, comma- or tab-delimited text or as fixed-width text.
 * Delimited output truncates each value to its length and then quotes it when needed, while
 * fixed-width output goes through StringUtils. clear and clearFrom let one exporter be reused for
 * the next row.
 */
package si.quasara.common.util;

import java.util.ArrayList;
import java.util.List;

import si.quasara.common.Pair;

/*
 * Exports String records to Fixed Length and delimited (csv) formats
 */
public class TextExporter {
	
	/**
	 * Value and length pairs in output order; delimited rows write a null value as an empty field.
	 */
	private List<Pair<String, Integer>> columns = new ArrayList<Pair<String,Integer>>();
	
	/**
	* Add a column of known length
	**/
	public void add(String column, int length) {
		columns.add(new Pair<String, Integer>(column, length));
	}
	
	/**
	* Add a column. Use this for delimited string.
	**/
	public void add(String column) {
		// The length is the value's own, so delimited output never truncates it; a null column
		// throws here on length().
		columns.add(new Pair<String, Integer>(column, column.length()));
	}
	
	public void addEmptyColumns(int number) {
		for (int i = 0; i < number; i++)
			add("");
	}

	public String getRowAsPipeDelimited() {
		return getRowAsCharDelimited('|');
	}
	
	public String getRowAsSemicolonDelimited() {
		return getRowAsCharDelimited(';');
	}
	
	public String getRowAsCommaDelimited() {
		return getRowAsCharDelimited(',');
	}
	
	private String getRowAsCharDelimited(char character) {
		StringBuilder sbuf = new StringBuilder();
		for (Pair<String, Integer> column : columns) {
			String value = column.getFirst();
			sbuf.append(character).append(value == null ? "" : formatCSV(value, column.getSecond(), character));
		}
		// Each field is prefixed with the separator, so the first character is dropped; with no
		// columns the builder is empty and substring(1) throws.
		return sbuf.substring(1);
	}
	
	public String getRowAsTabDelimited() {
		StringBuilder sbuf = new StringBuilder();
		for (Pair<String, Integer> column : columns) {
			String value = column.getFirst();
			sbuf.append("\t").append(value == null ? "" : formatTabDelimited(value, column.getSecond()));
		}
		return sbuf.substring(1);
	}
	
	/**
	 * Truncation happens before quoting, so the quoted result can be longer than length. With a
	 * comma separator, a"b becomes "a""b" and a,b becomes "a,b".
	 */
	private String formatCSV(String value, int length, char character) {
		if (value.length() > length)
			value = value.substring(0, length);
		if (value.contains("\"")) {
			value = value.replace("\"", "\"\"");
			value = '"' + value + '"';
		} else if (value.contains(String.valueOf(character)) || value.contains("\n") || value.contains("\t"))
			value = '"' + value + '"';
		return value;
	}
	
	private String formatTabDelimited(String value, int length) {
		if (value.length() > length)
			value = value.substring(0, length);
		// Only a tab triggers quoting here; a value with quotes but no tab is written as is.
		if (value.contains("\t")) {
			value = value.replace("\"", "\"\"");
			value = '"' + value + '"';
		}
		return value;
	}
	
	
	public String getRowAsFixedLength() {
		return getRowAsFixedLength(StringUtils.TextAlign.LEFT);
	}
	
	public String getRowAsFixedLength(StringUtils.TextAlign align) {
		StringBuilder sbuf = new StringBuilder();
		for (Pair<String, Integer> column : columns)
			sbuf.append(align == StringUtils.TextAlign.RIGHT ?
					StringUtils.lpad(StringUtils.trunc(StringUtils.emptyIfNull(column.getFirst()), column.getSecond()), column.getSecond()) :
					StringUtils.truncAndAddSpaces(column.getFirst(), column.getSecond()));
		return sbuf.toString();
	}
	
	public void clear() {
		columns.clear();
	}
	
	public void clearFrom(int pos) {
		// Copies the first pos columns into a new list; a pos above the column count throws.
		columns = new ArrayList<Pair<String, Integer>>(columns.subList(0, pos));
	}
	
	public int getLength() {
		int length = 0;
		for (Pair<String, Integer> column : columns)
			length += column.getSecond();
		return length;
	}
	
	public int getColumnCount() {
		return columns.size();
	}
}
