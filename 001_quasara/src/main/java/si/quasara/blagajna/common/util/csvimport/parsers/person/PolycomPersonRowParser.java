/*
 * Parses the Polycom person CSV layout, which has no header row. Column 0 becomes the code, column
 * 2 supplies both the card data and the registration number, and column 1 holds the full name.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public class PolycomPersonRowParser extends AbstractPersonRowParser {

    private static final String FORMAT_NAME = "Polycom";

    // CSV column indices
    private static final int IDENTIFIER_COLUMN_IDX = 0;
    private static final int FULL_NAME_COLUMN_IDX = 1;
    private static final int CARD_DATA_COLUMN_IDX = 2;
    private static final int COST_CENTER_COLUMN_IDX = 3;

    @Override
    public boolean expectsHeader() {
        return false;
    }

    @Override
    public String getFormatName() {
        return FORMAT_NAME;
    }

    @Override
    protected String getCardData(String[] row) {
        return row[CARD_DATA_COLUMN_IDX];
    }

    @Override
    protected String getCode(String[] row) {
        // The identifier column feeds the code here rather than the registration number.
        return row[IDENTIFIER_COLUMN_IDX];
    }

    @Override
    protected String getRegistrationNumber(String[] row) {
        return row[CARD_DATA_COLUMN_IDX];
    }

    @Override
    protected String getLastName(String[] row) {
        // Commas are turned into spaces before the name is split, so "Doe,John" is handled like
        // "Doe John".
        return PersonRowParserHelper.parseLastName(row[FULL_NAME_COLUMN_IDX].replace(",", " "));
    }

    @Override
    protected String getFirstName(String[] row) {
        return PersonRowParserHelper.parseFirstName(row[FULL_NAME_COLUMN_IDX].replace(",", " "));
    }
}
