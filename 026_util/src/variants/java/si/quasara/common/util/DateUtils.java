/*
 * Builds, truncates, shifts, rounds, compares and formats java.util.Date values in the JVM's
 * default time zone and locale, and decides whether a day is a work day. Many methods load their
 * input into one shared Calendar through getInternalCalendar, mutate it and read the result back
 * with getTime, which always yields a new Date. Every method that touches that shared calendar is
 * declared synchronized on the class, so a setTime and the following read cannot interleave with
 * another thread. The private helpers addField, getField and setTimeOfDay are not synchronized
 * themselves; each of their callers is. Rounding flows from realRound into the hour or day
 * helpers, which finish through setTimeOfDay or roundToHour.
 */
package si.quasara.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.IllegalFieldValueException;
import org.joda.time.TimeOfDay;

import si.quasara.common.data.AbstractDateInterval;
import si.quasara.common.data.DayOfWeek;

public class DateUtils {

    /**
     * Both bounds are local midnight on the first of January. They are initialised before
     * calInstance, which is still null at that point, so this works only because the
     * seven-argument createDate builds a fresh Calendar instead of going through
     * getInternalCalendar.
     */
    public static final Date MIN_DATE = createDate(1, Calendar.JANUARY, 1);
    public static final Date MAX_DATE = createDate(9999, Calendar.JANUARY, 1);

    /**
     * Shared scratch calendar behind getInternalCalendar; its contents are meaningful only inside
     * one synchronized call.
     */
    private static Calendar calInstance = Calendar.getInstance();

    /**
     * The Z pattern prints an offset such as +0100 with no colon; toXsdString adds the colon
     * afterwards.
     */
    private static SimpleDateFormat xsdDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Shared formatter; it is used only from a synchronized method because SimpleDateFormat keeps
     * state while formatting.
     */
    private static SimpleDateFormat dayOfWeekShortNameDateFormat = new SimpleDateFormat("EEE");

    /**
     * The month is a zero-based Calendar constant, and the year is passed as 0, which the full
     * overload replaces with the current year.
     */
    public synchronized static Date createDate(int month, int day) {
        return createDate(0, month, day);
    }

    public synchronized static Date createDate(int year, int month, int day) {
        return createDate(year, month, day, 0, 0);
    }

    public synchronized static Date createDate(int year, int month, int day, int hour, int min) {
        return createDate(year, month, day, hour, min, 0, 0);
    }

    /**
     * Calendar.getInstance starts at the current instant, so every field down to the millisecond
     * must be overwritten to get a reproducible result.
     */
    public synchronized static Date createDate(int year, int month, int day, int hour, int min, int second, int millisecond) {

        // year 0 means the current year
        Calendar c = Calendar.getInstance();
        c.set(year == 0 ? c.get(Calendar.YEAR) : year, month, day, hour, min, second);
        // The six-argument Calendar.set leaves milliseconds untouched; without this line they
        // would keep the current time's milliseconds.
        c.set(Calendar.MILLISECOND, millisecond);
        return c.getTime();
    }

    public synchronized static Date createDate(Date datePart, int hour, int minute, int second) {
        return createDate(datePart, hour, minute, second, 0);
    }

