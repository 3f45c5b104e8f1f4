/*
 * Reads persons from rows that hold one value per column: identifier, card number, card data, last
 * name and first name in columns 0 to 4. Each row therefore needs at least five cells.
 * BK300PersonRowParser inherits this layout unchanged.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public class MgPersonRowParser extends AbstractPersonRowParser {

	private static final String FORMAT_NAME = "Microgram";

	private static final int IDENTIFIER_COLUMN_IDX = 0;
	private static final int CARD_NUMBER_COLUMN_IDX = 1;
	private static final int CARD_DATA_COLUMN_IDX = 2;
	private static final int LAST_NAME_COLUMN_IDX = 3;
	private static final int FIRST_NAME_COLUMN_IDX = 4;

	@Override
	protected String getCardData(String[] row) {
		return row[CARD_DATA_COLUMN_IDX];
	}

	@Override
	protected String getCardNumber(String[] row) {
		return row[CARD_NUMBER_COLUMN_IDX];
	}

	@Override
	protected String getLastName(String[] row) {
		return row[LAST_NAME_COLUMN_IDX];
	}

	@Override
	protected String getFirstName(String[] row) {
		return row[FIRST_NAME_COLUMN_IDX];
	}

	@Override
	protected String getIdentifier(String[] row) {
		return row[IDENTIFIER_COLUMN_IDX];
	}

	@Override
	public String getFormatName() {
		return FORMAT_NAME;
	}
}
