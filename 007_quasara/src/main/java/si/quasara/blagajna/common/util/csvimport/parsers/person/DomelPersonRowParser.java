/*
 * Maps a headerless four-column row to person data. The columns are a registration number, card
 * data, a full name that PersonRowParserHelper splits, and a payer code. Files are read as UTF-8
 * text with a txt extension.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public class DomelPersonRowParser extends AbstractPersonRowParser {

	public static final String FORMAT_NAME = "Domel";

	// {registration number, card data, full name, payer code}
	private static final int REGISTRATION_NUMBER_COLUMN_IDX = 0;
	private static final int CARD_DATA_COLUMN_IDX = 1;
	private static final int FULL_NAME_COLUMN_IDX = 2;
	private static final int PAYER_CODE_COLUMN_IDX = 3;

	@Override
	public String getFormatName() {
		return FORMAT_NAME;
	}

	@Override
	protected String getCardData(String[] rowValues) {
		return rowValues[CARD_DATA_COLUMN_IDX];
	}

	@Override
	protected String getRegistrationNumber(String[] rowValues) {
		return rowValues[REGISTRATION_NUMBER_COLUMN_IDX];
	}

	@Override
	protected String getLastName(String[] rowValues) {
		return PersonRowParserHelper.parseFirstName(rowValues[FULL_NAME_COLUMN_IDX]);
	}

	@Override
	protected String getFirstName(String[] rowValues) {
		return PersonRowParserHelper.parseLastName(rowValues[FULL_NAME_COLUMN_IDX]);
	}

	/**
	 * Column 3 is read without a length check, so every row needs at least four values or the
	 * array access throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	protected String getPayerCode(String[] rowValues) {
		return rowValues[PAYER_CODE_COLUMN_IDX];
	}

	@Override
	public boolean expectsHeader() {
		return false;
	}

	/**
	 * Because this is true, the inherited final hasPayer also reports true even though
	 * hasPayerName stays false.
	 */
	@Override
	public boolean hasPayerCode() {
		return true;
	}

	@Override
	public String getPredefinedFileEncoding() {
		return "UTF-8";
	}

	@Override
	public String getPredefinedFileExtension() {
		return "txt";
	}
}
