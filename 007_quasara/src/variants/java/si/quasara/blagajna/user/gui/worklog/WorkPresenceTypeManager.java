/*
 * Cuts a work interval into calendar-day pieces and adds each piece's minutes to the
 * WorkPresenceTypeSum passed in, which keeps adding up across calls. updateData splits the range
 * with separateToDays and then passes each piece to handleDay. A piece that starts on a holiday or
 * Sunday goes entirely into HOLIDAYS_AND_SUNDAYS. On other days, handleNightMinutes books the
 * early-morning and late-evening minutes as NIGHT and returns what is left, which handleDay books
 * as REGULAR.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.TimeOfDay;

import si.quasara.blagajna.user.FixedLunchBreakManager;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;

/**
 * Splits work presence time into regular, night and holiday/Sunday minutes.
 */
public class WorkPresenceTypeManager {

  public static final int REGULAR_START_HOUR = 6;
  public static final int REGULAR_END_HOUR = 23;

  /**
   * Set one second before the start hour, at 05:59:59, so the morning night slice ends just before
   * the regular period begins.
   */
  public static final TimeOfDay REGULAR_START_TIME = new TimeOfDay(REGULAR_START_HOUR - 1, 59, 59);
  public static final TimeOfDay REGULAR_END_TIME = new TimeOfDay(REGULAR_END_HOUR, 0, 0);

  static void updateData(WorkPresenceTypeSum data, Date start, Date end) {
    assert DateUtils.isBeforeOrEqual(start, end);
    List<DateTimeInterval> days = separateToDays(start, end);
    for (DateTimeInterval day : days) {
      handleDay(data, day);
    }
  }

  private static void handleDay(WorkPresenceTypeSum data, DateTimeInterval day) {
    Date start = day.getFromDate();
    Date end = day.getToDate();
    long duration = DateUtils.getMinutesDiff(start, end, true);
    // The check uses only the piece's start, but each piece lies within a single calendar day.
    if (DateUtils.isHoliday(start) || DateUtils.isSunday(start)) {
      data.add(WorkPresenceType.HOLIDAYS_AND_SUNDAYS, duration);
    } else {
      int startHour = DateUtils.getHourOfDay(start);
      int endHour = DateUtils.getHourOfDay(end);
      duration = handleNightMinutes(data, start, end, duration, startHour, endHour);
      if (duration > 0) {
        data.add(WorkPresenceType.REGULAR, duration);
      }
    }
  }

  private static List<DateTimeInterval> separateToDays(Date start, Date end) {
    if (DateUtils.isSameDay(start, end)) {
      return Collections.singletonList(new DateTimeInterval(start, end));
    } else {
      List<DateTimeInterval> days = new ArrayList<DateTimeInterval>();
      Date current = start;
      // For example, Monday 22:00 to Tuesday 02:00 yields Monday 22:00 to the end of Monday, then
      // Tuesday 00:00 to 02:00.
      while (current.before(end)) {
        days.add(new DateTimeInterval(current, DateUtils.isSameDay(current, end) ? end : DateUtils.getEndOfTheDay(current)));
        // Later pieces begin at midnight, and the loop stops once that midnight is no longer
        // before end.
        current = DateUtils.truncToDate(DateUtils.addDays(current, 1));
      }
      return days;
    }
  }

  private static long handleNightMinutes(WorkPresenceTypeSum data, Date start, Date end, long duration, int startHour, int endHour) {
    if (startHour < REGULAR_START_HOUR) {
      // If the piece also ends before 6:00, all of it is night time; otherwise the night slice
      // runs only up to REGULAR_START_TIME on the same date.
      long minutesDiff = DateUtils.getMinutesDiff(start, endHour < REGULAR_START_HOUR ? end : DateUtils.createDate(start, REGULAR_START_TIME), true);
      duration = addNightMinutes(data, duration, minutesDiff);
    }
    if (endHour >= REGULAR_END_HOUR) {
      if (DateUtils.getMinute(end) != 0) {
        // If the piece starts at or after 23:00, all of it counts as night; otherwise only the
        // part from 23:00 on that date does.
        long minutesDiff = DateUtils.getMinutesDiff(startHour >= REGULAR_END_HOUR ? start : DateUtils.createDate(end, REGULAR_END_TIME), end, true);
        duration = addNightMinutes(data, duration, minutesDiff);
      }
    }
    return duration;
  }

  private static long addNightMinutes(WorkPresenceTypeSum data, long duration, long minutesDiff) {
    data.add(WorkPresenceType.NIGHT, minutesDiff);
    // Night minutes are removed from the running total so handleDay books only the remainder as
    // regular.
    duration -= minutesDiff;
    return duration;
  }

  public static void updateData(WorkPresenceTypeSum workPresenceTypeSum, Date beginning, Date end,
      FixedLunchBreakManager launchBreakManager) {
  }
}
