/*
 * Base for person-row parsers. getRowData gathers one CsvParsedPersonData by calling one hook per
 * field, and the remaining methods supply default format options that subclasses override as
 * needed: a header row is expected, rows are not quoted, there are no payer columns, no fixed
 * encoding and a csv extension.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public abstract class AbstractPersonRowParser implements PersonRowParserWithPredefinedValues<CsvParsedPersonData> {

    @Override
    public CsvParsedPersonData getRowData(String[] row) {
        // The code and payer hooks default to null, so only subclasses that override them fill
        // those fields.
        return new CsvParsedPersonData(getRegistrationNumber(row), getFirstName(row), getLastName(row), getCardData(row), getCode(row),
                getPayerName(row), getPayerCode(row));
    }

    protected abstract String getCardData(String[] row);

    protected abstract String getLastName(String[] row);

    protected abstract String getFirstName(String[] row);

    protected abstract String getRegistrationNumber(String[] row);

    protected String getCode(String[] row) {
        return null;
    }

    protected String getPayerName(String[] row) {
        return null;
    }

    protected String getPayerCode(String[] row) {
        return null;
    }

    @Override
    public boolean expectsHeader() {
        return true;
    }

    @Override
    public boolean hasQuotedRows() {
        return false;
    }

    @Override
    public boolean hasPayerName() {
        return false;
    }

    @Override
    public boolean hasPayerCode() {
        return false;
    }

    @Override
    public final boolean hasPayer() {
        return hasPayerName() || hasPayerCode();
    }

    @Override
    public boolean shouldNameIncludeRegistrationNumber() {
        return false;
    }

    @Override
    public String getPredefinedFileEncoding() {
        return null;
    }

    @Override
    public String getPredefinedFileExtension() {
        return "csv";
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by concrete class only, so two instances of the same parser type are equal
        // and hash alike.
        return this == obj || (obj != null && getClass() == obj.getClass());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
