/*
 * Gives the base date deserializer one shared year-first pattern: a dash-separated date, then
 * 24-hour time to whole seconds.
 */
package si.quasara.blagajna.common.rest.jackson;

import java.text.SimpleDateFormat;

public class UsDateDeserializer extends AbstractDateDeserializer {
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected SimpleDateFormat getFormat() {
        return format;
    }
}
