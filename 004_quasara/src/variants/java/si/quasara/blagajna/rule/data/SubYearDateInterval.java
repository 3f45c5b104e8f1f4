/*
 * Stores a yearly recurring date interval as four month/day ints, with months counted from 1, and
 * turns them into concrete Calendar ranges on demand. getFromCalendar and getToCalendar place the
 * interval in a given year, moving the end into the next year when it falls before the start.
 * isDateIncluded, hashCode, compareTo and toLocalizedString are all built on these two methods.
 * Both constructors store a February 28 as February 29.
 */
package si.quasara.blagajna.rule.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Embeddable;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.Localized;

/**
 * A recurring interval within a year, given by month and day of its start and end. The interval may wrap over
 * the end of the year, e.g. from October 5th to April 27th.
 */
@Embeddable
public class SubYearDateInterval implements Comparable, Localized {

    @Basic
    private int fromMonth;

    @Basic
    private int fromDay;

    @Basic
    private int toMonth;

    @Basic
    private int toDay;

    public SubYearDateInterval() {
    }

    /**
     * Runs the values through a lenient Calendar in the leap year 2000 so out-of-range days roll
     * over, e.g. month 4 day 31 becomes May 1; the February check then tests the raw arguments,
     * not the rolled values.
     */
    public SubYearDateInterval(int fromMonth, int fromDay, int toMonth, int toDay) {
        final Calendar cal = Calendar.getInstance();

        cal.set(2000, fromMonth - 1, fromDay);
        this.fromMonth = cal.get(Calendar.MONTH) + 1;
        this.fromDay = cal.get(Calendar.DAY_OF_MONTH);

        cal.set(2000, toMonth - 1, toDay);
        this.toMonth = cal.get(Calendar.MONTH) + 1;
        this.toDay = cal.get(Calendar.DAY_OF_MONTH);

        // CONVERT MONTH AND DAY TO 29|2 IF NECESSARY
        if (fromMonth == 2 && fromDay == 28) {
            this.fromDay = 29;
        }

        if (toMonth == 2 && toDay == 28) {
            this.toDay = 29;
        }
    }

    /**
     * Only month and day of each date are kept; year and time of day are dropped.
     */
    public SubYearDateInterval(Date fromDate, Date toDate) {
        if (fromDate == null || toDate == null) {
            throw new NullPointerException("Neither fromDate nor toDate can be null");
        }

        final Calendar cal = Calendar.getInstance();
        cal.setTime(fromDate);
        this.fromMonth = cal.get(Calendar.MONTH) + 1;
        this.fromDay = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(toDate);
        this.toMonth = cal.get(Calendar.MONTH) + 1;
        this.toDay = cal.get(Calendar.DAY_OF_MONTH);

        // CONVERT MONTH AND DAY TO 29|2 IF NECESSARY
        if (fromMonth == 2 && fromDay == 28) {
            this.fromDay = 29;
        }

        if (toMonth == 2 && toDay == 28) {
            this.toDay = 29;
        }
    }

    public Date getFromDate() {
        final Calendar cal = Calendar.getInstance();
        // Uses the current year, and the time-of-day fields stay at the current time because only
        // the date is set.
        cal.set(cal.get(Calendar.YEAR), this.fromMonth - 1, this.fromDay);
        return cal.getTime();
    }

    /** Get calendar in specific year */
    protected Calendar getFromCalendar(int year) {
        final Calendar cal = Calendar.getInstance();
        cal.set(year, this.fromMonth - 1, this.fromDay, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** Get calendar in specific year */
    protected Calendar getToCalendar(int year) {
        // An end earlier in the year than the start means the interval wraps, so the end belongs
        // to the next year. Example: October 5 to April 27 placed in 2023 ends at 2024-04-27
        // 23:59:59.999.
        if (this.toMonth < this.fromMonth || (toMonth == fromMonth && toDay < fromDay)) {
            year++;
        }

        final Calendar cal = Calendar.getInstance();
        cal.set(year, this.toMonth - 1, this.toDay, 23, 59, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal;
    }

    /** Is the date absolute date (not relative) part of the interval */
    public boolean isDateIncluded(Date date) {
        // GET CALENDAR FOR DATE YEAR
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);

        // CHECK FROM CALENDAR
        if (getFromCalendar(year).compareTo(cal) > 0) {
            year--;
        }

        // Both bounds are inclusive, with the end reaching 23:59:59.999 of its day.
        return getFromCalendar(year).compareTo(cal) <= 0 && getToCalendar(year).compareTo(cal) >= 0;
    }

    @Override
    public String toString() {
        // Printed day first, then month, for each end.
        return String.format("fromDate=%d.%d; toDate=%d.%d", fromDay, fromMonth, toDay, toMonth);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SubYearDateInterval that = (SubYearDateInterval) o;

        return fromMonth == that.fromMonth && fromDay == that.fromDay && toMonth == that.toMonth && toDay ==
                that.toDay;
    }

    @Override
    public int hashCode() {
        // Equal field values build equal year-2000 calendars, which keeps this hash in line with
        // equals.
        return getFromCalendar(2000).hashCode() + getToCalendar(2000).hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // A null argument fails on getClass with a NullPointerException.
        if (!getClass().equals(o.getClass())) {
            throw new IllegalArgumentException("Argument must be of type SubYearDateInterval");
        }
        final SubYearDateInterval that = (SubYearDateInterval) o;
        // Orders by start in year 2000, then by end; a wrapping interval's end lies in 2001, so it
        // sorts after a non-wrapping one with the same start.
        final int diff = getFromCalendar(2000).compareTo(that.getFromCalendar(2000));
        if (diff == 0) {
            return getToCalendar(2000).compareTo(that.getToCalendar(2000));
        } else {
            return diff;
        }
    }

    public String toLocalizedString() {
        // Formats the year-2000 calendars, so a wrapping end shows only its month and day.
        final SimpleDateFormat dateFormat = I18n.getDateFormat(DateFormatKey.MONTH_DAY_SHORT);
        return I18n.i18n("SubYearDateInterval.LocalizedString", "{0} - {1}",
                dateFormat.format(getFromCalendar(2000).getTime()), dateFormat.format(getToCalendar(2000).getTime()));
    }

}
