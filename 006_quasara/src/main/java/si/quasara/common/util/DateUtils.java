package si.quasara.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.TimeOfDay;

import si.quasara.common.data.AbstractDateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.DayOfWeek;

public class DateUtils {

	/**
	 * These initializers call createDate, which builds its own Calendar rather than using
	 * calInstance, so they can run before calInstance is assigned. The literal 0001 equals 1.
	 */
	public static final Date MIN_DATE = createDate(0001,Calendar.JANUARY,1);
	public static final Date MAX_DATE = createDate(9999,Calendar.JANUARY,1);

	/**
	 * Shared calendar behind getInternalCalendar. Every use must hold the class lock, which is why
	 * the public methods are static synchronized. A caller must read what it needs from the
	 * returned instance before the next call resets it.
	 */
	private static Calendar calInstance = Calendar.getInstance();

	private static SimpleDateFormat xsdDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static SimpleDateFormat dayOfWeekShortNameDateFormat = new SimpleDateFormat("EEE");


	//TODO : check calculation
	public static final Date[] EASTER_DATES = new Date[]{
		createDate(2005,Calendar.MARCH,27), //2005 
		createDate(2006,Calendar.APRIL,16), //2006
		createDate(2007,Calendar.APRIL,8), //2007
		createDate(2008,Calendar.MARCH,23), //2008
		createDate(2009,Calendar.APRIL,12), //2009
		createDate(2010,Calendar.APRIL,4), //2010
		createDate(2011,Calendar.APRIL,24), //2011
		createDate(2012,Calendar.APRIL,8), //2012
		createDate(2013,Calendar.MARCH,31), //2013
		createDate(2014,Calendar.APRIL,20), //2014
		createDate(2015,Calendar.APRIL,5), //2015
		createDate(2016,Calendar.MARCH,27), //2016
		createDate(2017,Calendar.APRIL,16), //2017
		createDate(2018,Calendar.APRIL,1), //2018
		createDate(2019,Calendar.APRIL,21), //2019
		createDate(2020,Calendar.APRIL,12), //2020
		createDate(2021,Calendar.APRIL,4), //2021
		createDate(2022,Calendar.APRIL,17), //2022
		createDate(2023,Calendar.APRIL,9),//2023
		createDate(2024,Calendar.MARCH,31), //2024
		createDate(2025,Calendar.APRIL,20), //2025
		createDate(2026,Calendar.APRIL,5), //2026
		createDate(2027,Calendar.MARCH,28), //2027
		createDate(2028,Calendar.APRIL,16), //2028
		createDate(2029,Calendar.APRIL,1), //2029
		createDate(2030,Calendar.APRIL,21), //2030
		createDate(2031,Calendar.APRIL,13), //2031
		createDate(2032,Calendar.MARCH,28), //2032
		createDate(2033,Calendar.APRIL,17), //2033
		createDate(2034,Calendar.APRIL,9), //2034
		createDate(2035,Calendar.MARCH,25), //2035
		createDate(2036,Calendar.APRIL,13), //2036
		createDate(2037,Calendar.APRIL,5), //2037
		createDate(2038,Calendar.APRIL,25), //2038
		createDate(2039,Calendar.APRIL,10), //2039
		createDate(2040,Calendar.APRIL,1) //2040
	};

	public synchronized static Date createDate(int month, int day) {
		return createDate(0, month, day);
	}

	public synchronized static Date createDate(int year, int month, int day) {
		return createDate(year, month, day, 0,0);
	}

	public synchronized static Date createDate(int year, int month, int day, int hour, int min) {
		return createDate(year, month, day, hour, min, 0, 0);
	}

	public synchronized static Date createDate(int year, int month, int day, int hour, int min, int second, int millisecond) {
		Calendar c = Calendar.getInstance();
		// A year of 0 means the current year, so year 0 itself cannot be requested. The month is
		// zero-based, as in Calendar. Milliseconds are set separately because the six-argument set
		// leaves them unchanged.
		c.set(year==0?c.get(Calendar.YEAR):year, month, day, hour, min, second);
		c.set(Calendar.MILLISECOND, millisecond);
		return c.getTime();
	}


	/**
	 * Creates a Date by setting the day, month and year from a supplied Date and setting the rest of the values using the supplied hour, minute and second parameters.
	 */
	public synchronized static Date createDate(Date datePart, int hour, int minute, int second) {
		return createDate(datePart, hour, minute,second,0);
	}

