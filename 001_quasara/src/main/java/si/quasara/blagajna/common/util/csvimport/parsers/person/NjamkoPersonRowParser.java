/*
 * Parses the Njamko_ali_Reflex person CSV layout. Column 0 is the registration number, column 1 is
 * a full name that PersonRowParserHelper splits into first and last name, and column 2 is the card
 * data. The base defaults apply, so a header row is expected and no payer is read.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public class NjamkoPersonRowParser extends AbstractPersonRowParser {

    private static final String FORMAT_NAME = "Njamko_ali_Reflex";

    // CSV column indices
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
    protected String getCardData(String[] row) {
        // Card data is returned as read, without trimming.
        return row[CARD_DATA_COLUMN_IDX];
    }

    @Override
    protected String getRegistrationNumber(String[] row) {
        return row[IDENTIFIER_COLUMN_IDX];
    }

    @Override
    protected String getLastName(String[] row) {
        return PersonRowParserHelper.parseLastName(row[FULL_NAME_COLUMN_IDX]);
    }

    @Override
    protected String getFirstName(String[] row) {
        return PersonRowParserHelper.parseFirstName(row[FULL_NAME_COLUMN_IDX]);
    }
}
