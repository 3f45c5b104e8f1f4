/*
 * Same deserializer as its parent, but it parses the year-month-day, 24-hour-with-seconds pattern
 * using its own static shared formatter.
 */
package si.quasara.blagajna.common.rest.jackson;

import java.text.SimpleDateFormat;

public class UsDateDeserializer extends CustomDateDeserializer{
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    SimpleDateFormat getFormat() {
        return format;
    }
}
