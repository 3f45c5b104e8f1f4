/*
 * Checks that createDateFromWeek returns a date in the requested week of the year that falls on
 * the default calendar's first day of the week.
 */
package si.quasara.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DateUtilsTest {

    @Test
    public void dateFromWeekIsTheFirstDayOfThatWeekOnAnyDayItRuns() {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.createDateFromWeek(10, 2024));
        assertEquals(10, c.get(Calendar.WEEK_OF_YEAR));
        assertEquals(c.getFirstDayOfWeek(), c.get(Calendar.DAY_OF_WEEK));
    }
}
