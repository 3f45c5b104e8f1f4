/*
 * Gives the base date deserializer one shared pattern: dot-separated day, month and four-digit
 * year, then time to milliseconds.
 */
package si.quasara.blagajna.common.rest.jackson;

import java.text.SimpleDateFormat;

public class CustomDateDeserializer extends AbstractDateDeserializer {
    private static SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

    @Override
    protected SimpleDateFormat getFormat() {
        return format;
    }
}
