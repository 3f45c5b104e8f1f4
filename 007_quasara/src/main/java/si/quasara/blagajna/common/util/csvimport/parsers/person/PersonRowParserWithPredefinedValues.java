package si.quasara.blagajna.common.util.csvimport.parsers.person;

import si.quasara.blagajna.common.util.csvimport.parsers.RowParser;

/**
 * Adds file settings that a format fixes in advance, and null means the format fixes none.
 */
public interface PersonRowParserWithPredefinedValues<T> extends RowParser<T> {
	/**
	 * @return Defines files encoding (return null if not defined)
	 */
	String getPredefinedFileEncoding();

	/**
	 * @return Defines files extension (return null if not defined)
	 */
	String getPredefinedFileExtension();
}
