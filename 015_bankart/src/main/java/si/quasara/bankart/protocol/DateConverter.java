/*
 * Writes dates as twelve-digit local date-time text and reads either that form or a four-digit
 * expiry. The parsing pattern is chosen by the trimmed text's length.
 */
package si.quasara.bankart.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date and time as yyMMddHHmmss; a card expiry date comes as yyMM alone. Empty text reads as
 * null.
 */
public class DateConverter implements FieldConverter<Date> {

    private static final String DATE_TIME_PATTERN = "yyMMddHHmmss";
    private static final String EXPIRY_PATTERN = "yyMM";

    @Override
    public byte[] getBytes(Date value) {
        // Each call creates its own formatter because SimpleDateFormat keeps mutable parse state.
        // Both formatting and parsing use the JVM default time zone.
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(value).getBytes(Message.CHARSET);
    }

    @Override
    public Date getValue(byte[] bytes) {
        String text = new String(bytes, Message.CHARSET).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // A 4-character text such as "2812" takes yyMM and parses to the first day of that
            // month at midnight. Any other length tries the full pattern.
            return new SimpleDateFormat(text.length() == EXPIRY_PATTERN.length() ? EXPIRY_PATTERN : DATE_TIME_PATTERN).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    @Override
    public int getLength() {
        // The width is always 12, even for a field that carries only a yyMM expiry.
        return DATE_TIME_PATTERN.length();
    }
}
