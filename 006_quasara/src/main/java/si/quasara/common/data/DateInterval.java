/*
 * Holds a date-only interval, persisted as two DATE columns embedded in an owning entity, where a
 * null bound means open on that side. The constructors reject bounds that carry a time part. The
 * static factories, union and to all build through the validating constructor. Union merges only
 * intervals that overlap or meet, taking the earlier start and the later end, with null winning on
 * either side.
 */
package si.quasara.common.data;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.common.BusinessException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

@Embeddable
public class DateInterval extends AbstractDateInterval {

	@Temporal(TemporalType.DATE)
	@Column(name = "from_date")
	private Date fromDate;
	@Temporal(TemporalType.DATE)
	@Column(name = "to_date")
	private Date toDate;
	
	public DateInterval() {}
	
	/**
	 * Truncates both ends first, so a time-bearing interval passes the time-part check below.
	 */
	public DateInterval(DateTimeInterval dateTimeInterval) {
		this(DateUtils.truncToDate(dateTimeInterval.getFromDate()), DateUtils.truncToDate(dateTimeInterval.getToDate()));
	}
	
	public DateInterval(Date fromDate, Date toDate) {
		this(fromDate, toDate, true);
	}
	
	public DateInterval(Date fromDate, Date toDate, boolean performEmptinessValidation) {
		super(fromDate, toDate, performEmptinessValidation);
		// A bound equal to its own truncToDate result is accepted; otherwise a BusinessException
		// names the offending field.
		if (fromDate != null && DateUtils.truncToDate(fromDate).compareTo(fromDate) != 0) {
			throw new BusinessException(I18n.i18n("DateInterval.FromDateContainsTimeException", "Date from should not contain time!"), DateInterval.class, "fromDate");
		}
		if (toDate != null && DateUtils.truncToDate(toDate).compareTo(toDate) != 0) {
			throw new BusinessException(I18n.i18n("DateInterval.ToDateContainsTimeException", "Date to should not contain time!"), DateInterval.class, "toDate");
		}
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	@Override
	public Date getFromDate() {
		return fromDate;
	}

	@Override
	public Date getToDate() {
		return toDate;
	}
	
	/**
	 * Returns null, not an unbounded interval, when both ends are null; always() gives the
	 * unbounded one.
	 */
	public static DateInterval createInstance(Date fromDate, Date toDate) {
		if (fromDate == null && toDate == null) {
			return null;
		}
		return new DateInterval(fromDate, toDate);
	}

	public DateInterval union(DateInterval dateInterval) {
		if (!intersectsOrTouches(dateInterval)) {
			throw new IllegalArgumentException("the given dateInterval doesn't intersect this interval");
		}
		Date mergedFromDate, mergedToDate;
		// Example: this [10, 20] and the other [5, open]. From is 5, because 10 is not before 5.
		// To is open, because the other end is null. The result is [5, open].
		if (getFromDate() != null && (dateInterval.getFromDate() == null || !getFromDate().before(dateInterval.getFromDate()))) {
			mergedFromDate = dateInterval.getFromDate();
		} else {
			mergedFromDate = getFromDate();
		}
		if (getToDate() != null && (dateInterval.getToDate() == null || !getToDate().after(dateInterval.getToDate()))) {
			mergedToDate = dateInterval.getToDate();
		} else {
			mergedToDate = getToDate();
		}
		return new DateInterval(mergedFromDate, mergedToDate);
	}

	public boolean intersectsOrTouches(DateInterval dateInterval) {
		// Each half passes on a null bound or on equality, so [1,5] and [5,9] touch. Dates a day
		// apart, such as [1,5] and [6,9], fail.
		if (
			(getFromDate() == null ||
			 dateInterval.getToDate() == null ||
			 getFromDate().before(dateInterval.getToDate()) ||
			 getFromDate().equals(dateInterval.getToDate()))
			&&
			(getToDate() == null ||
			 dateInterval.getFromDate() == null ||
			 getToDate().after(dateInterval.getFromDate()) ||
			 getToDate().equals(dateInterval.getFromDate()))
			) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean includesTime() {
		return false;
	}

	/**
	 * Prints localized text for four sample intervals of growing length starting on the same date.
	 */
	public static void main(String argv[]) {
		testOutput(new DateInterval(DateUtils.createDate(2009, 1, 5), DateUtils.createDate(2009, 1, 5)));
		testOutput(new DateInterval(DateUtils.createDate(2009, 1, 5), DateUtils.createDate(2009, 1, 6)));
		testOutput(new DateInterval(DateUtils.createDate(2009, 1, 5), DateUtils.createDate(2009, 2, 6)));
		testOutput(new DateInterval(DateUtils.createDate(2009, 1, 5), DateUtils.createDate(2010, 2, 6)));
	}

	private static void testOutput(AbstractDateInterval dateInterval) {
		System.out.println(dateInterval.toLocalizedString());
	}

	/**
	 * Valid only for a one-day interval; otherwise it throws IllegalStateException carrying the
	 * localized text.
	 */
	public Date toDate() {
		if (ObjectUtils.isDifferent(getFromDate(), getToDate())) {
			throw new IllegalStateException("this dateTimeInterval does not represent a date (" + toLocalizedString() + ")");
		}
		return getFromDate();
	}

	public static DateInterval always() {
		return new DateInterval(null, null);
	}

	public static DateInterval from(Date date) {
		return new DateInterval(date, null);
	}

	/**
	 * Keeps this interval's start and replaces its end, unlike from(), which leaves the end open.
	 */
	public DateInterval to(Date date) {
		return new DateInterval(getFromDate(), date);
	}

}
