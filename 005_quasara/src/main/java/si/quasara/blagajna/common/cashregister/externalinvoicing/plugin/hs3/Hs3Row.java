/*
 * Base for rows in Hs3 files. Subclasses supply their values and field count, and this class turns
 * values into a line and a line back into values. toHs3String wraps each value in double quotes
 * and joins them with semicolons. validateAndParse checks the line against a pattern built from
 * the field count, strips the outer quotes and splits on the quote-semicolon-quote separator.
 * Numbers are written with two decimals and a decimal comma.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

/**
 * This class is parent of classes, which represents rows in Hs3 files.
 * 
 */
public abstract class Hs3Row {

    static final String FIELD_DELIMITER = ";";

    static final char QUOTE_CHAR = '"';

    static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * @return List of values in a row.
     */
    abstract List<String> getValues();

    /**
     * @return String representing line in an Hs3 file.
     */
    public String toHs3String() {
        List<String> quotedValues = new ArrayList<String>();
        for (String value : getValues()) {
            quotedValues.add(quote(value));
        }
        return StringUtils.build(quotedValues, FIELD_DELIMITER);
    }

    private String quote(String value) {
        return QUOTE_CHAR + value + QUOTE_CHAR;
    }

    /**
     * Rounds half up to two decimals and swaps the point for a comma: 12.345 becomes 12,35, -1.5
     * becomes -1,50, and null becomes 0,00.
     */
    String formatNumber(BigDecimal amount) {
        int numberOfDecimals = 2;
        String numberAsString = (amount == null) ? "0.00" : amount.setScale(numberOfDecimals, BigDecimal.ROUND_HALF_UP)
                .toString();
        return numberAsString.replace('.', ',');
    }

    String[] validateAndParse(String hs3Line) {
        // The line is trimmed before validation, so surrounding whitespace or a line ending does
        // not break the pattern match.
        hs3Line = hs3Line.trim();
        validateLine(hs3Line);
        return unwrap(hs3Line).split("\";\"");
    }

    private String unwrap(String hs3Line) {
        // Drops the first and last characters, the outer quotes, which validateLine has already
        // required to be present.
        return hs3Line.substring(0, hs3Line.length() - 1).substring(1);
    }

    private void validateLine(String hs3Line) {
        // For three fields the pattern requires two quoted fields, each followed by a semicolon,
        // and then a final quoted field, as in "9000";"101";"Jane".
        if (!hs3Line.matches("^(\".*\";){" + (getNumberOfFields() - 1) + "}" + QUOTE_CHAR + ".*" + QUOTE_CHAR + "$")) {
            throw new UserException(I18n.i18n("Hs3Row.InvalidSyntax", "Invalid row syntax: {0}", hs3Line));
        }
    }

    protected abstract int getNumberOfFields();

}
