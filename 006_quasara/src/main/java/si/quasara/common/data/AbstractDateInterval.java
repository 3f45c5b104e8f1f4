/*
 * Models a time interval whose two bounds come from subclasses through getFromDate and getToDate,
 * where a null bound means the interval is unbounded on that side. The constructors only check the
 * bound order and store nothing. Containment, equality, hashing, ordering and the open/always
 * tests are all built on the two getters. Localized text goes either to DateIntervalFormatter or
 * to I18n patterns that print a missing bound as "...".
 */
package si.quasara.common.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.ObjectUtils;

public abstract class AbstractDateInterval implements Comparable, Localized, Serializable {

	public final static SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
	
	public AbstractDateInterval() {
	}
	
	public AbstractDateInterval(final Date fromDate, final Date toDate) {
		this(fromDate, toDate, true);
	}
	
	/**
	 * With the flag set, a from date later than the to date throws ToDateBeforeFromDateException,
	 * and equal dates pass. For example, from 10.05 and to 09.05 throws. Passing false skips the
	 * check entirely, so a reversed interval can be built.
	 */
	public AbstractDateInterval(final Date fromDate, final Date toDate, boolean performEmptinessValidation) {
		if (performEmptinessValidation) {
			checkIfEmpty(fromDate, toDate);
		}
	}

	private void checkIfEmpty(final Date fromDate, final Date toDate) {
		if (fromDate != null && toDate != null && fromDate.compareTo(toDate) > 0 && !fromDate.equals(toDate)) {
			throw new ToDateBeforeFromDateException(fromDate, toDate);
		}
	}

	public abstract Date getFromDate();
	
	public abstract Date getToDate();
	
