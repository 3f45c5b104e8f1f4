/*
 * Reads numbers written as number, '/', two-digit year, and falls back to the default format on
 * any failure. Output always uses the default layout.
 */
package si.quasara.blagajna.order.gui;

public class NumberSlashYearDocumentNumberFormat implements DocumentNumberFormat {
    private static final char SEPARATOR = '/';
    private static final DefaultDocumentNumberFormat DEFAULT_DOCUMENT_NUMBER_FORMAT = new DefaultDocumentNumberFormat();

    @Override public DocumentNumber parse(String numberString) {
        try{
            int separatorIndex = numberString.lastIndexOf(SEPARATOR);
            long number = Long.parseLong(numberString.substring(0, separatorIndex));
            // The original text is kept as the stored full text, so "125/23" still displays as
            // written although format would give "23-125". Characters after the two year digits
            // are ignored.
            int year = Integer.parseInt(numberString.substring(separatorIndex + 1, separatorIndex + 3));
            return new DocumentNumber("", year, 0, number, "", numberString);
        }catch(Exception ex){
            // Try with DefaultDocumentNumberFormat
            return DEFAULT_DOCUMENT_NUMBER_FORMAT.parse(numberString);
        }
    }

    @Override public String format(DocumentNumber number) {
        return DEFAULT_DOCUMENT_NUMBER_FORMAT.format(number);
    }
}
