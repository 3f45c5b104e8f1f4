/*
 * Turns a person row whose name sits in a single full-name column into parsed person data. It
 * splits that column into a last name (the first word) and a first name (the remaining words).
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public class CimosPersonRowParser extends AbstractPersonRowParser {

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

	/**
	 * Column 2 serves as both the card data and the card number.
	 */
	@Override
	protected String getCardData(String[] row) {
		return row[CARD_DATA_COLUMN_IDX];
	}

	protected String getCardNumber(String[] row) {
		return row[CARD_DATA_COLUMN_IDX];
	}

	@Override
	protected String getRegistrationNumber(String[] row) {
		return row[IDENTIFIER_COLUMN_IDX];
	}

	@Override
	protected String getLastName(String[] row) {
		return parseLastName(row[FULL_NAME_COLUMN_IDX]);
	}

	@Override
	protected String getFirstName(String[] row) {
		return parseFirstName(row[FULL_NAME_COLUMN_IDX]);
	}

	/**
	 * Example: "A B C" gives "B C". A single word with no space is returned whole, so it ends up
	 * as both the first and the last name.
	 */
	private String parseFirstName(String fullName) {
		String[] parts = fullName.split(" ");
		if(parts.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < parts.length; i++) {
				sb.append(parts[i]).append(" ");
			}
			return sb.toString().trim();
		} else {
			return fullName;
		}
	}

	/**
	 * Example: "A B C" gives "A". A leading space makes the first split part empty, so the last
	 * name becomes empty.
	 */
	private String parseLastName(String fullName) {
		String[] parts = fullName.split(" ");
		if(parts.length > 1) {
			return parts[0];
		} else {
			return fullName;
		}
	}
}