	/**
	 * Both bounds are inclusive and a null bound accepts every date on that side. For the interval
	 * 01.01–31.01, a date equal to 31.01 returns true and anything after it returns false.
	 */
	public boolean contains(Date date) {
	    if (getFromDate() != null && date.compareTo(getFromDate()) < 0) {
	        return false;
	    }
	    if (getToDate() != null && date.compareTo(getToDate()) > 0) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Two intervals are equal only if they have the same runtime class and each bound matches,
	 * where two null bounds count as matching.
	 */
	public boolean equals(Object o) {
		 if (this == o) {
			 return true;
		 }
		 if (o == null || getClass() != o.getClass()) {
			 return false;
		 }

		 AbstractDateInterval that = (AbstractDateInterval) o;

		 if (getFromDate() == null && that.getFromDate() != null) {
             return false;
         }
		 if (getFromDate() != null && !getFromDate().equals(that.getFromDate())) {
			 return false;
		 }
		 if (getToDate() == null && that.getToDate() != null) {
            return false;
        }
		 if (getToDate() != null && !getToDate().equals(that.getToDate())) {
			 return false;
		 }

		 return true;
	}

	/**
	 * Combines the same two bounds that equals compares, so equal intervals always get equal
	 * hashes; a null bound contributes 0.
	 */
	public int hashCode() {
		int result;
		result = (getFromDate() != null ? getFromDate().hashCode() : 0);
		result = 29 * result + (getToDate() != null ? getToDate().hashCode() : 0);
		return result;
	}

	public String toString() {
		return getClass().getSimpleName() + ": " +
				formatDateForToString(getFromDate()) + " - " +
				formatDateForToString(getToDate());
	}

	private String formatDateForToString(Date date) {
		if (date == null) {
			return null;
		}
		// SimpleDateFormat holds mutable state, so the shared static FORMAT is locked while
		// formatting for toString.
		synchronized (FORMAT) {
			return FORMAT.format(date);
		}
	}

	/**
	 * Orders first by from date and then by to date, with a null bound sorting after any real
	 * date. For example, [01.01, null] against [01.01, 05.01] returns 1. An argument of a
	 * different class throws IllegalArgumentException.
	 */
	public int compareTo(Object o) {
		if (!getClass().equals(o.getClass())) {
			throw new IllegalArgumentException("Argument must be of type AbstractDateInterval");
		}
		AbstractDateInterval dateInterval = (AbstractDateInterval) o;
        if (getFromDate() == null ? dateInterval.getFromDate() == null : getFromDate().equals(dateInterval.getFromDate())) {
            if (getToDate() == null) {
                return dateInterval.getToDate() == null ? 0 : 1;
            } else {
                if (dateInterval.getToDate() == null) {
                    return -1;
                } else {
                    return getToDate().compareTo(dateInterval.getToDate());
                }
            }
        }
        // The from dates differ here, so whichever side has no from date sorts last.
        if (getFromDate() == null) {
            return 1;
        }
        if (dateInterval.getFromDate() == null) {
            return -1;
        }
        return getFromDate().compareTo(dateInterval.getFromDate());
	}

	public String toLocalizedString() {
		return toLocalizedString(true);
	}
	
	public String toLocalizedString(boolean showYear) {
		return toLocalizedString(showYear, false);
	}	
	
	public String toLocalizedString(boolean showYear, boolean fullHourDisplayedWithoutHyphen) {
		return toLocalizedString(showYear, fullHourDisplayedWithoutHyphen, true);
	}	
	
	/**
	 * The shorter overloads call this one with these defaults: showYear true,
	 * fullHourDisplayedWithoutHyphen false and shortDescriptionEnabled true.
	 */
	public String toLocalizedString(boolean showYear, boolean fullHourDisplayedWithoutHyphen, boolean shortDescriptionEnabled) {
		return new DateIntervalFormatter(this, showYear, fullHourDisplayedWithoutHyphen, shortDescriptionEnabled).format();
	}

    public abstract boolean includesTime();

	/**
	 * Prints only the times through the "AbstractDateInterval.LocalizedString" pattern, which
	 * falls back to "{0} - {1}"; a missing bound shows as "...".
	 */
	public String toLocalizedTimeString() {
        SimpleDateFormat dateFormat = I18n.getDateFormat(DateFormatKey.SHORT_TIME_ZEROPAD);
	    return I18n.i18n("AbstractDateInterval.LocalizedString", "{0} - {1}",
	                (getFromDate() == null ? "..." : dateFormat.format(getFromDate())),
	                (getToDate() == null ? "..." : dateFormat.format(getToDate())));
	}
	
	/**
	 * Formats only the dates. A missing bound is shown as "...".
	 */
	public String toLocalizedDateString() {
        SimpleDateFormat dateFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATE);
	    return I18n.i18n("AbstractDateInterval.LocalizedString", "{0} - {1}",
	                (getFromDate() == null ? "..." : dateFormat.format(getFromDate())),
	                (getToDate() == null ? "..." : dateFormat.format(getToDate())));
	}

	/**
	 * True if at least one bound is missing; isAlways needs both to be missing.
	 */
	public boolean isOpen() {
		return getFromDate() == null || getToDate() == null;
	}

	/**
	 * Is the period unbounded on both sides?
	 * 
	 * @deprecated Ime metode je nepravilno, pokriva isAlways, nova metoda je isAlways.
	 */
	@Deprecated
	public boolean isEmpty() {
		return isAlways();
	}
	
	/**
	 * Is the period unbounded on both sides?
	 */
	public boolean isAlways() {
		return getFromDate() == null && getToDate() == null;
	}
	
	
	/**
	 * True only when both bounds exist and the to date is at or before the from date.
	 */
	public boolean containsNoDates() {
        return getFromDate() != null && getToDate() != null && (getToDate().before(getFromDate()) || getToDate().equals(getFromDate()));
	}
	
	/**
	 * A missing to date is replaced with the current time, so an interval without an end measures
	 * up to now.
	 */
	public Duration getDuration() {
		return new Duration(getFromDate(), ObjectUtils.coalesce(getToDate(), new Date()));
	}
    
}
