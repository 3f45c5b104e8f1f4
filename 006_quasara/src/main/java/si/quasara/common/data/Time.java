/*
 * Holds a time of day as milliseconds after midnight, stored in a UTC Calendar set on the epoch
 * day so that its hour, minute, second and millisecond fields read back exactly what was stored.
 * Every constructor funnels into the millisecond one, and comparisons and equality delegate to the
 * Calendars.
 */
package si.quasara.common.data;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Immutable object holding time
 */
public class Time implements Serializable {

  private static final int MILIS_IN_ONE_DAY = 86_400_000;

  private Calendar calendar;

  public Time() {
    // Gives the current time of day in UTC, because currentTimeMillis counts from a UTC midnight;
    // the remainder is always below one day.
    this((int) (System.currentTimeMillis() % MILIS_IN_ONE_DAY));
  }

  public Time(int hour, int min, int sec) {
    this(convertHourMinSecToMilis(hour, min, sec));
  }

  public Time(int millisAfterMidnight) {
    // Rejects a value of one full day or more, such as 86,400,000.
    if (millisAfterMidnight >= MILIS_IN_ONE_DAY) {
      throw new IllegalArgumentException("millisAfterMidnight is greater than amount of milis in one day " + millisAfterMidnight);
    }

    // UTC keeps the fields free of any offset or daylight shift, so setting the millis on the
    // epoch day yields midnight plus exactly the given amount.
    calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(millisAfterMidnight);
  }

  private static int convertHourMinSecToMilis(int hour, int min, int sec) {
    if (hour < 0 || hour >= 24) {
      throw new IllegalArgumentException("Hour should be between 0 and 23 in 24-h format");
    }
    if (min < 0 || min >= 60) {
      throw new IllegalArgumentException("Minutes should be between 0 and 59 in 24-h format");
    }
    if (sec < 0 || sec >= 60) {
      throw new IllegalArgumentException("Seconds should be between 0 and 59 in 24-h format");
    }

    // Example: 13:05:07 gives 1000 * (46800 + 300 + 7) = 47,107,000.
    return 1000 * (hour * 3600 + min * 60 + sec);
  }

  public int getHour() {
    return calendar.get(Calendar.HOUR_OF_DAY);
  }

  public int getMinutes() {
    return calendar.get(Calendar.MINUTE);
  }

  public int getSeconds() {
    return calendar.get(Calendar.SECOND);
  }

  public int getMilis() {
    return calendar.get(Calendar.MILLISECOND);
  }

  public int getMillisAfterMidnight() {
    // Epoch millis equal the stored value, which is below one day, so the cast fits an int.
    return (int) calendar.getTimeInMillis();
  }

  public boolean after(Time time) {
    return calendar.after(time.calendar);
  }

  public boolean afterOrEquals(Time time) {
    return after(time) || calendar.equals(time.calendar);
  }

  public boolean before(Time time) {
    return calendar.before(time.calendar);
  }

  public boolean beforeOrEqual(Time time) {
    return before(time) || calendar.equals(time.calendar);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Time time = (Time) o;

    return calendar.equals(time.calendar);
  }

  @Override
  public int hashCode() {
    return calendar.hashCode();
  }

}
