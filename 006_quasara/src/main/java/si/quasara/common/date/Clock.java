/*
 * A swappable global time source: now() asks whichever Clock was last set, and it defaults to the
 * real system clock.
 */
package si.quasara.common.date;

import java.util.Date;

public abstract class Clock {

    private static Clock instance = new SystemClock();

    public abstract Date currentTime();

    public static Clock getInstance() {
        return instance;
    }

    public static void setInstance(Clock clock) {
        instance = clock;
    }

    public static Date now() {
        return getInstance().currentTime();
    }

}
