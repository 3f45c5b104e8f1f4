/*
 * Parses free-form date, timestamp and interval text into a DateTimeInterval, under four switches
 * fixed at construction: intervals, time, seconds and milliseconds. parse lowercases the text and
 * strips parenthesised parts, then splits it on '-' into two sides or treats it as one date. Each
 * side is broken by Tokens into letter/digit runs and the delimiters between them. Month names,
 * year words and weekday or relative-day words are tried before numeric fields. Numeric fields are
 * written into a Calendar seeded from a reference date at the start or end of a day, so any field
 * the text omits comes from that reference.
 */
package si.quasara.common.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.joda.time.TimeOfDay;

import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class DateIntervalFormat {
	/**
	 * Maps a token position to the Calendar field it fills when date and time are written as
	 * separate numbers (day, month, year, hour, minute, second, millisecond); indexOf on it also
	 * gives the default positions of the time parts: hour 3, minute 4, second 5, millis 6.
	 */
	private static final List<Integer> CALENDAR_FIELDS = new ArrayList<Integer>(Arrays.asList(new Integer[] { Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND }));
	/**
	 * Shared instances returned by the static getters; the arguments are interval-enabled then
	 * time-enabled, and all four allow seconds and milliseconds. The shown code sets the
	 * configuration only in the constructor.
	 */
	private static DateIntervalFormat dateInstance = new DateIntervalFormat(false, false);
	private static DateIntervalFormat timestampInstance = new DateIntervalFormat(false, true);
	private static DateIntervalFormat dateIntervalInstance = new DateIntervalFormat(true, false);
	private static DateIntervalFormat dateTimeIntervalInstance = new DateIntervalFormat(true, true);

	// configuration
	private boolean timeEnabled;
	/**
	 * Seconds and millis are checked only when time is written as separate numeric tokens; the
	 * compact 'HHMM' forms never carry them.
	 */
	private boolean secondsEnabled;
	private boolean millisEnabled;
	private boolean intervalEnabled;

	public DateIntervalFormat(boolean intervalEnabled, boolean timeEnabled) {
		this(intervalEnabled, timeEnabled, true, true);
	}

	public DateIntervalFormat(boolean intervalEnabled, boolean timeEnabled, boolean secondsEnabled, boolean millisEnabled) {
		this.timeEnabled = timeEnabled;
		this.intervalEnabled = intervalEnabled;
		this.secondsEnabled = secondsEnabled;
		this.millisEnabled = millisEnabled;
	}

	/**
	 * Any '-' makes the text an interval, which is rejected unless intervals are enabled, so dates
	 * cannot use '-' as a field separator.
	 */
	public DateTimeInterval parse(String text) {
		text = text.toLowerCase();
		text = removeParentheses(text);

		if (text.contains("-")) {
			checkIntervalEnabled();
			return parseTwoDates(text);
		}
		else
			return parseSingleDate(text);
	}

	/**
	 * Guards the results that span more than one point: '-' ranges, the 'lan'/'l' year forms and
	 * month names.
	 */
	private void checkIntervalEnabled() {
		if (!intervalEnabled)
			throw new DateIntervalFormatException("intervals are not acceptable");
	}

	/**
	 * Tries, in order, year words, a bare year, a month name, then a single date; the last is
	 * parsed twice, against a start-of-today and an end-of-today reference, so a date without time
	 * runs from its day's start to its end.
	 */
	private DateTimeInterval parseSingleDate(String text) {
		Tokens tokens = new Tokens(text.trim());

		// last year or current year
		if (text.startsWith("lan")) {
			checkIntervalEnabled();
			return DateTimeInterval.createYearInterval(DateUtils.getCurrentYear() - 1);
		}
		else if (text.startsWith("let") || text.startsWith("l")) {
			// Any other text starting with 'l' also reaches this branch, as 'let' does.
			checkIntervalEnabled();
			return DateTimeInterval.createYearInterval(DateUtils.getCurrentYear());
		}

		// pure numbers
		else if (text.matches("20\\d\\d") && intervalEnabled) {
			int year = Integer.parseInt(text);
			// Years below 2007, or any '20dd' when intervals are off, fall through to date
			// parsing: '2005' becomes one token that setDateFields reads as day 20, month 05.
			if (year >= 2007)
				return DateTimeInterval.createYearInterval(year);
		}

		int[] monthAndYear = getMonthAndYear(tokens);
		if (monthAndYear != null) {
			checkIntervalEnabled();
			// The interval runs from the first of the month to one millisecond before the first of
			// the next month.
			Date fromDate = DateUtils.createDate(monthAndYear[1], monthAndYear[0], 1);
			Date toDate = DateUtils.addMiliseconds(DateUtils.addMonths(fromDate, 1), -1);
			return new DateTimeInterval(fromDate, toDate);
		}

		else
			return new DateTimeInterval(extractTimestamp(tokens), extractTimestamp(tokens, endOfToday()));
	}

	private Date endOfToday() {
		return DateUtils.getEndOfTheDay(DateUtils.today());
	}

	/**
	 * The shape of the right side picks the branch: a month name there makes a month range; a ':'
	 * or more than three tokens on either side makes a timestamp range; anything else makes a date
	 * range whose right side is parsed first.
	 */
	private DateTimeInterval parseTwoDates(String text) {
		StringTokenizer tokenizer = new StringTokenizer(text, "-");
		// StringTokenizer skips a leading '-', so its first token would be the right side; an
		// empty left side is forced instead. A missing side has no tokens and yields a null, open
		// end.
		Tokens fromTokens = new Tokens(text.startsWith("-") ? "" : tokenizer.nextToken().trim());
		Tokens toTokens = new Tokens(tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim() : "");

		int[] toMonthAndYear = getMonthAndYear(toTokens);
		if (toMonthAndYear != null) {
			Date toDate = DateUtils.getEndOfMonth(DateUtils.createDate(toMonthAndYear[1], toMonthAndYear[0], 1));
			// The left month takes its default year from the right month's end, so in 'jan - jun'
			// January is placed relative to that June rather than to today.
			int[] fromMonthAndYear = getMonthAndYear(fromTokens, toDate);

			// A month name on the right needs one on the left as well.
			if (fromMonthAndYear == null)
				throw new DateIntervalFormatException("x");
			else {
				Date fromDate = DateUtils.createDate(fromMonthAndYear[1], fromMonthAndYear[0], 1);
				return new DateTimeInterval(fromDate, toDate);
			}
		}
		// The left side is read first and the right side borrows the left's day, so '23.3. 8:00 -
		// 15:00' ends on 23.3.
		if (text.contains(":") || fromTokens.size() > 3 || toTokens.size() > 3) {
			Date fromDate = extractTimestamp(fromTokens);
			Date toDate = extractTimestamp(toTokens, DateUtils.truncToDate(fromDate));
			if (toDate != null)
				toDate = DateUtils.addMiliseconds(toDate, -1);
			return new DateTimeInterval(fromDate, toDate);
		}
		else {
			// The right side is read against the end of today and the left against the start of
			// the right's day, so in '5.2. - 6.3.2009' the left side takes 2009 and starts at
			// 00:00, while the right keeps the end-of-day time.
			Date toDate = extractTimestamp(toTokens, endOfToday());
			Date fromDate = extractTimestamp(fromTokens, DateUtils.truncToDate(toDate));
			return new DateTimeInterval(fromDate, toDate);
		}
	}

	/*
	 * Returns [month, year] or null if month name does not match any month.
	 */
	private int[] getMonthAndYear(Tokens tokens) {
		return getMonthAndYear(tokens, null);
	}

	/*
	 * Returns [month, year] or null if month name does not match any month.
	 */
	private int[] getMonthAndYear(Tokens tokens, Date referenceDate) {
		// Only the first token is compared, by prefix against the lowercased month list, so
		// 'januar' and 'jan.' both match; the list index is returned as the month.
		if (referenceDate == null)
			referenceDate = DateUtils.today();

		if (tokens.isEmpty())
			return null;

		String firstToken = tokens.get(0);
		List<String> shortMonthNames = DateUtils.createMonthsList();

		for (int i = 0; i < shortMonthNames.size(); i++) {
			String shortMonthName = shortMonthNames.get(i).toLowerCase();
			if (firstToken.startsWith(shortMonthName)) {
				// With intervals on and no year given, a month later than the reference month
				// means the past one: reference month index 5 and matched index 11 select the year
				// before the reference.
				if (intervalEnabled && tokens.size() == 1 && DateUtils.getMonth(referenceDate) < i)
					referenceDate = DateUtils.addYears(referenceDate, -1);
				int year;
				try {
					// A second token is the year, two-digit values going through
					// convertToFourDigitYear ('09' in 'jan 09'); a non-numeric one fails as a
					// format error.
					year = tokens.size() > 1 ? DateUtils.convertToFourDigitYear(Integer.parseInt(tokens.get(1))) : DateUtils.getYear(referenceDate);
				}
				catch (NumberFormatException e) {
					throw new DateIntervalFormatException(e);
				}
				return new int[] { i, year };
			}
		}
		return null;
	}

	private Date extractTimestamp(Tokens tokens) {
		return extractTimestamp(tokens, null);
	}

	/**
	 * Returns null for no tokens. Fields the text does not name keep the reference's values, which
	 * is why the reference must sit exactly at a day's start or end: a from side inherits 00:00
	 * and a to side the end-of-day time.
	 */
	private Date extractTimestamp(Tokens tokens, Date referenceDate) {
		if (referenceDate == null)
			referenceDate = DateUtils.today();
		// This check runs before the try, so it escapes as a plain IllegalArgumentException, not a
		// DateIntervalFormatException.
		if (!referenceDate.equals(DateUtils.truncToDate(referenceDate))
				&& !referenceDate.equals(DateUtils.getEndOfTheDay(referenceDate))) {
			throw new IllegalArgumentException("referenceDate should either be the beginning of a day or the end of a day, but was: " + referenceDate);
		}
		Calendar cal = DateUtils.getCalendar(referenceDate);
		// Non-lenient mode makes getTime reject impossible fields such as day 31 of month index 1
		// instead of rolling them over; the exception is wrapped below.
		cal.setLenient(false);

		try {

			if (tokens.size() == 0)
				return null;

			else if (tokens.size() == 1) {
				// One token is a day word or a compact digit date such as '5' or '050210'; letters
				// matching no word fail in parseInt.
				String token = tokens.get(0);
				Date wordDate = extractWordTimestamp(token, referenceDate);
				if (wordDate != null)
					return wordDate;
				else
					setDateFields(cal, token);
			}
			else if (tokens.size() == 2 && isShorthandDate(tokens.get(0)) && isShorthandTime(tokens.get(1))) {
				// Handles a compact date followed by a compact time, as in '0502 1234'.
				if (!timeEnabled)
					throw new DateIntervalFormatException("time not acceptable");
				setDateFields(cal, tokens.get(0));
				setTimeFields(cal, tokens.get(1));
			}
			else {
				int lastDateTokenIndex;

				// time
				int timeDelimiterIndex = tokens.getIndexOfFirstTimeDelimiter();

				// Without ':', a fourth token of four digits is a compact time after a three-part
				// date, as in '05.02.2010 1234'.
				if (timeDelimiterIndex == -1 && tokens.size() == 4 && isShorthandTime(tokens.get(3))) {
					if (!timeEnabled)
						throw new DateIntervalFormatException("time not acceptable");
					lastDateTokenIndex = 2;
					setTimeFields(cal, tokens.get(3));
				}
				else {
					// indexes
					int hoursTokenIndex = timeDelimiterIndex == -1 ? CALENDAR_FIELDS.indexOf(Calendar.HOUR_OF_DAY) : timeDelimiterIndex;
					int minutesTokenIndex = timeDelimiterIndex == -1 ? CALENDAR_FIELDS.indexOf(Calendar.MINUTE) : timeDelimiterIndex + 1;
					int secondsTokenIndex = timeDelimiterIndex == -1 ? CALENDAR_FIELDS.indexOf(Calendar.SECOND) : timeDelimiterIndex + 2;
					int millisTokenIndex = timeDelimiterIndex == -1 ? CALENDAR_FIELDS.indexOf(Calendar.MILLISECOND) : timeDelimiterIndex + 3;

					boolean containsTime = tokens.size() > hoursTokenIndex;
					if (containsTime && !timeEnabled)
						throw new DateIntervalFormatException("time not acceptable");

					boolean containsSeconds = tokens.size() > secondsTokenIndex;
					if (containsSeconds && !secondsEnabled)
						throw new DateIntervalFormatException("seconds not acceptable");
					boolean containsMillis = tokens.size() > millisTokenIndex;
					if (containsMillis && !millisEnabled)
						throw new DateIntervalFormatException("millis not acceptable");

					// set fields
					if (timeDelimiterIndex != -1) {
						cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens.get(hoursTokenIndex)));
						cal.set(Calendar.MINUTE, Integer.parseInt(tokens.get(minutesTokenIndex)));
						if (tokens.size() > timeDelimiterIndex + 2) {
							cal.set(Calendar.SECOND, Integer.parseInt(tokens.get(secondsTokenIndex)));
							if (tokens.size() > timeDelimiterIndex + 3)
								cal.set(Calendar.MILLISECOND, Integer.parseInt(tokens.get(millisTokenIndex)));
						}
					}
					// Date tokens are those before the hour token; for '8:00' alone this is -1,
					// leaving the whole date from the reference.
					lastDateTokenIndex = timeDelimiterIndex == -1 ? tokens.size() - 1 : timeDelimiterIndex - 1;
				}

				// A single date token before the time, such as '1' in '1 8:00', is read in compact
				// form.
				if (lastDateTokenIndex == 0) {
					setDateFields(cal, tokens.get(0));
				}
				else {
					// Each date token goes to the field of its position, through
					// prepareNumberForCalendar.
					for (int i = lastDateTokenIndex; i >= 0; i--) {
						int number = Integer.parseInt(tokens.get(i));
						cal.set(CALENDAR_FIELDS.get(i), prepareNumberForCalendar(CALENDAR_FIELDS.get(i), number));
					}
					// With intervals on and no year written, a date after today moves back a year:
					// on any day before 23 August, '23.8.' means last year's.
					if (intervalEnabled && lastDateTokenIndex < 2 && DateUtils.getEndOfTheDay(DateUtils.today()).before(cal.getTime()))
						cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
				}
			}
			return cal.getTime();
		}
		catch (NumberFormatException e) {
			throw new DateIntervalFormatException(e);
		}
		catch (IllegalArgumentException ex) {
			throw new DateIntervalFormatException(ex);
		}
	}

	private boolean isShorthandDate(String text) {
		// Compact dates are DDMM, DDMMYY or DDMMYYYY; a compact time is HHMM.
		return Pattern.matches("\\d{4}|\\d{6}|\\d{8}", text);
	}

	private boolean isShorthandTime(String text) {
		return Pattern.matches("\\d{4}", text);
	}

	/**
	 * Reads by position: day from characters 0-2, month from 2-4, year from 4 on, so shorter
	 * tokens set fewer fields. '050210' gives day 5, month index 1 and the year converted from
	 * '10'; '5' sets only the day.
	 */
	private void setDateFields(Calendar cal, String token) {
		// years
		if (token.length() > 4)
			cal.set(Calendar.YEAR, prepareNumberForCalendar(Calendar.YEAR, Integer.parseInt(token.substring(4))));

		// month
		if (token.length() > 2) {
			String sub = (token.substring(2, Math.min(token.length(), 4)));
			cal.set(Calendar.MONTH, prepareNumberForCalendar(Calendar.MONTH, Integer.parseInt(sub)));
		}

		// day
		{
			String sub = (token.substring(0, Math.min(token.length(), 2)));
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sub));
		}

		// Tokens of at most four characters carry no year, so the same roll-back to the previous
		// year applies as for separate numbers.
		if (intervalEnabled && token.length() <= 4 && DateUtils.getEndOfTheDay(DateUtils.today()).before(cal.getTime()))
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
	}

	/**
	 * Expects four digits, as isShorthandTime checks: hours from the first two, minutes from the
	 * last two.
	 */
	private void setTimeFields(Calendar cal, String token) {
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(token.substring(0, 2)));
		cal.set(Calendar.MINUTE, Integer.parseInt(token.substring(2, 4)));
	}

	private void validateYear(int yearInt) {
		if (yearInt >= 1900 && yearInt <= 9999)
			return;
		else
			throw new IllegalArgumentException("Year should be between 1900 and 9999.");
	}

	/**
	 * Yesterday and today match the localized word or a one-letter form, tomorrow only the
	 * localized word; the time of day is copied from the reference, keeping start or end of day.
	 */
	private Date extractWordTimestamp(String token, Date referenceDate) {
		if (I18n.i18n("DateIntervalFormat.Yesterday", "yesterday").equals(token) || "v".equals(token))
			return DateUtils.createDate(DateUtils.yesterday(), new TimeOfDay(referenceDate));
		else if (I18n.i18n("DateIntervalFormat.Today", "today").equals(token) || "d".equals(token))
			return DateUtils.createDate(DateUtils.today(), new TimeOfDay(referenceDate));
		else if (I18n.i18n("DateIntervalFormat.Tomorrow", "tomorrow").equals(token))
			return DateUtils.createDate(DateUtils.tomorrow(), new TimeOfDay(referenceDate));
		else {
			Calendar cal2 = DateUtils.getCalendar(DateUtils.today());
			// Walks back from today over seven days and checks whether the token starts with each
			// day's default-locale short name, so a weekday means its most recent occurrence,
			// today included.
			for (int i = 0; i < 7; i++) {
				String dayName = cal2.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toLowerCase();
				if (token.startsWith(dayName))
					return DateUtils.createDate(cal2.getTime(), new TimeOfDay(referenceDate));
				cal2.add(Calendar.DATE, -1);
			}
			return null;
		}
	}

	/**
	 * Converts a written number to what Calendar expects: years widened and checked against
	 * 1900-9999, months made zero-based, other fields left as written.
	 */
	private int prepareNumberForCalendar(int calendarField, int number) {
		switch (calendarField) {
		case Calendar.YEAR:
			int yearInt = DateUtils.convertToFourDigitYear(number);
			validateYear(yearInt);
			return yearInt;
		case Calendar.MONTH:
			return number - 1;
		default:
			return number;
		}
	}

	private String removeParentheses(String text) {
		// The pattern is greedy, so everything from the first '(' to the last ')' goes: '23.3.
		// (x)' keeps '23.3. '.
		return text.replaceAll("\\(.*\\)", "");
	}

	public static DateIntervalFormat getDateInstance() {
		return dateInstance;
	}

	public static DateIntervalFormat getTimestampInstance() {
		return timestampInstance;
	}

	public static DateIntervalFormat getDateIntervalInstance() {
		return dateIntervalInstance;
	}

	public static DateIntervalFormat getDateTimeIntervalInstance() {
		return dateTimeIntervalInstance;
	}

	/**
	 * Builds a new instance on every call, unlike the shared getters.
	 */
	public static DateIntervalFormat getInstance(boolean intervalEnabled, boolean timeEnabled, boolean secondsEnabled, boolean millisEnabled) {
		return new DateIntervalFormat(intervalEnabled, timeEnabled, secondsEnabled, millisEnabled);
	}

	/**
	 * Splits text into alternating runs: letter-or-digit runs become list elements, runs of
	 * anything else go to delimiters. 'jan. 09' yields tokens 'jan' and '09' with the delimiter '.
	 * '.
	 */
	private static class Tokens extends ArrayList<String> {
		private List<String> delimiters = new ArrayList<String>();

		public Tokens(String text) {
			// Null until the first character fixes the kind of the current run.
			Boolean currentTokenContainsDigits = null;
			StringBuilder sbuf = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				boolean chIsDigit = Character.isLetterOrDigit(ch);
				if (currentTokenContainsDigits != null && chIsDigit != currentTokenContainsDigits) {
					if (currentTokenContainsDigits)
						add(sbuf.toString());
					else
						delimiters.add(sbuf.toString());
					sbuf.setLength(0);
				}
				sbuf.append(ch);
				currentTokenContainsDigits = chIsDigit;
			}
			// Flushes the final run; empty text leaves both lists empty.
			if (currentTokenContainsDigits != null) {
				if (currentTokenContainsDigits)
					add(sbuf.toString());
				else
					delimiters.add(sbuf.toString());
			}
		}

		public String getDelimiter(int index) {
			return index < delimiters.size() ? delimiters.get(index) : null;
		}

		public int getIndexOfFirstTimeDelimiter() {
			for (int i = 0; i < delimiters.size(); i++) {
				String delimiter = delimiters.get(i);
				if (isTimeDelimiter(delimiter))
					return i;
			}
			return -1;
		}

		public boolean isTimeDelimiter(String delimiter) {
			// Surrounding spaces are ignored, so ' : ' also counts.
			return delimiter != null && delimiter.trim().equals(":");
		}
	}

	/**
	 * Runs sample inputs through the shared date-time interval instance; an exception from any
	 * parse ends the run, since nothing is caught.
	 */
	public static void main(String[] args) {
		DateIntervalFormat format = DateIntervalFormat.getDateTimeIntervalInstance();
		test(format, "5. 2. 2010");
		test(format, "5/2/2010");
		test(format, "5 2 2010");
		test(format, "5.2.2010");
		test(format, "5.2.");
		test(format, "5.");
		test(format, "5");
		test(format, "0502");
		test(format, "050210");
		test(format, "05022010");
		System.out.println("");
		test(format, "0502 1234");
		test(format, "0502 12:34");
		test(format, "050210 1234");
		test(format, "050210 12:34");
		test(format, "05022010 1234");
		test(format, "05022010 12:34");
		test(format, "05.02.2010 1234");
		test(format, "05.02.2010 12:34");
		System.out.println("");
		test(format, "05022010 - 06032010");
		test(format, "0502 - 0603");
		test(format, "0502 - 060309");
		test(format, "5.2. - 6.3.");
		test(format, "5.2. - 6.3.2009");
		test(format, "5. - 6.3.2009");
		test(format, "5 - 6.3.2009");
		test(format, "1. - 2.3.");
		test(format, "1. - 2.");
		System.out.println("");
		test(format, "1.2. 8:00 - 2.2. 15:00");
		test(format, "1. 8:00 - 2.10. 15:00");
		test(format, "1. 8:00 - 2. 15:00");
		test(format, "1 8:00 - 2 15:00");
		test(format, "8:00 - 15:00");
		test(format, "23.3. 8:00 - 15:00");
		test(format, "23.3.2010 8 - 15:00");
		test(format, "23. 8:00");
		test(format, "23.8.2010 8:00");
		test(format, "23.8.2010 8:00:00");
		test(format, "23.8.2010 8:00:00.000");
		System.out.println("");
		test(format, "jan");
		test(format, "januar");
		test(format, "jan 2009");
		test(format, "jan 09");
		test(format, "jan. 09");
		test(format, "feb");
		test(format, "mar");
		test(format, "jan - jun");
		test(format, "jan - jun 09");
		test(format, "jan 08 - jun 08");
		test(format, "jan 08 - jun 09");
		test(format, "jan. 2008 - jun. 2009");
		test(format, "jan 07 - jun");
		test(format, "januar - junij");
		System.out.println("");
		test(format, "23.3. (\u017eblj)");
		System.out.println("");
		test(format, "1.1. - ");
		test(format, "1.1. - ...");
		test(format, "... - 1.1.");
		test(format, "- 1.1.");
		System.out.println("");
		test(format, "v\u010deraj");
		test(format, "danes");
		test(format, "jutri");
		test(format, "jutri");
		test(format, "pon");
		test(format, "tor");
		test(format, "sre");
		test(format, "\u010det");
		test(format, "petek");
		test(format, "sob");
		test(format, "ned");
		test(format, "tor - pet");
		test(format, "v\u010deraj - danes");
		System.out.println("");
		test(format, "21.8.2010 1:00 - jutri");
	}

	// prints the parsed interval and checks that its localized form parses back to the same text
	private static void test(DateIntervalFormat format, String text) {
		DateTimeInterval interval = format.parse(text);
		String formatted = interval.toLocalizedString();
		System.out.println(StringUtils.truncAndAddSpaces(text, 50) + StringUtils.truncAndAddSpaces(formatted, 50) + formatFull(interval.getFromDate()) + " - "
				+ formatFull(interval.getToDate()));
		// A mismatch is only printed, and the next sample still runs.
		if (!formatted.equals(format.parse(formatted).toLocalizedString()))
			System.out.println("ERROR: " + format.parse(formatted).toLocalizedString());
	}

	private static String formatFull(Date date) {
		// Shows an open end as '...', text that itself parses to an open end.
		return date == null ? "..." : new SimpleDateFormat("d.M.yyyy HH:mm:ss.SSS").format(date);
	}
}
