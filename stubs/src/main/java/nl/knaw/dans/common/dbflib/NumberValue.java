/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common.dbflib), which no registry serves: a
 * small reader and in-place record updater for dBase III files, with the calls the program makes.
 */
package nl.knaw.dans.common.dbflib;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * A number, written right-aligned with the field's decimals, for example 42 in a field of width 5
 * as "   42".
 */
public class NumberValue extends Value {

    public NumberValue(Number number) {
        super(number);
    }

    @Override
    protected Object doGetTypedValue(byte[] rawValue) {
        return parse(rawValue);
    }

    @Override
    protected byte[] doGetRawValue(Field field) throws ValueTooLargeException {
        BigDecimal number = new BigDecimal(getTypedValue().toString()).setScale(field.getDecimalCount(), RoundingMode.HALF_UP);
        String text = number.toPlainString();
        if (text.length() > field.getLength()) {
            throw new ValueTooLargeException(text + " does not fit field " + field.getName() + " of width " + field.getLength());
        }
        StringBuilder padded = new StringBuilder();
        for (int i = text.length(); i < field.getLength(); i++) {
            padded.append(' ');
        }
        return padded.append(text).toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Blank bytes give null.
     */
    static Number parse(byte[] rawValue) {
        String text = rawValue == null ? "" : new String(rawValue, StandardCharsets.US_ASCII).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }
}
