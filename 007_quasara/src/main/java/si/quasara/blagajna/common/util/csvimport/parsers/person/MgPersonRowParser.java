/*
 * Maps a header-led CSV row to person data with first and last name in separate columns:
 * identifier at 0, card data at 2, last name at 3 and first name at 4; column 1 is never read.
 * Every format setting comes from the AbstractPersonRowParser defaults.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public class MgPersonRowParser extends AbstractPersonRowParser {

	public static final String FORMAT_NAME = "Microgram";

	private static final int IDENTIFIER_COLUMN_IDX = 0;
	private static final int CARD_DATA_COLUMN_IDX = 2;
	private static final int LAST_NAME_COLUMN_IDX = 3;
	private static final int FIRST_NAME_COLUMN_IDX = 4;

	@Override
	protected String getCardData(String[] rowValues) {
		return rowValues[CARD_DATA_COLUMN_IDX];
	}

	@Override
	protected String getLastName(String[] rowValues) {
		return rowValues[LAST_NAME_COLUMN_IDX];
	}

	@Override
	protected String getFirstName(String[] rowValues) {
		return rowValues[FIRST_NAME_COLUMN_IDX];
	}

	@Override
	protected String getRegistrationNumber(String[] rowValues) {
		return rowValues[IDENTIFIER_COLUMN_IDX];
	}

	@Override
	public String getFormatName() {
		return FORMAT_NAME;
	}
}
