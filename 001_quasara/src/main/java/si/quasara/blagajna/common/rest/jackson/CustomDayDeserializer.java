/*
 * Gives the base date deserializer one shared day-only pattern: dot-separated two-digit day and
 * month, then four-digit year.
 */
package si.quasara.blagajna.common.rest.jackson;

import java.text.SimpleDateFormat;

public class CustomDayDeserializer extends AbstractDateDeserializer {
    private static SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    protected SimpleDateFormat getFormat() {
        return format;
    }
}
