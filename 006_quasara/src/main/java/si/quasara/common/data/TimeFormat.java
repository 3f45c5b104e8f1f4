/*
 * Formats a time of day as compact text, showing seconds and milliseconds only when they are
 * nonzero, with an option to round an inclusive end time up to the next millisecond.
 */
package si.quasara.common.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.TimeOfDay;

/**
 * Handles times with second or 0.001 seconds precision.
 */
public class TimeFormat {

    public String formatCompactTime(final Date time, final boolean toTime) {
        return formatCompactTimeOfDay(time, toTime);
    }

    private String formatCompactTimeOfDay(final Date time, final boolean toTime) {
        TimeOfDay plainTime = new TimeOfDay(time);
        // End times are inclusive, so 12:14:59.999 gains one millisecond and prints as 12:15; the
        // day's last millisecond is caught first so it prints 24:00 rather than wrapping to 0:00.
        if (toTime) {
            if (plainTime.equals(new TimeOfDay(23, 59, 59, 999))) {
                return "24:00";
            } else {
                plainTime = plainTime.plusMillis(1);
            }
        }
        return formatTime(plainTime.toDateTimeToday().toDate(), plainTime.getSecondOfMinute() != 0, plainTime.getMillisOfSecond() != 0);
    }

    public String formatTime(final Date time, final boolean showSeconds, final boolean showMillis) {
        // Milliseconds imply seconds, so showSeconds is ignored whenever showMillis is true.
        if (showMillis) {
            return new SimpleDateFormat("H:mm:ss,SSS").format(time);
        } else if (showSeconds) {
            return new SimpleDateFormat("H:mm:ss").format(time);
        } else {
            return new SimpleDateFormat("H:mm").format(time);
        }
    }

}
