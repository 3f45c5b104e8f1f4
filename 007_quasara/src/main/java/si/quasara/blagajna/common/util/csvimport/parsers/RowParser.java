package si.quasara.blagajna.common.util.csvimport.parsers;

/**
 * Defines format which parser recognises.
 * <p>
 * Implement to parse rows.
 */
public interface RowParser<T> {

    /**
     * Maps one already split row to a result. The shown implementations read fixed column indexes,
     * so a row shorter than the highest index a format uses throws ArrayIndexOutOfBoundsException.
     */
    T getRowData(String[] rowValues);

    /**
     * @return Descriptive name for the format
     */
    String getFormatName();

    /**
     * Defines if input data file expects header row.
     */
    boolean expectsHeader();

    /**
     * Defines if values in a row should be considered as quoted.
     */
    boolean hasQuotedRows();

    /**
     * Defines if rows contain payer name data.
     */
    boolean hasPayerName();

    /**
     * Defines if rows contain payer code data.
     */
    boolean hasPayerCode();

    /**
     * Defines if rows contain payer or payer code data.
     */
    boolean hasPayer();

    /**
     * Defines if registration number should be included in customer name
     */
    boolean shouldNameIncludeRegistrationNumber();
}
