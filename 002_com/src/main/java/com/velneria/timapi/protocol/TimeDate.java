package com.velneria.timapi.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Describes a date and time.
 * 
 * 
 */
public class TimeDate {
	/**
	 * Creates a TimeDate for current time and date.
	 */
	public TimeDate() {
		// Takes the current instant in the default time zone and locale.
		this(Calendar.getInstance());
	}

	/**
	 * Create a new TimeDate with specified values.
	 * The constructor does not check, if the values are in the expected ranges, but instead the date will be interpreted with an overflow, i.e.
	 * month = -1 means december last year, day = 0 means the last day in the last month, hour = -1 means 23 o'clock of the last day in the last month and so on.
	 * 
	 * @param year 4 digits
	 * @param month 0-11
	 * @param day 1-31
	 * @param hour 0-23
	 * @param minute 0-59
	 * @param second 0-59
	 */
	public TimeDate(int year, int month, int day, int hour, int minute, int second) {
		// The values are stored exactly as given and getters return them raw. Overflow is resolved
		// only in toCalendar and format, so month 12 returns 12 from getMonth but formats as
		// January of the next year.
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	/**
	 * Creates a TimeDate from a java.util.Calendar.
	 * @param calendar must not be null.
	 */
	public TimeDate(Calendar calendar) {
		Calendar mCalendar = calendar;

		year = mCalendar.get(Calendar.YEAR);
		month = mCalendar.get(Calendar.MONTH);
		day = mCalendar.get(Calendar.DATE);
		hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		minute = mCalendar.get(Calendar.MINUTE);
		second = mCalendar.get(Calendar.SECOND);
	}

	/**
	 * Creates TimeDate from the date-time fields of a response message.
	 * @throws IllegalArgumentException if the String cannot be parsed into the specified format.
	 */
	public TimeDate(String format, String dateString) {
		// Fields missing from the format default to the epoch values: parsing with "HHmmss" yields
		// year 1970, month 0, day 1.
		Calendar mCalendar = Calendar.getInstance();
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
			// Two-digit years fall within the 100 years starting at the pivot, so "50" parses as
			// 1950 and "49" as 2049.
			dateFormat.set2DigitYearStart(sharedPivotDate);
			// Parsing starts at the beginning of the string, ignores trailing text and is lenient,
			// so out-of-range fields such as month 13 roll over instead of failing.
			Date mDate = dateFormat.parse(dateString);
			mCalendar.setTime(mDate);
		} catch (ParseException ex) {
			throw new IllegalArgumentException("string does not match format");
		}

		year = mCalendar.get(Calendar.YEAR);
		month = mCalendar.get(Calendar.MONTH);
		day = mCalendar.get(Calendar.DATE);
		hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		minute = mCalendar.get(Calendar.MINUTE);
		second = mCalendar.get(Calendar.SECOND);
	}

	/** Gets the year as 4 length value. */
	public int getYear() {
		return year;
	}

	/** 0-11 */
	public int getMonth() {
		return month;
	}

	/** 1-31 */
	public int getDay() {
		return day;
	}

	/** 0-23 */
	public int getHour() {
		return hour;
	}

	/** 0-59 */
	public int getMinute() {
		return minute;
	}

	/** 0-59 */
	public int getSecond() {
		return second;
	}

	/**
	 * Converts to a Java calendar.
	 * @return A Java calendar with the same values.
	 */
	public Calendar toCalendar() {
		// The calendar starts at the current instant and MILLISECOND is never reset, so two calls
		// for the same TimeDate differ in milliseconds. Its lenient fields roll over out-of-range
		// values.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		return calendar;
	}

	/**
	 * Formats to specified pattern.
	 */
	public String format(String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
		dateFormat.set2DigitYearStart(sharedPivotDate);
		return dateFormat.format(toCalendar().getTime());
	}

	/** Creates string in standard format used in message elements, e.g. <tt>03012012 143932</tt>. */
	public String toStringRegular() {
		return format("ddMMyyyy HHmmss");
	}

	/** Creates string in format "ddMMyyyy" only. */
	public String toStringReceiptDate() {
		return format("ddMMyyyy");
	}

	/** Creates string in format "HHmmss" only. */
	public String toStringReceiptTime() {
		return format("HHmmss");
	}

	/** Calls toStringRegular(). */
	@Override
	public String toString() {
		return toStringRegular();
	}

	// Returns a Date of 1949-12-01, which is the pivot date for parsing 2-digit years
	private static Date createSharedPivotDate() {
		// The pivot is built once, when the class loads, in the default time zone.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.set(Calendar.YEAR, 1949);
		mCalendar.set(Calendar.MONTH, 11);
		mCalendar.set(Calendar.DATE, 1);
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		return mCalendar.getTime();
	}

	protected static final Date sharedPivotDate = createSharedPivotDate();

	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;
}
