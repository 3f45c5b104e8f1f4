/*
 * Reads a scanned barcode against a template in which digits must match exactly and runs of
 * letters mark fields to extract. A run of g or q is read as a number divided by 1000 and a run of
 * k as a plain number, both stored as quantity; a run of x is kept as text, a run of # is accepted
 * and dropped, and any other letter is rejected. All parsing happens in the constructor, and the
 * getters return what it found, or null where the template had no such field.
 */
package si.quasara.blagajna.product;

import java.math.BigDecimal;

public class EncodedBarcodeParser {

    /**
     * Matches exactly one wildcard letter; SQL_REGEX adds # for use inside queries.
     */
    public static final String WILDCARD_REGEX = "^[gGkKqQxX]$";
    public static final String SQL_REGEX = "[gGkKqQxX#]";
    private BigDecimal quantity;
    private String ignore;
    private static final BigDecimal KILO = new BigDecimal(1000);

    public EncodedBarcodeParser(String template, String actual) {
        if (template.length() != actual.length()) {
            throw new IllegalArgumentException("Barcode and template length mismatch! Barcode: " + actual + " template: " + template);
        }

        Character key = null;
        StringBuilder sb = new StringBuilder();
        // Runs one step past the end with a null template character so the last field is flushed
        // like any other.
        for (int i = 0; i <= template.length(); i++) {
            Character templateCh = i < template.length() ? Character.toLowerCase(template.charAt(i)) : null;
            // A matching digit is turned into null so that it closes any open field, acting as a
            // separator.
            if (templateCh != null && Character.isDigit(templateCh)) {
                if (actual.charAt(i) != templateCh) {
                    throw new IllegalArgumentException("Barcode mismatch at index " + i + "! Barcode: " + actual + " template: " + template);
                }
                templateCh = null;
            }
            // A change of character ends the current field. Example: template 21gggg5 with barcode
            // 2101255 collects 0125 under g and flushes it at the final 5, giving a quantity of
            // 0.125.
            if (templateCh != key) {
                if (key != null) {
                    String value = sb.toString();
                    if (key == 'g' || key == 'q') {
                        // If several quantity fields appear, the last one flushed wins.
                        quantity = new BigDecimal(value).divide(KILO);
                    } else if (key == 'k') {
                        quantity = new BigDecimal(value);
                    } else if (key == 'x') {
                        ignore = value;
                    } else if (key != '#') {
                        // An unknown letter is rejected only when its field is flushed, after the
                        // earlier fields have already been parsed.
                        throw new IllegalArgumentException("Illegal wildcard in barcode: " + template);
                    }
                }
                sb.setLength(0);
                key = templateCh;
            }
            if (key != null) {
                sb.append(actual.charAt(i));
            }
        }
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public String getIgnore() {
        return ignore;
    }

    /**
     * Returns true when the barcode contains any non-digit, meaning it holds wildcard characters
     * rather than being a plain number.
     */
    public static boolean isBarcodeEncoded(String barcode) {
        return barcode.matches(".*\\D.*");
    }

}
