/*
 * Whole-hour interval with an inclusive start and an exclusive end, tested against a date's hour
 * of day.
 */
package si.quasara.blagajna.common.support;

import java.util.Date;

import si.quasara.common.util.DateUtils;

class TimeInterval {

	private final int start;
	private final int end;
	
	TimeInterval(int start, int end) {
		this.start = start;
		this.end = end;
	}

	boolean containsTime(Date date) {
		int hour = DateUtils.getHourOfDay(date);
		// e.g. (8, 16) accepts 8:00 through 15:59.
		return start <= hour && hour < end;
	}

}
