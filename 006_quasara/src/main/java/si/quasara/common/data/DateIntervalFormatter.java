/*
 * Turns an AbstractDateInterval into display text. The layout depends on which ends are set,
 * whether the interval carries a time of day, and how the two ends relate. format() handles open
 * ends, then formatBothDates splits into a with-time path and a date-only path. Both paths build
 * on formatDate and formatTime, whose SimpleDateFormat patterns follow the year flag, and on
 * formatCompactTime, which shows an inclusive end time as the instant right after it. Dates are
 * read from the wrapped interval on every call, so the text follows its current values.
 */
package si.quasara.common.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.TimeOfDay;

import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;

public class DateIntervalFormatter {

    private AbstractDateInterval abstractDateInterval;

    // should put year in date?
    private boolean yearEnabled;

    /**
     * Turns on the extra words: today, yesterday or tomorrow, the weekday for a single day, and
     * month names for whole-month ranges.
     */
    private boolean shortDescriptionEnabled;

    // for same-day intervals with time, show only the start date and time (2.1.1987 12:00) instead of a range
    // (2.1.1987 12:00 - 14:00)
    private boolean fullHourDisplayedWithoutHyphen = true;

    public DateIntervalFormatter(AbstractDateInterval abstractDateInterval, boolean yearEnabled,
            boolean fullHourDisplayedWithoutHyphen, boolean shortDescriptionEnabled) {
        this.abstractDateInterval = abstractDateInterval;
        this.yearEnabled = yearEnabled;
        this.fullHourDisplayedWithoutHyphen = fullHourDisplayedWithoutHyphen;
        this.shortDescriptionEnabled = shortDescriptionEnabled;
    }

    /**
     * Open ends print as '...'. Only a to date gives '... - 5.1.2009', only a from date gives
     * '5.1.2009 - ...', and no dates at all give an empty string.
     */
    public String format() {
        if (getFromDate() == null) {
            if (getToDate() == null) {
                return "";
            }
            return "... - " + formatDateAndTime(getToDate(), true);
        }
        if (getToDate() == null) {
            return formatDateAndTime(getFromDate(), false) + " - ...";
        }

        return formatBothDates();
    }

    private Date getToDate() {
        return abstractDateInterval.getToDate();
    }

    private Date getFromDate() {
        return abstractDateInterval.getFromDate();
    }

    private String formatBothDates() {
        if (abstractDateInterval.includesTime()) {
            return formatBothDatesWithTime();
        }
        return formatBothDatesWithoutTime();
    }

    private String formatBothDatesWithTime() {
        if (sameDay()) {
            // Within one day, the shapes built by DateTimeInterval.moment, second and minute print
            // as a single instant. A moment prints as 'd.M.yyyy H:mm:ss,SSS', 12:00:00.000 to
            // 12:00:00.999 prints as '... 12:00:00', and 12:00:00.000 to 12:00:59.999 prints as
            // '... 12:00'. Any other same-day shape falls through to the flag below.
            if (sameHour() && sameMinute()) {
                if (sameSecond()) {
                    if (sameMillisecond()) {
                        return formatDate(getFromDate()) + " " + formatTime(getFromDate(), true, true);
                    }
                    if (DateUtils.getMillisecond(getFromDate()) == 0 && DateUtils.getMillisecond(getToDate()) == 999) {
                        return formatDate(getFromDate()) + " " + formatTime(getFromDate(), true, false);
                    }
                } else if (DateUtils.getSecond(getFromDate()) == 0 && DateUtils.getSecond(getToDate()) == 59) {
                    return formatDate(getFromDate()) + " " + formatTime(getFromDate(), false, false);
                }
            }

            // With the flag set, only the start is printed, e.g. '2.1.1987 12:00'. Otherwise the
            // end time follows, e.g. '2.1.1987 12:00 - 14:00' for an end of 13:59:59.999.
            if (fullHourDisplayedWithoutHyphen) {
                return formatDateAndTime(getFromDate(), false);
            }

            return formatDateAndTime(getFromDate(), false) + " - " + formatCompactTime(getToDate(), true);
        }
        // Ends on different days print the full date and time on both sides.
        return formatDateAndTime(getFromDate(), false) + " - " + formatDateAndTime(getToDate(), true);
    }

    private boolean sameMillisecond() {
        return DateUtils.getMillisecond(getFromDate()) == DateUtils.getMillisecond(getToDate());
    }

    private boolean sameSecond() {
        return DateUtils.getSecond(getFromDate()) == DateUtils.getSecond(getToDate());
    }

    private boolean sameMinute() {
        return DateUtils.getMinute(getFromDate()) == DateUtils.getMinute(getToDate());
    }

    private boolean sameHour() {
        return DateUtils.getHourOfDay(getFromDate()) == DateUtils.getHourOfDay(getToDate());
    }

    private boolean sameDay() {
        // Compares the truncated dates, so any two instants on the same calendar day match
        // whatever their times.
        return DateUtils.truncToDate(getFromDate()).equals(DateUtils.truncToDate(getToDate()));
    }

