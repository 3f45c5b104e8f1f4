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
 * A date interval represents a time range with specified start day and month
 * (fromDay, fromMonth) and end day and month (toDay, toMonth), without a year.
 * The interval may span over the end of the year, in which case the end
 * is considered to fall in the year following the start.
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
	
	public SubYearDateInterval() {}

	public SubYearDateInterval(int fromMonth, int fromDay, int toMonth, int toDay) {
		Calendar cal = Calendar.getInstance();
		// The default Calendar is lenient, so out-of-range values roll over instead of failing;
		// for example, month 2 day 30 becomes March 1. Year 2000 is a leap year, so February 29 is
		// kept.
		cal.set(2000, fromMonth - 1, fromDay);
		this.fromMonth = cal.get(Calendar.MONTH) + 1;
		this.fromDay = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(2000, toMonth - 1, toDay);
		this.toMonth = cal.get(Calendar.MONTH) + 1;
		this.toDay = cal.get(Calendar.DAY_OF_MONTH);
		// February 28 is stored as February 29
		if (fromMonth == 2 && fromDay == 28) this.fromDay = 29;
		if (toMonth == 2 && toDay == 28) this.toDay = 29;
	}
	
	/**
	 * 
	 * @param fromDate first date included in the interval
	 * @param toDate last date included in the interval
	 */
	public SubYearDateInterval(Date fromDate, Date toDate) {
		if (fromDate == null || toDate == null) throw new NullPointerException("Neither fromDate nor toDate can be null");

		Calendar cal = Calendar.getInstance();
		cal.setTime(fromDate);
		fromMonth = cal.get(Calendar.MONTH) + 1;
		fromDay = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTime(toDate);
		toMonth = cal.get(Calendar.MONTH) + 1;
		toDay = cal.get(Calendar.DAY_OF_MONTH);
		// February 28 is stored as February 29
		if (fromMonth == 2 && fromDay == 28) fromDay = 29;
		if (toMonth == 2 && toDay == 28) toDay = 29;
	}

	
	/**
	 * Start date for this interval in the current year.
	 */
	public Date getFromDate() {
		Calendar cal = Calendar.getInstance();
		// A stored February 29 rolls over to March 1 when the current year is not a leap year.
		cal.set(cal.get(Calendar.YEAR), fromMonth - 1, fromDay);		
		return cal.getTime();
	}

	protected Calendar getFromCalendar(int year) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, fromMonth - 1, fromDay);
		return cal;
	}

	protected Calendar getToCalendar(int year) {
		// An end that is earlier in the year than the start means the interval wraps. With year
		// 2023, the interval 12/1 - 1/31 ends on 2024-01-31.
		if (toMonth < fromMonth || (toMonth == fromMonth && toDay < fromDay)) year++;
		
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, toMonth - 1, toDay, 23, 59, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal;
	}

	public boolean isDateIncluded(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		// A date before this year's start can only belong to an interval that began last year. For
		// 12/1 - 1/31 and the date 2024-01-15, the start becomes 2023-12-01 and the end
		// 2024-01-31, so the date is included.
		if (getFromCalendar(year).compareTo(cal) > 0) year--;
		
		return getFromCalendar(year).compareTo(cal) <= 0 && getToCalendar(year).compareTo(cal) >= 0;
	}

	public String toString() {
		return String.format("fromDate=%d.%d; toDate=%d.%d", fromDay, fromMonth, toDay, toMonth);
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final SubYearDateInterval that = (SubYearDateInterval) o;

		return fromMonth == that.fromMonth
				&& fromDay == that.fromDay
				&& toMonth == that.toMonth
				&& toDay == that.toDay;
	}
	
	public int hashCode() {
		// This uses the same four fields as equals, so equal intervals hash equally.
		return ((fromMonth * 31 + fromDay) * 31 + toMonth) * 31 + toDay;
	}

	public int compareTo(Object obj) {
		if (!this.getClass().equals(obj.getClass())) {
			throw new IllegalArgumentException("Argument must be of type SubYearDateInterval");
		}
		SubYearDateInterval that = (SubYearDateInterval) obj;

		// The fixed leap year 2000 keeps February 29 valid and orders intervals by start month and
		// day. Ties are broken by the end, which moves to 2001 for wrapping intervals, so they
		// sort after same-start intervals that don't wrap.
		int diff = getFromCalendar(2000).compareTo(that.getFromCalendar(2000));
		if (diff == 0) {
			return getToCalendar(2000).compareTo(that.getToCalendar(2000));
		} else {
			return diff;
		}
	}

	public String toLocalizedString() {
		SimpleDateFormat dateFormat = I18n.getDateFormat(DateFormatKey.MONTH_DAY_SHORT);
		// Year 2000 only carries the month and day for formatting.
		return I18n.i18n("SubYearDateInterval.LocalizedString", "{0} - {1}", dateFormat.format(getFromCalendar(2000).getTime()), dateFormat.format(getToCalendar(2000).getTime()));
	}

	public int getFromMonth() {
		return fromMonth;
	}

	public int getFromDay() {
		return fromDay;
	}


	public int getToMonth() {
		return toMonth;
	}

	public int getToDay() {
		return toDay;
	}

}
