/*
 * Parses the Telekom person CSV layout, read in windows-1250, which has no header row and has
 * separate columns for last and first name. Every row is given the same payer name.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public class TelekomPersonRowParser extends AbstractPersonRowParser {

    private static final String FORMAT_NAME = "Telekom";

    // CSV column indices
    private static final int IDENTIFIER_COLUMN_IDX = 0;
    private static final int CARD_DATA_COLUMN_IDX = 1;
    private static final int LAST_NAME_COLUMN_IDX = 2;
    private static final int FIRST_NAME_COLUMN_IDX = 3;

    @Override
    public String getFormatName() {
        return FORMAT_NAME;
    }

    @Override
    protected String getCardData(String[] row) {
        return row[CARD_DATA_COLUMN_IDX];
    }

    @Override
    protected String getRegistrationNumber(String[] row) {
        // Column 0 becomes the registration number, and the code stays null from the base default.
        return row[IDENTIFIER_COLUMN_IDX];
    }

    @Override
    protected String getLastName(String[] row) {
        // Names are returned as read, without splitting or trimming.
        return row[LAST_NAME_COLUMN_IDX];
    }

    @Override
    protected String getFirstName(String[] row) {
        return row[FIRST_NAME_COLUMN_IDX];
    }

    @Override
    protected String getPayerName(String[] row) {
        // The same value is returned for every row, and because hasPayerName is true, hasPayer
        // reports true as well.
        return "Example Payer Company";
    }

    @Override
    public boolean expectsHeader() {
        return false;
    }

    @Override
    public boolean hasPayerName() {
        return true;
    }

    @Override
    public String getPredefinedFileEncoding() {
        return "windows-1250";
    }
}
