/*
 * Splits a work interval into regular, night and holiday/Sunday minutes and adds them to a
 * WorkPresenceTypeSum. The interval is first cut into per-day pieces. A piece on a holiday or
 * Sunday counts entirely as holiday time. Otherwise, minutes before 06:00 and after 23:00 go to
 * NIGHT and the rest to REGULAR.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.TimeOfDay;

import si.quasara.blagajna.user.FixedLunchBreakManager;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.DayOfWeek;
import si.quasara.common.util.DateUtils;

public class WorkPresenceTypeManager {
	public static final int REGULAR_START_HOUR = 6;
	public static final int REGULAR_END_HOUR = 23;
	/**
	 * One second before 06:00, used as the end point of morning night time.
	 */
	public static final TimeOfDay REGULAR_START_TIME = new TimeOfDay(REGULAR_START_HOUR - 1, 59, 59);
	public static final TimeOfDay REGULAR_END_TIME = new TimeOfDay(REGULAR_END_HOUR, 0, 0);

	public static void updateData(WorkPresenceTypeSum workPresenceTypeSum, Date beginning, Date end,
	                                                FixedLunchBreakManager launchBreakManager) {
	}

	/**
	 * Start must not be after end; the assertion checks this only when assertions are enabled.
	 */
	static void updateData(WorkPresenceTypeSum data, Date start, Date end) {
		assert DateUtils.isBeforeOrEqual(start, end);

		List<DateTimeInterval> separatedDays = separateToDays(start, end);
		for (DateTimeInterval dayInterval : separatedDays) {
			handleDay(data, dayInterval);
		}
	}

	private static void handleDay(WorkPresenceTypeSum data, DateTimeInterval dayInterval) {
		Date fromDate = dayInterval.getFromDate();
		Date toDate = dayInterval.getToDate();

		long duration = DateUtils.getMinutesDiff(fromDate, toDate, true);
		if (DateUtils.isHoliday(fromDate) || DateUtils.getDayOfWeek(fromDate) == DayOfWeek.SUNDAY) { //holiday or Sunday work
			data.add(WorkPresenceType.HOLIDAYS_AND_SUNDAYS, duration);
		} else {
			int startHour = DateUtils.getHourOfDay(fromDate);
			int endHour = DateUtils.getHourOfDay(toDate);
			duration = handleNightMinutes(data, fromDate, toDate, duration, startHour, endHour);

			// Only a positive remainder is booked as REGULAR.
			if (duration > 0) {
				data.add(WorkPresenceType.REGULAR, duration);
			}
		}
	}

	/**
	 * For example, Monday 22:00 to Tuesday 03:00 becomes Monday 22:00 to the end of Monday, then
	 * Tuesday 00:00 to 03:00. Every piece after the first starts at midnight through truncToDate.
	 */
	private static List<DateTimeInterval> separateToDays(Date start, Date end) {
		if (DateUtils.isSameDay(start, end)) {
			return Collections.singletonList(new DateTimeInterval(start, end));
		} else {
			ArrayList<DateTimeInterval> days = new ArrayList<>();
			for (Date currentDay = start; currentDay.before(end); currentDay = DateUtils.truncToDate(DateUtils.addDays(currentDay, 1))) {
				days.add(new DateTimeInterval(currentDay,
						DateUtils.isSameDay(currentDay, end) ? end : DateUtils.getEndOfTheDay(currentDay)));
			}
			return days;
		}
	}

	private static long handleNightMinutes(WorkPresenceTypeSum data, Date start, Date end, long duration, int startHour, int endHour) {
		// If the piece starts before 06:00, night time runs to its end when that end is also
		// before 06:00, and otherwise to 05:59:59 on the same day.
		if (startHour < REGULAR_START_HOUR) { //morning workinterval
			long nightMinutes = DateUtils.getMinutesDiff(start, endHour < REGULAR_START_HOUR ?
					end : DateUtils.createDate(start, REGULAR_START_TIME), true);
			duration = addNightMinutes(data, duration, nightMinutes);
		}

		// An end with minute 0, such as 23:00, adds no evening night time. Otherwise night runs to
		// the end from 23:00, or from the start when the start is already past 23:00. For example,
		// in 21:00 to 23:30 the span from 23:00 to 23:30 is NIGHT and the rest is REGULAR.
		if (endHour >= REGULAR_END_HOUR && DateUtils.getMinute(end) != 0) { //night work
			long nightMinutes = DateUtils.getMinutesDiff(startHour >= REGULAR_END_HOUR ? start : DateUtils.createDate(end, REGULAR_END_TIME), end, true);
			duration = addNightMinutes(data, duration, nightMinutes);
		}
		return duration;
	}

	/**
	 * Books the night minutes and returns what is left of the piece's total for later steps.
	 */
	private static long addNightMinutes(WorkPresenceTypeSum data, long duration, long nightMinutes) {
		data.add(WorkPresenceType.NIGHT, nightMinutes);
		duration -= nightMinutes;
		return duration;
	}
}
