/*
 * Converts the dates of the bookkeeping records to and from yyyy-MM-dd text for JAXB; null and
 * empty text both read as null.
 */
package si.quasara.blagajna.common.util.export.largo;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes and reads the dates of the bookkeeping records as yyyy-MM-dd.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    @Override
    public Date unmarshal(String value) throws Exception {
        // Each call builds its own SimpleDateFormat, which is not thread-safe; text that cannot be
        // parsed throws ParseException.
        return value == null || value.isEmpty() ? null : new SimpleDateFormat(DATE_PATTERN).parse(value);
    }

    @Override
    public String marshal(Date value) {
        return value == null ? null : new SimpleDateFormat(DATE_PATTERN).format(value);
    }
}
