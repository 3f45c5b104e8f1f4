/*
 * Holds an optional date-time interval used as search criteria and exposes its bounds,
 * substituting an empty DateTimeInterval whenever none was given.
 */
package si.quasara.common.gui.masterdetail;

import java.util.Date;

import si.quasara.common.data.DateTimeInterval;

public class DateIntervalSearchData {
	protected DateTimeInterval dateInterval;
	
	public DateIntervalSearchData() {
		this(null);
	}
	
	public DateIntervalSearchData(Date fromDate, Date toDate) {
		this(new DateTimeInterval(fromDate, toDate));
	}
	
	public DateIntervalSearchData(DateTimeInterval dateInterval) {
		this.dateInterval = dateInterval;
	}
	
	public DateTimeInterval getDateInterval() {
		// A new empty interval is built on every call while the field is null, so the getters
		// below never dereference null.
		return dateInterval == null ? new DateTimeInterval() : dateInterval;
	}

	public Date getToDate() {
		return getDateInterval().getToDate();
	}

	public Date getFromDate() {
		return getDateInterval().getFromDate();
	}
}
