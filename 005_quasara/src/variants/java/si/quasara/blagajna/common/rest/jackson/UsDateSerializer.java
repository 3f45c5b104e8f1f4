/*
 * Supplies a shared year-month-day, 24-hour-with-seconds formatter through getFormat, in place of
 * the one from CustomDateSerializer.
 */
package si.quasara.blagajna.common.rest.jackson;

import java.text.SimpleDateFormat;

public class UsDateSerializer extends CustomDateSerializer{
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    SimpleDateFormat getFormat() {
        return format;
    }
}
