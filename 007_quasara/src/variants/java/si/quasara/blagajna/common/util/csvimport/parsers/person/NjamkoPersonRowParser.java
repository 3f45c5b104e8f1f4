/*
 * Maps a header-led CSV row to person data using only the first three columns: identifier at 0, a
 * full name at 1 split by PersonRowParserHelper, and card data at 2. The payer hooks keep their
 * null defaults, so no payer name or code is produced.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public class NjamkoPersonRowParser extends AbstractPersonRowParser {

	private static final String FORMAT_NAME = "Njamko";

	private static final int IDENTIFIER_COLUMN_IDX = 0;
	private static final int FULL_NAME_COLUMN_IDX = 1;
	private static final int CARD_DATA_COLUMN_IDX = 2;
	private static final int COMPANY_NAME_COLUMN_IDX = 3;
	private static final int COMPANY_CODE_COLUMN_IDX = 4;
	private static final int COST_CENTER_COLUMN_IDX = 5;

	@Override
	public String getFormatName() {
		return FORMAT_NAME;
	}

	@Override
	protected String getCardData(String[] rowValues) {
		// Column 2 is the highest index read, so each row needs at least three values.
		return rowValues[CARD_DATA_COLUMN_IDX];
	}

	@Override
	protected String getRegistrationNumber(String[] rowValues) {
		return rowValues[IDENTIFIER_COLUMN_IDX];
	}

	@Override
	protected String getLastName(String[] rowValues) {
		return PersonRowParserHelper.parseLastName(rowValues[FULL_NAME_COLUMN_IDX]);
	}

	@Override
	protected String getFirstName(String[] rowValues) {
		return PersonRowParserHelper.parseFirstName(rowValues[FULL_NAME_COLUMN_IDX]);
	}
}
