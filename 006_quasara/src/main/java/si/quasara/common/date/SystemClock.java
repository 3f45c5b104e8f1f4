/*
 * This Clock reads the real current time on every call.
 */
package si.quasara.common.date;

import java.util.Date;

public class SystemClock extends Clock {

    @Override
    public Date currentTime() {
        return new Date();
    }

}
