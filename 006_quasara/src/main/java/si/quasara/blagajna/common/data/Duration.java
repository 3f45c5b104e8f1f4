/*
 * Holds a span of time as six separately nullable parts, years down to seconds, that are never
 * carried into each other. A span is built from explicit parts, a millisecond count or two dates,
 * then applied to a start date through Calendar, summed part by part, ordered by total seconds and
 * printed compactly. Spans covering the same time, such as 1 day and 24 hours, compare as equal in
 * compareTo but not in equals, which checks each part.
 */
package si.quasara.blagajna.common.data;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Summable;

public class Duration implements Comparable<Duration>, Summable<Duration> {

    /**
     * null marks a part as unset: isEmpty and add tell it apart from 0, while toString prints it
     * like 0 and getDurationInSeconds coalesces it to 0.
     */
    private Integer years;
    private Integer months;
    private Integer days;
    private Integer hours;
    private Integer minutes;
    private Integer seconds;

    public Duration() {
        this(null, null, null, null, null, null);
    }

    public Duration(Integer years, Integer months, Integer days, Integer hours, Integer minutes) {
        this(years, months, days, hours, minutes, null);
    }

    public Duration(Integer years, Integer months, Integer days, Integer hours, Integer minutes, Integer seconds) {
        this.years = years;
        this.months = months;
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Copies the six Integer references; Integer is immutable, so later setter calls on either
     * object leave the other unchanged.
     */
    public Duration(Duration duration) {
        years = duration.years;
        months = duration.months;
        days = duration.days;
        hours = duration.hours;
        minutes = duration.minutes;
        seconds = duration.seconds;
    }

    /**
     * A null date throws NullPointerException; an end before the start gives a negative span.
     */
    public Duration(Date startTimestamp, Date endTimestamp) {
        this(endTimestamp.getTime() - startTimestamp.getTime());
    }

    /**
     * Only days through seconds are filled, and years and months become 0 rather than null, so the
     * result is never empty. Example: 90061000 ms is 90061 s, giving 1 day, 25 % 24 = 1 hour, 1501
     * % 60 = 1 minute and 1 second. Java division and remainder truncate toward zero, so a
     * negative count gives negative parts.
     */
    public Duration(long milliseconds) {
        this(0, 0,
                (int) (milliseconds / 1000 / 60 / 60 / 24),
                (int) ((milliseconds / 1000 / 60 / 60) % 24),
                (int) ((milliseconds / 1000 / 60) % 60),
                (int) ((milliseconds / 1000) % 60));
    }

    public Integer getYears() {
        return years;
    }

    public void setYears(Integer years) {
        this.years = years;
    }

    public Integer getMonths() {
        return months;
    }

    public void setMonths(Integer months) {
        this.months = months;
    }

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public Integer getHours() {
        return hours;
    }

    public void setHours(Integer hours) {
        this.hours = hours;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public void setMinutes(Integer minutes) {
        this.minutes = minutes;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public void setSeconds(Integer seconds) {
        this.seconds = seconds;
    }

    /**
     * Years and months are left out, since their length in seconds depends on the calendar;
     * compareTo orders by this total.
     */
    public long getDurationInSeconds() {
        return (long) ObjectUtils.coalesce(getSeconds(), 0) +
                ObjectUtils.coalesce(getMinutes(), 0) * 60 +
                ObjectUtils.coalesce(getHours(), 0) * 60 * 60 +
                ObjectUtils.coalesce(getDays(), 0) * 24 * 60 * 60;
    }

    /**
     * A part set to 0 counts as set, so new Duration(0L) is not empty.
     */
    public boolean isEmpty() {
        return years == null &&
                months == null &&
                days == null &&
                hours == null &&
                minutes == null &&
                seconds == null;
    }

    /**
     * Parts are added largest first, and Calendar.add clamps the day of month when the target
     * month is shorter. Example: from 31 January of a non-leap year with months 1 and days 1, the
     * month step gives 28 February and the day step 1 March.
     */
    public Date getToDate(Date fromDate) {
        Calendar calendar = DateUtils.getCalendar(fromDate);
        if (years != null) {
            calendar.add(Calendar.YEAR, years);
        }
        if (months != null) {
            calendar.add(Calendar.MONTH, months);
        }
        if (days != null) {
            calendar.add(Calendar.DAY_OF_MONTH, days);
        }
        if (hours != null) {
            calendar.add(Calendar.HOUR_OF_DAY, hours);
        }
        if (minutes != null) {
            calendar.add(Calendar.MINUTE, minutes);
        }
        if (seconds != null) {
            calendar.add(Calendar.SECOND, seconds);
        }
        return calendar.getTime();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Duration duration = (Duration) o;

        if (ObjectUtils.isDifferent(seconds, duration.seconds)) {
            return false;
        }
        if (ObjectUtils.isDifferent(minutes, duration.minutes)) {
            return false;
        }
        if (ObjectUtils.isDifferent(hours, duration.hours)) {
            return false;
        }
        if (ObjectUtils.isDifferent(days, duration.days)) {
            return false;
        }
        if (ObjectUtils.isDifferent(months, duration.months)) {
            return false;
        }
        return !ObjectUtils.isDifferent(years, duration.years);
    }

    @Override
    public int hashCode() {
        // Hashes the same six parts that equals compares.
        return Objects.hash(years, months, days, hours, minutes, seconds);
    }

    /**
     * Zero or null y, M and d parts are skipped, minutes show only when minutes or hours are
     * nonzero, and seconds always show. Example: 65000 ms gives minutes 1 and seconds 5, printed
     * as 01:05; 38 days prints as 38d 00.
     */
    public String toString() {
        String yearsMonthsDays =
                ((years != null && years != 0) ? years + "y " : "") +
                        ((months != null && months != 0) ? months + "M " : "") +
                        ((days != null && days != 0) ? days + "d " : "");

        boolean hasHours = hours != null && hours != 0;
        boolean hasMinutes = minutes != null && minutes != 0;

        String hoursMinutesSeconds =
                (hasHours ? addLeadingZero(hours) + ":" : "") +
                        ((hasMinutes || hasHours) ? addLeadingZero(minutes) + ":" : "") +
                        addLeadingZero(seconds);

        return yearsMonthsDays + hoursMinutesSeconds;
    }

    /**
     * null is printed as 0, so an unset part reads 00.
     */
    private String addLeadingZero(Integer number) {
        if (number == null) {
            number = 0;
        }
        return StringUtils.leftPad(String.valueOf(number), 2, '0');
    }

    public static void main(String[] args) {
        System.out.println(new Duration(1000 * 5L));
        System.out.println(new Duration(1000 * 60 + 5000L));
        System.out.println(new Duration(1000 * 60 * 60 + 1000 * 60 * 4 + 25000L));
        System.out.println(new Duration(38L * 24L * 60L * 60L * 1000L));
        System.out.println(new Duration(400L * 24L * 60L * 60L * 1000L));
    }

    @Override
    public int compareTo(Duration o) {
        // Durations differing only in years or months compare as equal here.
        return new Long(getDurationInSeconds()).compareTo(o.getDurationInSeconds());
    }

    @Override
    public Duration add(Duration other) {
        // Adds each part on its own without carrying: 50 minutes plus 20 minutes gives 70 minutes,
        // not 1 hour 10 minutes.
        return new Duration(
                sum(getYears(), other.getYears()),
                sum(getMonths(), other.getMonths()),
                sum(getDays(), other.getDays()),
                sum(getHours(), other.getHours()),
                sum(getMinutes(), other.getMinutes()),
                sum(getSeconds(), other.getSeconds())
        );
    }


    /**
     * A part stays null only when both inputs are null, so adding two empty durations gives an
     * empty one.
     */
    private Integer sum(Integer n1, Integer n2) {
        if (n1 == null) {
            return n2;
        }
        if (n2 == null) {
            return n1;
        }
        return n1 + n2;
    }
}