    /**
     * Keeps the year, month and day of datePart and replaces the whole time of day on the shared
     * calendar.
     */
    public synchronized static Date createDate(Date datePart, int hour, int minute, int second, int millisecond) {
        Calendar c = getInternalCalendar(datePart);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, millisecond);
        return c.getTime();
    }

    /**
     * Returns null for a null date; a null timeOfDay returns a new Date equal to the input,
     * otherwise the time of day is replaced.
     */
    public synchronized static Date createDate(Date date, TimeOfDay timeOfDay) {
        if (date == null) {
            return null;
        } else {
            Calendar cal = getInternalCalendar(date);
            return timeOfDay == null ? cal.getTime() : setTimeOfDay(cal, timeOfDay);
        }
    }

    /**
     * The result depends on the default locale's week rules, both the first day of the week and
     * which week counts as week 1. Passing a null week or year throws NullPointerException when
     * the Integer is unboxed.
     */
    public static Date createDateFromWeek(Integer week, Integer year) {
        Calendar c = Calendar.getInstance();
        // Month 0 with day 0 is resolved leniently to the last day of the previous December before
        // the week fields are applied.
        c.set(year, 0, 0, 0, 0, 0);
        c.set(Calendar.WEEK_OF_YEAR, week);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Midnight at the start of the current local day.
     */
    public synchronized static Date today() {
        return truncToDate(new Date());
    }

    public static Date yesterday() {
        return addDays(today(), -1);
    }

    public static Date tomorrow() {
        return addDays(today(), 1);
    }

    /**
     * A fresh calendar per call; only when the default locale's language is "sl" does the week
     * start on Monday, otherwise the locale's own first day applies.
     */
    public static Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        if ("sl".equals(Locale.getDefault().getLanguage())) {
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
        }

        return calendar;
    }

    /**
     * A fresh calendar with no first-day-of-week adjustment, so callers may keep and mutate it.
     */
    public static Calendar getCalendar(Date timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);

        return cal;
    }

    /**
     * Returns the shared instance itself, not a copy; a caller must read what it needs before any
     * other call reloads it. setTime recomputes every field, so cleared or modified fields from an
     * earlier call do not leak into the next one.
     */
    private synchronized static Calendar getInternalCalendar(Date timestamp) {
        calInstance.setTime(timestamp);
        return calInstance;
    }

    /**
     * Example: any time on 23 March 2007 gives 23 March 2007 23:59:59.999.
     */
    public synchronized static Date getEndOfTheDay(Date date) {
        if (date == null) {
            return null;
        }

        Calendar calendar = getInternalCalendar(date);
        truncToDate(calendar);
        // Adding a calendar day rather than 24 hours still lands on the next midnight on days that
        // are 23 or 25 hours long.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);

        return calendar.getTime();
    }

    public synchronized static Date getEndOfMinute(Date date) {
        if (date == null) {
            return null;
        }

        Calendar calendar = getInternalCalendar(date);
        // The Calendar overload returns a clone, so from here on the work is done on a copy, not
        // on the shared calendar. Example: 10:15:42.300 becomes 10:15:59.999.
        calendar = truncToMinute(calendar);
        calendar.add(Calendar.MINUTE, 1);
        calendar.add(Calendar.MILLISECOND, -1);

        return calendar.getTime();
    }

    /**
     * Returns first millisecond from next month starting from given date, but
     * last millisecond regarding to given date
     * 
     * Example createDate(2007, Calendar.JANUARY, 1) will return
     * createDate(2007, Calendar.FEBRUARY, 1, 0, 0, 0, 0) - 1
     **/
    public synchronized static Date getEndOfMonth(Date date) {
        // The date must not be null, because truncToMonth then returns null and setTime cannot
        // accept it. The truncated Date is loaded back into the shared calendar, because
        // truncToMonth also used that calendar internally.
        Calendar calendar = getInternalCalendar(truncToMonth(date));
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    public synchronized static boolean isLastDayOfMonth(Date date) {
        Calendar calendar = getInternalCalendar(date);
        // getActualMaximum takes the month's real length into account, for example 29 for February
        // 2008 and 28 for February 2007.
        return calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public synchronized static Date getNextDay(Date date) {
        return addDays(date, 1);
    }

    public synchronized static Date getNextWorkDay() {
        return getNextWorkDay(new Date());
    }

    /**
     * The search always starts on the day after date, even if date is itself a work day, and the
     * time of day is carried along unchanged.
     */
    public synchronized static Date getNextWorkDay(Date date) {
        Date nextWorkingday = getNextDay(date);
        while (!isWorkDay(nextWorkingday)) {
            nextWorkingday = getNextDay(nextWorkingday);
        }

        return nextWorkingday;
    }

    public synchronized static Date getPreviousDay(Date fromDate) {
        return addDays(fromDate, -1);
    }

    public synchronized static Date addYears(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.YEAR);
    }

    public synchronized static Date addMonths(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.MONTH);
    }

    public synchronized static Date addDays(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.DAY_OF_MONTH);
    }

    public synchronized static Date addHours(Date date, int amount) {
        return addField(date, amount, Calendar.HOUR_OF_DAY);
    }

    public synchronized static Date addMinutes(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.MINUTE);
    }

    public synchronized static Date addSeconds(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.SECOND);
    }

    /**
     * Calendar.add carries overflow into larger fields and clamps the day of month. For example,
     * adding one month to 31 January 2007 gives 28 February 2007.
     */
    private static Date addField(Date fromDate, int amount, int field) {
        Calendar calendar = getInternalCalendar(fromDate);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public synchronized static Date addMiliseconds(Date fromDate, int amount) {
        return addField(fromDate, amount, Calendar.MILLISECOND);
    }

    public synchronized static Date truncToYear(Date timestamp) {

        if (timestamp == null) {
            return null;
        }

        // Truncates to the first of the month at midnight, then sets the month to 0 (January).
        return setField(truncToMonth(timestamp), 0, Calendar.MONTH);
    }

    public synchronized static Date truncToMonth(Date timestamp) {

        if (timestamp == null) {
            return null;
        }

        return setField(truncToDate(timestamp), 1, Calendar.DAY_OF_MONTH);
    }

    /**
     * Sets DAY_OF_WEEK to 2, which is Calendar.MONDAY, within the week as the default locale
     * defines it. In a locale whose weeks start on Sunday, a Sunday therefore maps to the
     * following Monday. The date must not be null.
     */
    public synchronized static Date truncToWeek(Date date) {

        Calendar cal = getInternalCalendar(truncToDate(date));
        cal.set(Calendar.DAY_OF_WEEK, 2);

        return truncToDate(cal.getTime());
    }

    /**
     * Mutates the given calendar in place. HOUR, AM_PM and HOUR_OF_DAY are all cleared because
     * Calendar can rebuild the hour from either HOUR with AM_PM or from HOUR_OF_DAY; clearing only
     * one pair could bring an afternoon hour back. Cleared fields resolve to zero when the time is
     * next computed.
     */
    public static void truncToDate(Calendar cal) {
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
    }

    /**
     * Null gives null; otherwise the result is local midnight of the same day.
     */
    public synchronized static Date truncToDate(Date timestamp) {

        if (timestamp == null) {
            return null;
        }

        Calendar cal = getInternalCalendar(timestamp);
        truncToDate(cal);

        return cal.getTime();
    }

    public synchronized static Calendar truncToHour(Calendar cal) {

        // Works on a clone, so the caller's calendar is left unchanged; truncToSecond and
        // truncToMinute do the same.
        cal = (Calendar) cal.clone();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    /**
     * Uses a fresh calendar from getCalendar rather than the shared one, which is why this
     * overload and the other Date overloads for minute and hour are not synchronized.
     */
    public static Date truncToSecond(Date date) {

        if (date == null) {
            return null;
        }

        return truncToSecond(getCalendar(date)).getTime();
    }

    public synchronized static Calendar truncToSecond(Calendar cal) {

        cal = (Calendar) cal.clone();
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static Date truncToMinute(Date date) {

        if (date == null) {
            return null;
        }

        return truncToMinute(getCalendar(date)).getTime();
    }

    public static Date truncToHour(Date date) {

        if (date == null) {
            return null;
        }

        return truncToHour(getCalendar(date)).getTime();
    }

    public synchronized static Calendar truncToMinute(Calendar cal) {

        cal = (Calendar) cal.clone();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public synchronized static int getDaysDiff(AbstractDateInterval dateInterval) {
        return getDaysDiff(dateInterval.getFromDate(), dateInterval.getToDate());
    }

    /**
     * Both dates must be non-null. Each instant is read out before the shared calendar is
     * reloaded, and the difference in milliseconds is divided by a nominal 24-hour day and rounded
     * to the nearest whole day.
     */
    public synchronized static int getDaysDiff(Date startDate, Date stopDate) {

        Calendar calendar = getInternalCalendar(stopDate);
        long stopMillis = calendar.getTimeInMillis();

        calendar.setTime(startDate);
        long startMillis = calendar.getTimeInMillis();

        long diffMillis = stopMillis - startMillis;
        // The rounding absorbs daylight-saving changes. For example, a 23-hour day gives 0.958
        // days, which rounds to 1, and a 25-hour day gives 1.04, which also rounds to 1.
        long diffDays = Math.round(diffMillis / (float) (1000 * 60 * 60 * 24));

        return (int) diffDays;
    }

    public synchronized static long getMinutesDiff(Date startDate, Date stopDate) {
        return getMinutesDiff(startDate, stopDate, false);
    }

    /**
     * Without rounding, integer division truncates toward zero: 119,999 ms gives 1 and -90,000 ms
     * gives -1.
     */
    public synchronized static long getMinutesDiff(Date startDate, Date stopDate, boolean roundHalfUp) {
        // The left operand is read to a long before the right call reloads the shared calendar, so
        // the two instants cannot overwrite each other.
        long diffMillis = getInternalCalendar(stopDate).getTimeInMillis() 
                - getInternalCalendar(startDate).getTimeInMillis();

        if (roundHalfUp) {
            // HALF_UP rounds halves away from zero: 90,000 ms (1.5 minutes) gives 2 and -90,000 ms
            // gives -2.
            return new BigDecimal(diffMillis).divide(new BigDecimal(1000 * 60), 0, RoundingMode.HALF_UP).longValue();
        } else {
            return diffMillis / (1000 * 60);
        }
    }

    /**
     * Both arguments must be non-null.
     */
    public synchronized static boolean isBeforeOrEqual(Date timestamp1, Date timestamp2) {
        return timestamp1.before(timestamp2) || timestamp1.equals(timestamp2);
    }

    public synchronized static boolean isAfterOrEqual(Date timestamp1, Date timestamp2) {
        return timestamp1.after(timestamp2) || timestamp1.equals(timestamp2);
    }

    /**
     * Only UP and DOWN are supported, and the input calendar is never modified.
     */
    public synchronized static Calendar roundToHour(Calendar cal, RoundingMode roundingMode) {

        cal = (Calendar) cal.clone();

        // An exact hour returns the clone before the mode is checked, so even an unsupported mode
        // does not throw in this case.
        if (cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0 && cal.get(Calendar.MILLISECOND) == 0) {
            return cal;
        }

        if (roundingMode == RoundingMode.UP) {
            // Example: 10:20 with UP becomes 11:20, which truncates to 11:00. With DOWN the same
            // time becomes 10:00.
            cal.add(Calendar.HOUR_OF_DAY, 1);
            return truncToHour(cal);
        } else if (roundingMode == RoundingMode.DOWN) {
            return truncToHour(cal);
        } else {
            throw new IllegalArgumentException("Unsupported RoundingMode: " + roundingMode);
        }
    }

    public synchronized static int getDayOfMonth(Date date) {
        return getField(date, Calendar.DAY_OF_MONTH);
    }

    public synchronized static int getDayOfYear(Date date) {
        return getField(date, Calendar.DAY_OF_YEAR);
    }

    public synchronized static int getYear(Date date) {
        return getField(date, Calendar.YEAR);
    }

    public synchronized static int getMonth(Date date) {
        // The month is zero-based, with January as 0, as in Calendar.
        return getField(date, Calendar.MONTH);
    }

    public synchronized static int getMinute(Date date) {
        return getField(date, Calendar.MINUTE);
    }

    public synchronized static int getSecond(Date date) {
        return getField(date, Calendar.SECOND); //second of a minute
    }

    public synchronized static int getMillisecond(Date date) {
        return getField(date, Calendar.MILLISECOND); //milisseconds of a second
    }

    public synchronized static int getHourOfDay(Date date) {
        return getField(date, Calendar.HOUR_OF_DAY);
    }

    /**
     * Reads from the shared calendar; it relies on its synchronized callers.
     */
    private static int getField(Date date, int field) {
        Calendar cal = getInternalCalendar(date);
        return cal.get(field);
    }

    /**
     * 
     * @param date
     * @return number of minutes from beginning of the day including given date
     */
    public synchronized static int getMinuteOfDay(Date date) {

        // Seconds are ignored. Example: 14:35:50 gives 14 × 60 + 35 = 875.
        Calendar cal = getInternalCalendar(date);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /**
     * @param date
     * @param rounding
     *            rounding step in minutes; values of 60 and more are
     *            treated as whole hours
     * @return date rounded by given parameter
     */
    public synchronized static Date realRound(Date date, int rounding, RoundingMode roundingMode) {
        Date roundedDate;
        // Steps below 60 round the minute within the hour; larger steps are passed on as an hour
        // step of rounding / 60. Integer division means 90 gives 1 and 120 gives 2.
        if (rounding < 60) {
            roundedDate = getRealRoundingWithinHourResolution(date, rounding, roundingMode);
        } else {
            int roundingInDays = rounding / 60;
            roundedDate = getRealRoundingWithinDayResolution(date, roundingInDays, roundingMode);
        }
        return roundedDate;
    }
    
    public synchronized static Date realRound(Date date, int rounding) {
        return realRound(date, rounding, RoundingMode.DOWN);
    }
    
    /**
     * Mutates and returns the time of the given calendar, which is often the shared one. The date
     * part is kept, and the seconds and milliseconds come from time.
     */
    private static Date setTimeOfDay(Calendar cal, TimeOfDay time) {

        truncToDate(cal);
        cal.set(Calendar.HOUR, time.getHourOfDay());
        // HOUR_OF_DAY is set after HOUR, so Calendar treats it as the most recent hour field and
        // resolves the hour from it.
        cal.set(Calendar.HOUR_OF_DAY, time.getHourOfDay());
        cal.set(Calendar.MINUTE, time.getMinuteOfHour());
        cal.set(Calendar.SECOND, time.getSecondOfMinute());
        cal.set(Calendar.MILLISECOND, time.getMillisOfSecond());
        return cal.getTime();
    }

    private synchronized static Date getRealRoundingWithinHourResolution(Date date, int rounding, RoundingMode roundingDirection) {
        // The step must divide 60 evenly (for example 1, 5, 10, 15, 20 or 30); a step of 0 fails
        // earlier, with an ArithmeticException from the remainder.
        if (60 % rounding != 0) {
            throw new IllegalArgumentException("The rounding value should be multiplier of value 60!");
        }

        Calendar cal = getInternalCalendar(date);
        TimeOfDay timeOfDay = TimeOfDay.fromDateFields(date);

        int minute = timeOfDay.getMinuteOfHour();
        // This truncated value stays in effect for modes other than UP and DOWN. Example with step
        // 15 and minute 37: DOWN gives 30 and UP gives ceil(2.47) × 15 = 45.
        int roundedMinute = rounding * (int) (minute / (float) rounding);

        if (roundingDirection == RoundingMode.UP) {
            roundedMinute = rounding * (int) Math.ceil(minute / (float) rounding);
        } else if (roundingDirection == RoundingMode.DOWN) {
            roundedMinute = rounding * (int) Math.floor(minute / (float) rounding);
        }

        // Rounding up can reach 60, which cannot be stored as a minute. For example, minute 50
        // with step 15 and UP gives 60, so the time moves to the next full hour instead, 10:50
        // becoming 11:00.
        if (roundedMinute == 60) {
            cal = roundToHour(cal, RoundingMode.UP);
        } else {
            // Zeroes the seconds and milliseconds and writes the new minute into the shared
            // calendar, which is then read below.
            TimeOfDay time = new TimeOfDay(timeOfDay.getHourOfDay(), roundedMinute);
            setTimeOfDay(cal, time);
        }

        return cal.getTime();
    }

    private synchronized static Date getRealRoundingWithinDayResolution(Date date, int roundingInDays, RoundingMode roundingMode) {

        Calendar cal = getInternalCalendar(date);
        TimeOfDay timeOfDay = TimeOfDay.fromDateFields(date);

        int hour = timeOfDay.getHourOfDay();
        // Example with a 5-hour step at hour 13: DOWN gives 10 and UP gives ceil(2.6) × 5 = 15;
        // minutes, seconds and milliseconds are dropped.
        int roundedHour = roundingInDays * (int) (hour / (float) roundingInDays);

        if (roundingMode == RoundingMode.UP) {
            roundedHour = roundingInDays * (int) Math.ceil(hour / (float) roundingInDays);
        } else if (roundingMode == RoundingMode.DOWN) {
            roundedHour = roundingInDays * (int) Math.floor(hour / (float) roundingInDays);
        }

        // An hour of 24 or more cannot be stored, so the result becomes the next day's midnight.
        // For example, hour 22 with step 5 and UP gives 25.
        if (roundedHour >= 24) {
            date = getNextDay(date);
            date = truncToDate(date);
            cal = getInternalCalendar(date);
        } else {
            TimeOfDay time = new TimeOfDay(roundedHour, 0);
            setTimeOfDay(cal, time);
        }

        return cal.getTime();
    }

    public synchronized static int getNumberOfDaysInMonth(Date date) {
        Calendar cal = getInternalCalendar(date);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Counts the days of the month containing date for which isWorkDay holds, so both weekends and
     * the fixed holiday list are excluded.
     */
    public synchronized static int getNumberOfWorkingDaysInMonth(Date date) {

        Date beginningOfMonth = truncToMonth(date);
        final int numberOfDaysInMonth = getNumberOfDaysInMonth(date);

        int numberOfWorkingDays = 0;

        // Each day is derived from the first of the month, so the time of day is always midnight.
        for (int i = 0; i < numberOfDaysInMonth; i++) {
            if (isWorkDay(addDays(beginningOfMonth, i))) {
                numberOfWorkingDays++;
            }
        }

        return numberOfWorkingDays;
    }

    /**
     * Abbreviated month names in the default locale, upper-cased, from January to December.
     */
    public synchronized static List<String> createMonthsList() {

        List<String> months = new ArrayList<String>();

        Calendar cal = Calendar.getInstance();
        // Starting on day 1 ensures that each added month lands in the next month; a start such as
        // the 31st would be clamped and drift.
        cal.set(2007, Calendar.JANUARY, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat df = new SimpleDateFormat("MMM");

        for (int i = 0; i < 12; i++) {
            String month = df.format(cal.getTime());
            months.add(month.toUpperCase());

            cal.add(Calendar.MONTH, 1);
        }

        return months;
    }

    public synchronized static Date setMilliseconds(Date date, int milliseconds) {
        return setField(date, milliseconds, Calendar.MILLISECOND);
    }

    public synchronized static Date setSeconds(Date date, int seconds) {
        return setField(date, seconds, Calendar.SECOND);
    }

    public synchronized static Date setMinutes(Date date, int minutes) {
        return setField(date, minutes, Calendar.MINUTE);
    }

    public synchronized static Date setHoursOfDay(Date date, int hours) {
        return setField(date, hours, Calendar.HOUR_OF_DAY);
    }

    public synchronized static Date setMonth(Date date, int month) {
        return setField(date, month, Calendar.MONTH);
    }

    public synchronized static Date setYear(Date date, int year) {
        return setField(date, year, Calendar.YEAR);
    }

    /**
     * The value is written to whichever field is given. Calendar is lenient by default, so
     * out-of-range values roll over; for example, setting minute 75 gives 15 minutes past the next
     * hour. Null gives null.
     */
    public synchronized static Date setField(Date date, int milliseconds, int field) {
        if (date == null) {
            return null;
        }

        Calendar cal = getInternalCalendar(date);
        cal.set(field, milliseconds);
        return cal.getTime();
    }

    /**
     * Prints three day differences, one of which spans a weekend at the end of March, which
     * exercises the rounding in getDaysDiff.
     */
    public synchronized static void main(String[] args) {
        System.out.println(getDaysDiff(createDate(2007, Calendar.MARCH, 23), createDate(2007, Calendar.MARCH, 24)));
        System.out.println(getDaysDiff(createDate(2007, Calendar.MARCH, 25), createDate(2007, Calendar.MARCH, 26)));
        System.out.println(getDaysDiff(createDate(2007, Calendar.FEBRUARY, 7), createDate(2007, Calendar.JULY, 1)));
    }

    public synchronized static DayOfWeek getDayOfWeek(Date date) {
        return getDayOfWeek(getField(date, Calendar.DAY_OF_WEEK));
    }

    /**
     * Accepts only the seven Calendar day constants, 1 for Sunday through 7 for Saturday; any
     * other value throws.
     */
    public static DayOfWeek getDayOfWeek(int calendarDayOfWeek) {
        final DayOfWeek dayOfWeek;

        switch (calendarDayOfWeek) {
            case Calendar.SUNDAY:
                dayOfWeek = DayOfWeek.SUNDAY;
                break;
            case Calendar.MONDAY:
                dayOfWeek = DayOfWeek.MONDAY;
                break;
            case Calendar.TUESDAY:
                dayOfWeek = DayOfWeek.TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = DayOfWeek.WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                dayOfWeek = DayOfWeek.THURSDAY;
                break;
            case Calendar.FRIDAY:
                dayOfWeek = DayOfWeek.FRIDAY;
                break;
            case Calendar.SATURDAY:
                dayOfWeek = DayOfWeek.SATURDAY;
                break;
            default:
                throw new IllegalArgumentException("calendarDayOfWeek should be on of Calendar.SUNDAY, Calendar.MONDAY, ...");
        }

        return dayOfWeek;
    }

    /**
     * Each date is loaded into its own fresh calendar, so the shared calendar is not involved.
     * Null input throws IllegalArgumentException instead of returning false.
     */
    public static boolean isSameDay(Date date1, Date date2) {

        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);

            return isSameDay(cal1, cal2);
        } else {
            throw new IllegalArgumentException("The date must not be null");
        }
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {

        if (cal1 != null && cal2 != null) {
            // Era, year and day of year together identify a calendar day, each read in that
            // calendar's own time zone.
            return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) 
                    && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) 
                    && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        } else {
            throw new IllegalArgumentException("The date must not be null");
        }
    }

    /**
     * The date must not be null. It is first truncated to midnight, so any time on a listed day
     * counts as a holiday.
     */
    public synchronized static boolean isHoliday(Date date) {

        date = truncToDate(date);
        Calendar cal = getInternalCalendar(date);

        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Month and day pairs that repeat every year.
        if (month == Calendar.JANUARY && day == 1) {
            return true;
        }
        if (month == Calendar.JANUARY && day == 2) {
            return true;
        }
        if (month == Calendar.FEBRUARY && day == 8) {
            return true;
        }
        if (month == Calendar.APRIL && day == 27) {
            return true;
        }
        if (month == Calendar.MAY && (day == 1 || day == 2)) {
            return true;
        }
        if (month == Calendar.JUNE && day == 25) {
            return true;
        }
        if (month == Calendar.AUGUST && day == 15) {
            return true;
        }
        if (month == Calendar.OCTOBER && day == 31) {
            return true;
        } //reformacija
        if (month == Calendar.NOVEMBER && day == 1) {
            return true;
        }
        if (month == Calendar.DECEMBER && (day == 25 || day == 26)) {
            return true;
        }

        // These dates are built at local midnight and compared by exact equality with the
        // truncated input, so they match only when both sides are midnight in the same zone. Years
        // outside this list are checked against the fixed pairs only.
        Date[] easterDates = { createDate(2005, Calendar.MARCH, 27),
                createDate(2006, Calendar.APRIL, 16),
                createDate(2007, Calendar.APRIL, 8),
                createDate(2008, Calendar.MARCH, 23),
                createDate(2009, Calendar.APRIL, 12),
                createDate(2010, Calendar.APRIL, 4),
                createDate(2011, Calendar.APRIL, 24),
                createDate(2012, Calendar.APRIL, 8),
                createDate(2013, Calendar.MARCH, 31),
                createDate(2014, Calendar.APRIL, 20),
                createDate(2015, Calendar.APRIL, 5),
                createDate(2016, Calendar.MARCH, 27),
                createDate(2017, Calendar.APRIL, 16),
                createDate(2018, Calendar.APRIL, 1),
                createDate(2019, Calendar.APRIL, 21),
                createDate(2020, Calendar.APRIL, 12)
        };

        for (Date easterDate : easterDates) {
            if (date.equals(easterDate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Values below 100 are treated as two-digit years: below 80 they go to the 2000s and from 80
     * on to the 1900s. For example, 79 gives 2079, 80 gives 1980, and 2015 is returned unchanged.
     */
    public static int convertToFourDigitYear(final int twoOrFourDigitYear) {

        boolean isTwoDigitYear = twoOrFourDigitYear < 100;

        if (isTwoDigitYear) {
            int threshold = 80;

            int centuryPrefix = (twoOrFourDigitYear < threshold) ? 2000 : 1900;

            return centuryPrefix + twoOrFourDigitYear;
        }

        return twoOrFourDigitYear;
    }

    public static TimeOfDay dateToTimeOfDay(Date date) {
        TimeOfDay tod;
        try {
            tod = TimeOfDay.fromDateFields(date);
        } catch (IllegalFieldValueException e) {
            Calendar c = getCalendar();
            c.setTime(date);

            tod = new TimeOfDay(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
        }
        return tod;
    }
    
    public static boolean isDateNotTimestamp(Date date) {
        return !containsTime(date);
    }

    /**
     * True when any of the hours, minutes, seconds or milliseconds is non-zero; null gives false,
     * so isDateNotTimestamp(null) is true while isMidnight(null) is false.
     */
    public static boolean containsTime(Date date) {
        return (date != null && !truncToDate(date).equals(date));
    }

    /**
     * A work day is any day that is neither in the holiday list nor a Saturday or Sunday.
     */
    public static boolean isWorkDay(Date date) {
        return !isHoliday(date) && !isSaturday(date) && !isSunday(date);
    }

    public static boolean isTuesday(Date date) {
        return getDayOfWeek(date) == DayOfWeek.TUESDAY;
    }

    public static boolean isFriday() {
        return isFriday(new Date());
    }

    public static boolean isFriday(Date date) {
        return getDayOfWeek(date) == DayOfWeek.FRIDAY;
    }

    public static boolean isSaturday(Date date) {
        return getDayOfWeek(date) == DayOfWeek.SATURDAY;
    }

    public static boolean isSunday(Date date) {
        return getDayOfWeek(date) == DayOfWeek.SUNDAY;
    }

    /**
     * Only the hour and minute are checked, so any time from 23:59:00.000 to 23:59:59.999 matches.
     */
    public static boolean isEndOfTheDayWithoutSeconds(final Date date) {
        final Calendar calendar = getCalendar(date);
        final int hours = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);

        return hours == 23 && minutes == 59;
    }

    public static int getCurrentYear() {
        return getYear(today());
    }

    /**
     * The current time truncated to the minute, unlike today, which truncates to the day.
     */
    public static Date now() {
        return truncToMinute(new Date());
    }

    /**
     * A null argument yields the other argument, and equal dates return date2.
     */
    public static Date min(final Date date1, final Date date2) {
        if (date1 == null) {
            return date2;
        }

        if (date2 == null) {
            return date1;
        }

        final boolean date1IsMin = date1.before(date2);

        return date1IsMin ? date1 : date2;
    }

    /**
     * A null argument yields the other argument, and equal dates return date1.
     */
    public static Date max(final Date date1, final Date date2) {
        if (date1 == null) {
            return date2;
        }

        if (date2 == null) {
            return date1;
        }

        final boolean date1IsMin = date1.before(date2);

        return date1IsMin ? date2 : date1;
    }

    /**
     * The shared formatter is used only inside this synchronized method.
     */
    public synchronized static String toXsdString(Date date) {
        String s = xsdDateTimeFormat.format(date);

        StringBuilder sb = new StringBuilder(s);

        // For a four-digit year the output has 24 characters and the offset starts at index 19, so
        // index 22 splits it. For example, 2007-03-23T14:05:09+0100 becomes
        // 2007-03-23T14:05:09+01:00.
        sb.insert(22, ':');

        return sb.toString();
    }

    /**
     * The timestamp must not be null, since the truncated value is dereferenced; both sides are
     * local midnights.
     */
    public static boolean isToday(Date timestamp) {
        return truncToDate(timestamp).equals(today());
    }

    public static boolean isYesterday(Date timestamp) {
        return truncToDate(timestamp).equals(yesterday());
    }

    /**
     * Null sorts before any date, and two nulls are equal.
     */
    public static int compareNullSafe(Date d1, Date d2) {
        if ((d1 == null) && (d2 == null)) {
            return 0;
        }

        if (d1 == null) {
            return -1;
        }

        if (d2 == null) {
            return 1;
        }

        return d1.compareTo(d2);
    }

    public static boolean isMidnight(Date date) {
        return date != null && !containsTime(date);
    }

    /**
     * Adds a fixed number of milliseconds instead of setting wall-clock fields. For example, 02:30
     * adds 7,200,000 + 1,800,000 = 9,000,000 ms. The 60L and 1000L factors keep the arithmetic in
     * long. A null date gives null, but timeOfDay must be non-null.
     */
    public static Date addMillis(Date date, TimeOfDay timeOfDay) {
        return (date == null) ? null
                : new Date(date.getTime() + timeOfDay.getHourOfDay() * 60L * 60L * 1000L + timeOfDay.getMinuteOfHour() * 60L * 1000L + timeOfDay.getSecondOfMinute()
                        * 1000L + timeOfDay.getMillisOfSecond());
    }

    public static boolean isEndOfTheDayWithoutSeconds(TimeOfDay dayBoundary) {

        // Today's midnight plus the boundary, so the check uses the current day's offset from the
        // time zone.
        final Date date = addMillis(truncToDate(new Date()), dayBoundary);

        return isEndOfTheDayWithoutSeconds(date);
    }

    /**
     * The short day name in the default locale, produced by the shared formatter under the class
     * lock.
     */
    public synchronized static String getDayOfWeekShortName(Date date) {
        return dayOfWeekShortNameDateFormat.format(date);
    }
}