	public synchronized static Date createDate(Date datePart, int hour, int minute, int second, int millisecond) {
		Calendar c = getInternalCalendar(datePart);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, millisecond);
		return c.getTime();
	}

	/**
	 * Combines the Date part from the supplied Date with the time from the supplied TimeOfDay
	 * @param date if <code>null</code> provided, the function will return <code>null</code>
	 * @param timeOfDay if <code>null</code> than the original date will be returned
	 * @return the new combined <code>Date</code>
	 */

	public synchronized static Date createDate(Date date, TimeOfDay timeOfDay) {
		if(date==null) return null;
		Calendar cal = getInternalCalendar(date);
		return timeOfDay==null?cal.getTime():setTimeOfDay(cal, timeOfDay);
	}

	/**
	 * Day 0 of January rolls back to 31 December of the previous year. Week numbering then follows
	 * the default locale's Calendar rules for first day of week and minimal days.
	 */
	public static Date createDateFromWeek(Integer week, Integer year) {
		Calendar c = Calendar.getInstance();
		c.set(year, 0, 0, 0, 0, 0);
		c.set(Calendar.WEEK_OF_YEAR, week);
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}


	public synchronized static Date today() {
		return truncToDate(new Date());
	}

	public static Date yesterday() {
		return DateUtils.addDays(today(), -1);
	}

	public static Date tomorrow() {
		return DateUtils.addDays(today(), 1);
	}

	/** Returns a new calender instance.
	 * For the Slovenian locale the week starts on Monday.
	 * @return a Calendar
	 */
	public static Calendar getCalendar() {
		Calendar calendar = Calendar.getInstance();
		if ("sl".equals(Locale.getDefault().getLanguage())) {
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
		}
		return calendar;
	}

	/**
	 * A separate instance, not the shared one, so callers may keep and change it.
	 */
	public static Calendar getCalendar(Date timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(timestamp);
		return cal;
	}
	/**
	 * Returns the shared instance, not a copy. Its time is replaced on every call, so never keep
	 * it or hand it out.
	 */
	private synchronized static Calendar getInternalCalendar(Date timestamp) {
		calInstance.setTime(timestamp);
		return calInstance;
	}

	/**
	 * Returns DateTime for the same day but at the end of the day: Hour 23, minute 59, second 59, millis 999 for <code>date</code>
	 */
	public synchronized static Date getEndOfTheDay(Date date) {
		if(date==null) return null;
		Calendar calendar = getInternalCalendar(date);
		DateUtils.truncToDate(calendar);
		calendar.add(Calendar.DATE, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar.getTime();
	}

	public synchronized static Date getEndOfMinute(Date date) {
		if(date==null) return null;
		Calendar calendar = getInternalCalendar(date);
		calendar = DateUtils.truncToMinute(calendar);
		calendar.add(Calendar.MINUTE,1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar.getTime();
	}


	/**
	 * Returns end of the month for date supplied.
	 * @param date Date
	 * @return Date
	 */
	public synchronized static Date getEndOfMonth(Date date) {
		// For example, February 2008 gives 2008-02-29 23:59:59.999.
		Calendar calendar = getInternalCalendar(truncToMonth(date));
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar.getTime();
	}

	public synchronized static boolean isLastDayOfMonth(Date date) {
		Calendar calendar = getInternalCalendar(date);
		return calendar.get(Calendar.DATE)==calendar.getActualMaximum(Calendar.DATE);
	}

	public synchronized static Date getNextDay(Date date) {
		return addDays(date, 1);
	}

	public synchronized static Date getNextWorkDay() {
		return getNextWorkDay(new Date());
	}

	/**
	 * Never returns the input day itself, and keeps its time of day. The loop ends because only
	 * weekends and the fixed holidays are skipped.
	 */
	public synchronized static Date getNextWorkDay(Date date) {
		Date nextWorkingday = getNextDay(date);
		while (!isWorkDay(nextWorkingday)) {
			nextWorkingday = getNextDay(nextWorkingday);
		}
		return nextWorkingday;
	}

	public synchronized static Date getPreviousWorkDay(Date date) {
		Date previousWorkingday = getPreviousDay(date);
		while (!isWorkDay(previousWorkingday)) {
			previousWorkingday = getPreviousDay(previousWorkingday);
		}
		return previousWorkingday;
	}

	public synchronized static Date getWorkDay(Date date, ValidWorkDay validWorkDay) {
		if (isWorkDay(date)) return date;
		// Any value other than NEXT, including null, searches backwards.
		return validWorkDay==ValidWorkDay.NEXT?getNextWorkDay(date):getPreviousWorkDay(date);
	}

	public synchronized static Date getPreviousDay(Date fromDate) {
		return addDays(fromDate, -1);
	}

	public synchronized static Date addYears(Date fromDate, int amount) {
		return addField(fromDate, amount, Calendar.YEAR);
	}

	/**
	 * Calendar.add clamps the day when the target month is shorter, so 31 January plus 1 gives the
	 * last day of February.
	 */
	public synchronized static Date addMonths(Date fromDate, int amount) {
		return addField(fromDate, amount, Calendar.MONTH);
	}

	/**
	 * Adds (substracts if negative amount) days to date<br />
	 * Use this method to avoid DST problems in daylightsaving timezones (some minutes/hours are skipped)
	 *
	 * @param fromDate the input date
	 * @param amount amount of days to be added (use negative value to subtract)
	 * @return the gained/lost date
	 */
	public synchronized static Date addDays(Date fromDate, int amount) {
		return addField(fromDate, amount, Calendar.DATE);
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
	 * Not synchronized itself. It relies on every caller already holding the class lock.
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
		if (timestamp == null) return null;
		// Truncating to the month first puts the day at 1, so setting the month cannot roll over
		// into another month.
		return setField(truncToMonth(timestamp), 0, Calendar.MONTH);
	}


	public synchronized static Date truncToMonth(Date timestamp) {
		if (timestamp == null) return null;
		return setField(truncToDate(timestamp), 1, Calendar.DATE);
	}

	/**
	 * Picks Monday within the week as the default-locale calendar defines it. Where weeks start on
	 * Sunday, a Sunday maps to the following Monday.
	 */
	public synchronized static Date truncToWeek(Date date) {
		Calendar cal = getInternalCalendar(truncToDate(date));
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return truncToDate(cal.getTime());
	}

	public static void truncToDate(Calendar cal) {
		// HOUR and AM_PM are cleared along with HOUR_OF_DAY so Calendar cannot resolve the hour
		// from whichever pair was set more recently. The result is midnight.
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
	}


	/**
	 * Clear all date fields besides Year, Month and Day for the supplied Date value
	 * @param timestamp if <code>null</code> provided, it will result null
	 * @return new Date object with all fields except Year, Month and Day cleared
	 */

	public synchronized static Date truncToDate(Date timestamp) {
		if (timestamp == null) return null;
		Calendar cal = getInternalCalendar(timestamp);
		truncToDate(cal);
		return cal.getTime();
	}

	public synchronized static Calendar truncToHour(Calendar cal) {
		cal = (Calendar) cal.clone();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}


	/**
	 * Clear the milisecond fields for the supplied Date value
	 * @param date if <code>null</code> provided, it will result null
	 * @return new Date object with the milisecond field cleared
	 */
	public static Date truncToSecond(Date date) {
		if (date == null) return null;
		return truncToSecond(getCalendar(date)).getTime();
	}

	public synchronized static Calendar truncToSecond(Calendar cal) {
		cal = (Calendar) cal.clone();
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}


	/**
	 * Clear the second and milisecond fields for the supplied Date value
	 * @param date if <code>null</code> provided, it will result null
	 * @return new Date object with the second and milisecond fields cleared
	 */
	public static Date truncToMinute(Date date) {
		if (date == null) return null;
		return truncToMinute(getCalendar(date)).getTime();
	}

	public static Date truncToHour(Date date) {
		if (date == null) return null;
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
	 * Returns number of days difference between startDate start and stop.
	 * The difference will be negative, if startDate is after stop and
	 * positive, if startDate is before stop.
	 * <br/> E.g. startDate = 2007/01/01, stop = 2007/01/03 result will be 2
	 * <br/> E.g. startDate = 2007/01/05, stop = 2007/01/03 result will be -2
	 * <br/> E.g. startDate = 2007/01/01, stop = 2007/01/01 result will be 0
	 * @return int the number of days difference between startDate and stop
	 */
	public synchronized static int getDaysDiff(Date startDate, Date stopDate) {
		Calendar calendar = getInternalCalendar(stopDate);
		long stopMillis = calendar.getTimeInMillis();
		calendar.setTime(startDate);
		long startMillis = calendar.getTimeInMillis();
		long diffMillis = stopMillis - startMillis;
		// Rounds rather than truncating, so a day of 23 or 25 hours across a DST change still
		// counts as one. For example, 23h is 0.958, which rounds to 1. Times of day are not
		// truncated first, so 1 day and 13 hours gives 2.
		long diffDays = Math.round(diffMillis / (float)(24 * 60 * 60 * 1000));
		return (int)diffDays;
	}

	/**
	 * Returns number of minutes difference between startDate start and stop.
	 * The difference will be negative, if startDate is after stop and
	 * positive, if startDate is before stop.
	 * <br/> E.g. startDate = 2007/01/01 15:00:00, stop = 2007/01/01 16:00:00 result will be 60
	 * <br/> E.g. startDate = 2007/01/05 00:01:00, stop = 2007/01/03 00:00:00 result will be -2881
	 * <br/> E.g. startDate = 2007/01/01, stop = 2007/01/01 result will be 0
	 * @return long the number of minutes difference between startDate and stop
	 */
	public synchronized static long getMinutesDiff(Date startDate, Date stopDate) {
		return getMinutesDiff(startDate, stopDate, false);
	}


	public synchronized static long getMinutesDiff(Date startDate, Date stopDate, boolean roundHalfUp) {
		long diffMillis = getInternalCalendar(stopDate).getTimeInMillis() - getInternalCalendar(startDate).getTimeInMillis();
		if (roundHalfUp) {
			// HALF_UP rounds halves away from zero: 90 s gives 2 and -90 s gives -2. The plain
			// division truncates toward zero, so -90 s gives -1.
			return new BigDecimal(diffMillis).divide(new BigDecimal(60*1000), 0, RoundingMode.HALF_UP).longValue();
		} else {
			return diffMillis/(60*1000);
		}
	}


	public synchronized static boolean isBeforeOrEqual(Date timestamp1, Date timestamp2) {
		return timestamp1.before(timestamp2) || timestamp1.equals(timestamp2);
	}

	public synchronized static boolean isAfterOrEqual(Date timestamp1, Date timestamp2) {
		return timestamp1.after(timestamp2) || timestamp1.equals(timestamp2);
	}

	/**
	 * @param cal The original calendar
	 * @param roundingMode UP will change the calendar to the closest next hour value, DOWN will change it to the current hour
	 * @return The calendar set to the closest hour defined by roundingMode 
	 */
	public synchronized static Calendar roundToHour(Calendar cal, RoundingMode roundingMode) {
		cal = (Calendar) cal.clone();
		// A time already on the hour is returned as is in any mode. Only otherwise does an
		// unsupported mode throw.
		if (cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0 && cal.get(Calendar.MILLISECOND) == 0) {
			return cal;
		} else if (roundingMode == RoundingMode.UP) {
			cal.add(Calendar.HOUR_OF_DAY, 1);
			return truncToHour(cal);
		} else if (roundingMode == RoundingMode.DOWN) {
			return truncToHour(cal);
		} else {
			throw new IllegalArgumentException("Unsupported RoundingMode: " + roundingMode);
		}
	}

	public synchronized static int getDayOfMonth(Date date) {
		return getField(date, Calendar.DATE);
	}
	
	public synchronized static int getDayOfYear(Date date) {
		return getField(date, Calendar.DAY_OF_YEAR);
	}

	public synchronized static int getYear(Date date) {
		return getField(date, Calendar.YEAR);
	}

	public synchronized static int getMonth(Date date) {
		return getField(date, Calendar.MONTH);
	}

	public synchronized static int getMinute(Date date) {
		return getField(date, Calendar.MINUTE);
	}

	public synchronized static int getSecond(Date date) {
		return getField(date, Calendar.SECOND);
	}

	public synchronized static int getMillisecond(Date date) {
		return getField(date, Calendar.MILLISECOND);
	}

	public synchronized static int getHourOfDay(Date date) {
		return getField(date, Calendar.HOUR_OF_DAY);
	}

	private static int getField(Date date, int field) {
		Calendar cal = getInternalCalendar(date);
		return cal.get(field);
	}

	public synchronized static int getMinuteOfDay(Date date) {
		Calendar cal = getInternalCalendar(date);
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}

	/**
	 * Rounds the date to given minute rounding.<br>
	 * Roundings of 60 minutes or more round the hour by whole hours (rounding / 60).
	 * @param date date or time, only hours&minutes is taken in consideration
	 * @param rounding rounding in minutes
	 * @param roundingMode UP will round the minutes UP, DOWN will round the minutes DOWN
	 * @return rounded copy of date
	 */
	public synchronized static Date realRound(Date date, int rounding, RoundingMode roundingMode) {
		Date roundedDate;
		if (rounding < 60) {
			roundedDate = getRealRoundingWithinHourResolution(date, rounding, roundingMode);
		} else {
			int roundingInDays = rounding / 60;
			roundedDate = getRealRoundingWithinDayResolution(date, roundingInDays, roundingMode);
		}
		return roundedDate;
	}

	/**
	 * Rounds the date down to given minute rounding.
	 * @param date date or time, only hours&minutes is taken in consideration
	 * @param rounding rounding in minutes
	 * @return rounded copy of date
	 */
	public synchronized static Date realRound(Date date, int rounding) {
		return realRound(date, rounding, RoundingMode.DOWN);
	}

	private static Date setTimeOfDay(Calendar cal, TimeOfDay time) {
		DateUtils.truncToDate(cal);
		cal.set(Calendar.HOUR, time.getHourOfDay());
		// HOUR_OF_DAY is set after HOUR, so it is the field Calendar resolves the hour from. Keep
		// this order.
		cal.set(Calendar.HOUR_OF_DAY, time.getHourOfDay());
		cal.set(Calendar.MINUTE, time.getMinuteOfHour());
		cal.set(Calendar.SECOND, time.getSecondOfMinute());
		cal.set(Calendar.MILLISECOND, time.getMillisOfSecond());
		return cal.getTime();
	}

	/**
	 * Rounding must divide 60 so that rounding up lands exactly on 60, which is then handled as
	 * the next full hour. Seconds and milliseconds are dropped. For example, 10:50 with 15 UP
	 * gives ceil(50/15)=4, so 60, so 11:00. A rounding of 0 fails in the modulo with an
	 * ArithmeticException.
	 */
	private synchronized static Date getRealRoundingWithinHourResolution(Date date, int rounding, RoundingMode roundingDirection) {
		if (60 % rounding != 0) {
			throw new IllegalArgumentException("The rounding value should be multiplier of value 60!");
		}
		Calendar cal = getInternalCalendar(date);
		TimeOfDay timeOfDay = dateToTimeOfDay(date);
		int minute = timeOfDay.getMinuteOfHour();
		// The default is used for modes other than UP and DOWN. It truncates, which matches floor
		// for minutes 0–59.
		int roundedMinute = rounding * (int) ((float) minute / rounding);
		if (roundingDirection == RoundingMode.UP) {
			roundedMinute = rounding * (int) Math.ceil((float) minute / rounding);
		}
		else if (roundingDirection == RoundingMode.DOWN) {
			roundedMinute = rounding * (int) Math.floor((float) minute / rounding);
		}
		// A minute of 60 cannot go into a TimeOfDay, so it is turned into the next full hour
		// instead.
		if (roundedMinute == 60) {
			cal = roundToHour(cal, RoundingMode.UP);
		} else {
			TimeOfDay time = new TimeOfDay(timeOfDay.getHourOfDay(), roundedMinute);
			setTimeOfDay(cal, time);
		}
		return cal.getTime();
	}

	private synchronized static Date getRealRoundingWithinDayResolution(Date date, int roundingInDays, RoundingMode roundingMode) {
		Calendar cal = getInternalCalendar(date);
		TimeOfDay timeOfDay = dateToTimeOfDay(date);
		int hour = timeOfDay.getHourOfDay();
		int roundedHour = roundingInDays * (int) ((float) hour / roundingInDays);
		if (roundingMode == RoundingMode.UP) {
			roundedHour = roundingInDays * (int) Math.ceil((float) hour / roundingInDays);
		}
		else if (roundingMode == RoundingMode.DOWN) {
			roundedHour = roundingInDays * (int) Math.floor((float) hour / roundingInDays);
		}
		// 24 means midnight of the next day. For example, rounding 120 with UP at 23:10 gives
		// ceil(23/2)=12, so 24, so 00:00 next day. The calendar is fetched again because the calls
		// in between reset the shared instance.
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
		return cal.getActualMaximum(Calendar.DATE);
	}

	public synchronized static int getNumberOfWorkingDaysInMonth(Date date) {
		Date beginningOfMonth = truncToMonth(date);
		int numberOfDaysInMonth = getNumberOfDaysInMonth(date);
		int numberOfWorkingDays = 0;
		for (int i=0; i<numberOfDaysInMonth; i++) {
			if (isWorkDay(addDays(beginningOfMonth, i))) numberOfWorkingDays++;
		}
		return numberOfWorkingDays;
	}

	/**
	 * Returns number of working days in the given dateTimeInterval
	 * @see {@linkplain DateUtils#getNumberOfWorkingDays(Date, Date)}
	 */
	public synchronized static int getNumberOfWorkingDays(DateTimeInterval dateTimeInterval) {
		return getNumberOfWorkingDays(dateTimeInterval.getFromDate(), dateTimeInterval.getToDate());
	}

	/**
	 * Returns number of working days from the day of <code>fromDate</code>
	 * up to and including the day of <code>toDate</code>.
	 * @param fromDate Date
	 * @param toDate Date
	 * @return int number of working days 
	 */
	public synchronized static int getNumberOfWorkingDays(Date fromDate, Date toDate) {
		int numberOfWorkingDays = 0; 
		Date workingDate = truncToDate(fromDate);
		toDate = getEndOfTheDay(toDate);
		while (workingDate.before(toDate)) {
			if (isWorkDay(workingDate)) numberOfWorkingDays++;
			workingDate = getNextDay(workingDate);
		}

		return numberOfWorkingDays;
	}

	public synchronized static int getNumberOfHolidayDays(Date fromDate, Date toDate) {
		int numberOfDays = 0; 
		Date workingDate = truncToDate(fromDate);
		toDate = getEndOfTheDay(toDate);
		while (workingDate.before(toDate)) {
			if (isHoliday(workingDate)) numberOfDays++;
			workingDate = getNextDay(workingDate);
		}

		return numberOfDays;
	}

	/**
	 * The year 2007 is only a base; day 1 means every month exists. Names are abbreviated in the
	 * default locale and upper-cased.
	 */
	public synchronized static List<String> createMonthsList() {
		List<String> months = new ArrayList<String>();
		Calendar cal = Calendar.getInstance();
		cal.set(2007, Calendar.JANUARY, 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		SimpleDateFormat df = new SimpleDateFormat("MMM");
		for (int i=0; i<12; i++) {
			String month = df.format(cal.getTime());
			months.add(month.toUpperCase());
			cal.add(Calendar.MONTH, 1);
		}
		return months;
	}


	/**
	 * Sets milliseconds filed to the new value
	 * @param date if <code>null</code> provided, the function will return <code>null</code>
	 * @param milliseconds
	 * @return a new date with the <code>milliseconds</code> set
	 */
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
	 * The second argument is the value for whichever field is given. Calendar leniency rolls
	 * out-of-range values over, e.g. minute 75 becomes 15 past the next hour.
	 */
	public synchronized static Date setField(Date date, int milliseconds, int field) {
		if (date==null) return null;
		Calendar cal = getInternalCalendar(date);
		cal.set(field, milliseconds);
		return cal.getTime();
	}


	/**
	 * The second pair spans the end-of-March DST change in zones that switch that night. All three
	 * differences should print 1, 1 and 144.
	 */
	public synchronized static void main(String[] args) {
		System.out.println(getDaysDiff(createDate(2007, Calendar.MARCH, 23), createDate(2007, Calendar.MARCH, 24)));
		System.out.println(getDaysDiff(createDate(2007, Calendar.MARCH, 25), createDate(2007, Calendar.MARCH, 26)));
		System.out.println(getDaysDiff(createDate(2007, Calendar.FEBRUARY, 7), createDate(2007, Calendar.JULY, 1)));
	}

	public synchronized static DayOfWeek getDayOfWeek(Date date) {
		return getDayOfWeek(getField(date, Calendar.DAY_OF_WEEK));
	}

	public static DayOfWeek getDayOfWeek(int calendarDayOfWeek) {
		switch (calendarDayOfWeek) {
		case Calendar.SUNDAY: return DayOfWeek.SUNDAY;
		case Calendar.MONDAY: return DayOfWeek.MONDAY;
		case Calendar.TUESDAY: return DayOfWeek.TUESDAY;
		case Calendar.WEDNESDAY: return DayOfWeek.WEDNESDAY;
		case Calendar.THURSDAY: return DayOfWeek.THURSDAY;
		case Calendar.FRIDAY: return DayOfWeek.FRIDAY;
		case Calendar.SATURDAY: return DayOfWeek.SATURDAY;
		default: throw new IllegalArgumentException("calendarDayOfWeek should be on of Calendar.SUNDAY, Calendar.MONDAY, ...");
		}
	}
	
	public static boolean isSameDay(Date date1, Date date2) {
		if(date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
	    return isSameDay(cal1,cal2);
	}
	
	/**
	 * Each calendar is read in its own time zone, so the comparison is of local dates.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if(cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
	
	public synchronized static boolean isNewYearsEve(Date date) {
		date = truncToDate(date);
		Calendar cal = getInternalCalendar(date);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);

		return (month==Calendar.DECEMBER && day==31);
	}

	public synchronized static boolean isHoliday(Date date) {
		// Truncated because EASTER_DATES entries are midnights compared with equals, and any time
		// of day would miss them.
		date = truncToDate(date);
		Calendar cal = getInternalCalendar(date);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		int year = cal.get(Calendar.YEAR);

		if (month==Calendar.JANUARY && day==1) return true;
		if (month==Calendar.JANUARY && day==2) return true;
		if (month==Calendar.FEBRUARY && day==8) return true;
		if (month==Calendar.APRIL && day==27) return true;
		if (month==Calendar.MAY && (day==1 || day==2)) return true;
		if (month==Calendar.JUNE && day==25) return true;

		if (month==Calendar.AUGUST && day==15) return true;

		// one-off holiday on 14.8.2023
		if (year==2023 && month==Calendar.AUGUST && day==14) return true;
		if (month==Calendar.OCTOBER && day==31) return true;
		if (month==Calendar.NOVEMBER && (day==1)) return true;
		if (month==Calendar.DECEMBER && (day==25 || day==26)) return true;
		// Easter Sunday and Monday are recognised only for years listed in EASTER_DATES, 2005 to
		// 2040. Outside that range neither day counts as a holiday.
		for (Date easterDate : EASTER_DATES) {
			Date easterMonday = addDays(easterDate,1);
			if (date.equals(easterDate) || date.equals(easterMonday)) return true;
		}
		return false;
	}

	/**
	 * Values below 100 are two-digit years, with a pivot at 80: 79 gives 2079 and 80 gives 1980.
	 */
	public static int convertToFourDigitYear(int twoOrFourDigitYear) {
		boolean isTwoDigitYear = twoOrFourDigitYear < 100;

		if (isTwoDigitYear) {
			return (twoOrFourDigitYear < 80) ? (2000 + twoOrFourDigitYear) : (1900 + twoOrFourDigitYear);
		}
		return twoOrFourDigitYear;
	}

	public synchronized static TimeOfDay dateToTimeOfDay(Date date) {
		Calendar c = getInternalCalendar(date);
		return new TimeOfDay(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
	}

	public static boolean isDateNotTimestamp(Date date) {
		return !containsTime(date);
	}

	/**
	 * Null gives false, so isDateNotTimestamp(null) is true. Only exact midnight in the default
	 * zone gives false.
	 */
	public static boolean containsTime(Date date) {
		return date!=null && !DateUtils.truncToDate(date).equals(date);
	}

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
	 * Only hour and minute are checked, so any second within 23:59 matches.
	 */
	public static boolean isEndOfTheDayWithoutSeconds(Date date) {
		Calendar calendar = getCalendar(date);
		final int hours = calendar.get(Calendar.HOUR_OF_DAY);
		final int minutes = calendar.get(Calendar.MINUTE);
		return hours==23 && minutes==59;
	}

	public static boolean isEndOfTheDay(Date date) {
		// one millisecond after the last millisecond of the day is midnight of the next day
		return !containsTime(addMiliseconds(date,1));
	}

	public static int getCurrentYear() {
		return getYear(today());
	}

	/**
	 * Truncated to the minute, unlike new Date().
	 */
	public static Date now() {
		return truncToMinute(new Date());
	}

	public static Date min(Date date1, Date date2) {
		if(date1 == null) {
			return date2;
		}
		if(date2 == null) {
			return date1;
		}
		return date1.before(date2) ? date1 : date2;
	}

	public static Date max(Date date1, Date date2) {
		if(date1 == null) {
			return date2;
		}
		if(date2 == null) {
			return date1;
		}
		return date1.before(date2) ? date2 : date1;
	}

	/**
	 * Converts <code>date</code> to a string representation of an xsd:dateTime type ("yyyy-MM-dd'T'HH:mm:ssZ")
	 */
	public synchronized static String toXsdString(Date date) {
		String s = xsdDateTimeFormat.format(date);
		StringBuilder sb = new StringBuilder(s);
		// The Z pattern gives an offset like +0100 at the end, e.g. "2007-01-01T15:00:00+0100".
		// Index 22 falls between the offset hours and minutes, so inserting ':' yields "+01:00".
		// This depends on the four-digit year keeping the length fixed.
		sb.insert(22, ':');
		return sb.toString();
	}

	public static boolean isToday(Date timestamp) {
		return truncToDate(timestamp).equals(today());
	}

	public static boolean isYesterday(Date timestamp) {
		return truncToDate(timestamp).equals(yesterday());
	}

	/**
	 * Null safe comparison function for dates.
	 * @param d1
	 * @param d2
	 */
	public static int compareNullSafe(Date d1, Date d2) {
		// Null sorts before any date.
		if (d1 == null && d2 == null) return 0;
		if (d1 == null) return -1;
		if (d2 == null) return 1;
		return d1.compareTo(d2);
	}

	public static boolean isMidnight(Date date) {
		return date != null && !DateUtils.containsTime(date);
	}

	/**
	 * Applies time information of <code>timeOfDay</code> to <code>date</code>.
	 */
	public static Date applyTime(Date date, TimeOfDay timeOfDay) {
		date = setHoursOfDay(date, timeOfDay.getHourOfDay());
		date = setMinutes(date, timeOfDay.getMinuteOfHour());
		date = setSeconds(date, timeOfDay.getSecondOfMinute());
		date = setMilliseconds(date, timeOfDay.getMillisOfSecond());
		return date;
	}

	/**
	 * Adds time from <code>timeOfDay</code> to the <code>date</code>.
	 */
	public static Date addMillis(Date date, TimeOfDay timeOfDay) {
		// Calendar.add on hours adds elapsed time, and the offset correction then shifts the
		// result to the wall-clock time the field sum names. For example, 2007-03-25 00:00 in
		// central European time plus 5 hours is 06:00 after the additions and 05:00 after the
		// correction.
		Date newDate = date==null?null:
			addMiliseconds(
					addSeconds(
							addMinutes(
									addHours(
											new Date(date.getTime())
											, timeOfDay.getHourOfDay()) 
									, timeOfDay.getMinuteOfHour()) 
							, timeOfDay.getSecondOfMinute()) 
					, timeOfDay.getMillisOfSecond());
			return adjustTimezoneOffset(date, newDate);
	}


	/**
	 * Subtracts time from <code>timeOfDay</code> from the <code>date</code>.
	 */
	public static Date subtractMillis(Date date, TimeOfDay timeOfDay) {
		Date newDate = date==null?null:
			addMiliseconds(
					addSeconds(
							addMinutes(
									addHours(
											new Date(date.getTime())
											, timeOfDay.getHourOfDay()*-1) 
									, timeOfDay.getMinuteOfHour()*-1) 
							, timeOfDay.getSecondOfMinute()*-1) 
					, timeOfDay.getMillisOfSecond()*-1);
		return adjustTimezoneOffset(date, newDate);
	}

	private static Date adjustTimezoneOffset(Date first, Date second) {
		if (first == null || second == null) return second;
		// getTimezoneOffset is in minutes, in the default zone, positive west of UTC. A change
		// from -60 to -120 subtracts 60 minutes.
		return addMinutes(second, second.getTimezoneOffset()-first.getTimezoneOffset());
	}

	public static boolean isEndOfTheDayWithoutSeconds(TimeOfDay dayBoundary) {
		Date date = applyTime(DateUtils.truncToDate(new Date()), dayBoundary);
		return isEndOfTheDayWithoutSeconds(date);
	}

	/**
	 * Get name of day of week using specific pattern.
	 */
	public synchronized static String getDayOfWeekShortName(Date date) {
		return dayOfWeekShortNameDateFormat.format(date);
	}

	/**
	 * Half up at 30 seconds, ignoring milliseconds: 10:00:29.999 gives 10:00 and 10:00:30 gives
	 * 10:01.
	 */
	public static Date roundToMinute(Date date) {
		if (DateUtils.getSecond(date) >= 30) {
			date =  DateUtils.addMinutes(date,1);
		}
		return DateUtils.truncToMinute(date);
	}
	/**
	 * Returns number of seconds difference between startDate start and stop.
	 * The difference will be negative, if startDate is after stop and
	 * positive, if startDate is before stop.
	 */
	public synchronized static long getSecondsDiff(Date startDate, Date stopDate) {
		long diffMillis = getInternalCalendar(stopDate).getTimeInMillis() - getInternalCalendar(startDate).getTimeInMillis();
		// Same rounding: 1500 ms gives 2 and -1500 ms gives -2.
		return new BigDecimal(diffMillis).divide(new BigDecimal(1000), 0, RoundingMode.HALF_UP).longValue();
	}

	/**
	 * Returns 1.1.1970
	 */
	public static Date getMinDate() {
		// A new local midnight on each call, distinct from MIN_DATE and MAX_DATE.
		return createDate(1970,0,1);
	}

	/**
	 * Returns 1.1.2100
	 */
	public static Date getMaxDate() {
		return createDate(2100,0,1);
	}

	public static enum ValidWorkDay {
		NEXT, PREVIOUS
	}
}