    private String formatBothDatesWithoutTime() {
        if (sameDay()) {
            String shortDescription = null;
            // A single day gets at most one note in parentheses: the today/yesterday/tomorrow
            // word, or else the weekday when years are shown, e.g. '5.1.2009 (mon.)' under an
            // English locale.
            if (shortDescriptionEnabled) {
                shortDescription = getTodayYesterdayTomorrowText(getFromDate());
                if (shortDescription == null && yearEnabled) {
                    shortDescription = formatDayOfWeek(getFromDate());
                }
            }
            return formatDate(getFromDate()) + (shortDescription == null ? "" : " (" + shortDescription + ")");
        }

        boolean sameYear = DateUtils.getYear(getFromDate()) == DateUtils.getYear(getToDate());
        boolean sameMonth = DateUtils.getMonth(getFromDate()) == DateUtils.getMonth(getToDate());
        // Within one year the start drops its year, and also its month when both ends share it. So
        // 5.1 to 6.1 gives '5. - 6.1.2009', 5.1 to 6.2 gives '5.1. - 6.2.2009', and across years
        // both dates are printed in full.
        String fromStr = sameYear ? formatDate(getFromDate(), !sameMonth, false) : formatDate(getFromDate());

        // A short description, when one is found, replaces the whole range text.
        String shortDescription = shortDescriptionEnabled ? getShortDescription(getFromDate(), getToDate()) : null;
        if (shortDescription == null) {
            String toStr = formatDate(getToDate(), true, true);
            return fromStr + " - " + toStr;
        }
        return shortDescription;
    }

    private String formatDateAndTime(Date date, boolean isToDate) {
        // isToDate is passed on so that an end time shows as the instant after it.
        return formatDate(date) + (abstractDateInterval.includesTime() ? " " + formatCompactTime(date, isToDate) : "");
    }

    private String formatDayOfWeek(Date date) {
        return new SimpleDateFormat("EEE.").format(date).toLowerCase();
    }

    /**
     * Returns null unless both ends are day words, or the range runs from the first day of a month
     * to the last millisecond of a month.
     */
    private String getShortDescription(Date fromDate, Date toDate) {
        String fromDay = getTodayYesterdayTomorrowText(fromDate);
        String toDay = getTodayYesterdayTomorrowText(toDate);

        if (fromDay != null && toDay != null) {
            return fromDay + " - " + toDay;
        }

        Calendar fromCal = DateUtils.getCalendar(fromDate);
        if (fromCal.get(Calendar.DAY_OF_MONTH) == 1) {
            Calendar toCal = DateUtils.getCalendar(toDate);
            // If to plus one millisecond falls on day 1 while to itself does not, then to is the
            // final millisecond of a month. For example, 1.3.2009 to 31.3.2009 23:59:59.999 gives
            // 'March 2009', 1.1 to 31.3 gives 'January - March 2009', and across years each side
            // keeps its year. Month names follow the default locale.
            Calendar toCalPlusOne = DateUtils.getCalendar(DateUtils.addMiliseconds(toDate, 1));
            if (toCalPlusOne.get(Calendar.DAY_OF_MONTH) == 1
                    && toCal.get(Calendar.DAY_OF_MONTH) != 1) { // terminates last day of the month
                if (fromCal.get(Calendar.MONTH) == toCal.get(Calendar.MONTH)
                        && fromCal.get(Calendar.YEAR) == toCal.get(Calendar.YEAR)) {
                    // MM yyyy
                    SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
                    return monthYearFormat.format(fromDate);
                }
                SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
                if (fromCal.get(Calendar.YEAR) == toCal.get(Calendar.YEAR)) {
                    // MM - MM yyyy
                    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
                    return monthFormat.format(fromDate) + " - " + monthYearFormat.format(toDate);
                }
                // MM yyyy - MM yyyy
                return monthYearFormat.format(fromDate) + " - " + monthYearFormat.format(toDate);
            }
        }
        return null;
    }

    private String formatDate(Date date) {
        return formatDate(date, true, true);
    }

    private String formatDate(Date date, boolean showMonth, boolean showYear) {
        // The year appears only when both yearEnabled and showYear hold. Otherwise showMonth picks
        // 'd.M.' over 'd.'.
        if (yearEnabled && showYear) {
            return new SimpleDateFormat("d.M.yyyy").format(date);
        } else if (showMonth) {
            return new SimpleDateFormat("d.M.").format(date);
        }
        return new SimpleDateFormat("d.").format(date);
    }

    private String formatTime(Date date, boolean showSeconds, boolean showMilliseconds) {
        if (showMilliseconds) {
            return new SimpleDateFormat("H:mm:ss,SSS").format(date);
        }
        if (showSeconds) {
            return new SimpleDateFormat("H:mm:ss").format(date);
        } else {
            return new SimpleDateFormat("H:mm").format(date);
        }
    }

    /**
     * Treats an inclusive end as exclusive: 13:59:59.999 gets one millisecond added and prints
     * '14:00', and the last millisecond of a day prints '24:00'. Seconds and milliseconds appear
     * only when they are nonzero after the shift, so an end of 14:00:00.000 prints '14:00:00,001'.
     */
    private String formatCompactTime(Date date, boolean isToDate) {
        TimeOfDay time = new TimeOfDay(date);
        if (isToDate) { // date is to date
            if (time.equals(new TimeOfDay(23, 59, 59, 999))) {
                return "24:00";
            }
            date = DateUtils.addMiliseconds(date, 1);
            time = time.plusMillis(1);
        }
        return formatTime(date, time.getSecondOfMinute() != 0, time.getMillisOfSecond() != 0);
    }

    /**
     * Uses Date.equals, so only the exact instants returned by DateUtils.yesterday, today and
     * tomorrow match, and anything else gives null. The texts come from I18n with English
     * fallbacks.
     */
    private String getTodayYesterdayTomorrowText(Date date) {
        if (date.equals(DateUtils.yesterday())) {
            return I18n.i18n("DateIntervalFormat.Yesterday", "yesterday");
        } else if (date.equals(DateUtils.today())) {
            return I18n.i18n("DateIntervalFormat.Today", "today");
        } else if (date.equals(DateUtils.tomorrow())) {
            return I18n.i18n("DateIntervalFormat.Tomorrow", "tomorrow");
        }
        return null;
    }
}
