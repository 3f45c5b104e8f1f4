/*
 * Builds CsvParsedPersonData from a row by calling five column hooks, which subclasses implement
 * for their own layout. The card number hook fills the record's card identifier field.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

import si.quasara.blagajna.common.util.csvimport.parsers.RowParser;

public abstract class AbstractPersonRowParser implements RowParser<CsvParsedPersonData> {

	@Override
	public CsvParsedPersonData getRowData(String[] row) {
		return new CsvParsedPersonData(
				getIdentifier(row),
				getFirstName(row),
				getLastName(row),
				getCardNumber(row),
				getCardData(row)
		);
	}

	protected abstract String getCardData(String[] row);

	protected abstract String getCardNumber(String[] row);

	protected abstract String getLastName(String[] row);

	protected abstract String getFirstName(String[] row);

	protected abstract String getIdentifier(String[] row);

}
