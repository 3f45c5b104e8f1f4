/*
 * Decides from a date's day type and hour whether it falls in call-centre hours, the Tuesday
 * window for customers without a contract, or emergency hours. Each check pairs a DateUtils day
 * test with a fixed half-open hour interval.
 */
package si.quasara.blagajna.common.support;

import java.util.Date;

import si.quasara.common.util.DateUtils;

class HoursChecker {

	private static final TimeInterval HOURS_WORKDAY = new TimeInterval(8, 16);
	private static final TimeInterval NO_CONTRACT_HOURS_WORKDAY = new TimeInterval(9, 15);
	private static final TimeInterval EMERGENCY_HOURS_WORKDAY = new TimeInterval(16, 23);
	private static final TimeInterval EMERGENCY_HOURS_SATURDAY = new TimeInterval(8, 23);
	private static final TimeInterval EMERGENCY_HOURS_SUNDAY_OR_HOLIDAY = new TimeInterval(8, 20);
	
	static boolean isWorkingHours(Date date) {
		return DateUtils.isWorkDay(date) && HOURS_WORKDAY.containsTime(date);
	}
	
	/**
	 * Only a non-holiday Tuesday with an hour from 9 to 14 passes; e.g. Tuesday 14:30 is true and
	 * 15:00 is false.
	 */
	static boolean isNoContractWorkingHours(Date date) {
		return DateUtils.isTuesday(date) && !DateUtils.isHoliday(date) 
				&& NO_CONTRACT_HOURS_WORKDAY.containsTime(date);
	}

	/**
	 * Branches are tried in order: workday hours 16–22, Saturday 8–22, then Sunday or holiday
	 * 8–19; e.g. Saturday 22:59 returns true and 23:00 returns false.
	 */
	static boolean isEmergencyHours(Date date) {
		if (DateUtils.isWorkDay(date) && EMERGENCY_HOURS_WORKDAY.containsTime(date)) {
			return true;
		} else if (DateUtils.isSaturday(date) && EMERGENCY_HOURS_SATURDAY.containsTime(date)) {
			return true;
		} else if ((DateUtils.isSunday(date) || DateUtils.isHoliday(date)) 
				&& EMERGENCY_HOURS_SUNDAY_OR_HOLIDAY.containsTime(date)) {
			return true;
		}
		return false;
	}

}
