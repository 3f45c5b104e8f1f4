/*
 * Holds an embeddable pair of timestamps, stored in the from_date and to_date columns, whose to
 * end is inclusive. Factories such as wholeDay, createMonthlyDateInterval or minute set that end
 * to the last millisecond of the span. Either end may be null, which leaves the interval open on
 * that side. Instance methods return new intervals rather than changing this one, and predicates
 * recognise day, month and year shapes. includesTime decides whether the formatter shows times,
 * and the nested Hql class turns one or more intervals into HQL conditions with matching named
 * timestamp parameters.
 */
package si.quasara.common.data;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Query;
import org.jetbrains.annotations.Nullable;
import org.joda.time.TimeOfDay;

import si.quasara.common.util.DateUtils;

@Embeddable
public class DateTimeInterval extends AbstractDateInterval {

    @Temporal( TemporalType.TIMESTAMP )
    @Column(name = "from_date")
    private Date fromDate;

    @Temporal( TemporalType.TIMESTAMP )
    @Column(name = "to_date")
    private Date toDate;

    /**
     * No-argument constructor as JPA needs for embeddables; both ends stay null.
     */
    public DateTimeInterval() {
    }

    /**
     * Widens a date interval to whole days by moving the end to the end of its to day. A null
     * interval gives both ends null.
     */
    public DateTimeInterval(DateInterval dateInterval) {
        this(dateInterval == null ? null : dateInterval.getFromDate(),
                dateInterval == null ? null : DateUtils.getEndOfTheDay(dateInterval.getToDate()));
    }

    /**
     * Passes both dates to the superclass and also keeps them in the mapped fields that the
     * getters here return.
     */
    public DateTimeInterval(Date fromDate, Date toDate) {
        super(fromDate, toDate);
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public static DateTimeInterval wholeCurrentMonth() {
        return createMonthlyDateInterval(DateUtils.today());
    }

    /**
     * The month that contains the same day one month back.
     */
    public static DateTimeInterval wholeLastMonth() {
        return createMonthlyDateInterval(DateUtils.addMonths(DateUtils.today(), -1));
    }

    public static DateTimeInterval wholeCurrentWeek() {
        return createWeeklyDateInterval(DateUtils.today());
    }

    public static DateTimeInterval wholeLastWeek() {
        // The week, as cut by DateUtils.truncToWeek, that contains the day seven days before
        // today.
        return createWeeklyDateInterval(DateUtils.addDays(DateUtils.today(), -7));
    }

    public static DateTimeInterval wholeCurrentYear() {
        return createYearInterval(DateUtils.getCurrentYear());
    }

    public static DateTimeInterval wholeDayToday() {
        return wholeDay(DateUtils.today());
    }

    public static DateTimeInterval wholeDayYesterday() {
        return wholeDay(DateUtils.yesterday());
    }

    @Override
    public Date getFromDate() {
        return fromDate;
    }

    @Override
    public Date getToDate() {
        return toDate;
    }

    // returns null when both dates are null
    public static DateTimeInterval createInstance(Date fromDate, Date toDate) {
        return fromDate == null && toDate == null ? null : new DateTimeInterval(fromDate, toDate);
    }

    /**
     * Keeps the duration, so 10:00-12:00 moved to 14:00 gives 14:00-16:00. Needs newFromDate and
     * both ends to be non-null.
     */
    public DateTimeInterval moveTo(Date newFromDate) {
        return new DateTimeInterval( newFromDate,
                new Date( newFromDate.getTime() + getToDate().getTime() - getFromDate().getTime() ));
    }

    /**
     * Moves both ends by the same number of hours; a negative value moves back.
     */
    public DateTimeInterval shift(int hours) {
        return new DateTimeInterval( DateUtils.addHours( fromDate, hours ), DateUtils.addHours( toDate, hours ));
    }

    /**
     * True only for midnight to the end of that same day; an open end gives false.
     */
    public boolean isDayInterval() {
        return getFromDate() != null && getToDate() != null &&
                getFromDate().equals(DateUtils.truncToDate(getFromDate())) && getToDate().equals(DateUtils.getEndOfTheDay(getFromDate()));
    }

    /**
     * Adds one month to the start, takes away one millisecond, and checks that this lands exactly
     * on the end. So 15.1 00:00 to 14.2 23:59:59.999 also counts, and the start need not be the
     * first of a month. Uses a default time zone Calendar.
     */
    public boolean isMonthInterval() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFromDate());
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime().equals(getToDate());
    }

    /**
     * Same test with one year, so 1.1 00:00 to 31.12 23:59:59.999 of that year matches.
     */
    public boolean isYearInterval() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFromDate());
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime().equals(getToDate());
    }

    public static DateTimeInterval createWeeklyDateInterval(Date date) {
        Date firstDay = DateUtils.truncToWeek(date);
        // Start of the week plus seven days, minus one millisecond, gives the last instant of the
        // week.
        Date toDate = DateUtils.addMiliseconds(DateUtils.addDays(firstDay, 7), -1);

        return new DateTimeInterval(firstDay, toDate);
    }

    public static DateTimeInterval createMonthlyDateInterval(Date date) {
        Date firstDay = DateUtils.truncToMonth(date);
        // From the first of the month to the end of its last day. For a 30-day month that is the
        // first plus 29 days, at the end of that day.
        Date toDate = DateUtils.addDays(firstDay, DateUtils.getNumberOfDaysInMonth(date) - 1);
        return new DateTimeInterval(firstDay, DateUtils.getEndOfTheDay(toDate));
    }

    public static DateTimeInterval createDayDateInterval(Date date) {
        Date truncatedDate = DateUtils.truncToDate(date);
        // Midnight to the next midnight minus one millisecond.
        Date to = DateUtils.addDays(truncatedDate, 1);
        to = DateUtils.addMiliseconds(to, -1);
        return new DateTimeInterval(truncatedDate, to);
    }

    public static DateTimeInterval todayFromToHoursDateInterval(int fromHour, int toHour) {
        Date from = DateUtils.setHoursOfDay(DateUtils.today(), fromHour);
        // toHour is exclusive: (8, 16) gives 8:00 to 15:59:59.999. A toHour of 24 uses tomorrow's
        // midnight, so the end is today at 23:59:59.999.
        Date to = toHour == 24 ? DateUtils.setHoursOfDay(DateUtils.tomorrow(), 0) :
                DateUtils.setHoursOfDay(DateUtils.today(), toHour);
        to = DateUtils.addMiliseconds(to, -1);
        return new DateTimeInterval(from, to);
    }

    /**
     * Like todayFromToHoursDateInterval, to the minute: toTime is exclusive, e.g. (8:30, 16:00)
     * gives 8:30 to 15:59:59.999.
     */
    public static DateTimeInterval todayFromToHoursMinutesDateInterval(TimeOfDay fromTime, TimeOfDay toTime) {
        Date to = DateUtils.addMiliseconds(DateUtils.applyTime(DateUtils.today(), toTime), -1);
        return new DateTimeInterval(DateUtils.applyTime(DateUtils.today(), fromTime), to);
    }

    public static DateTimeInterval createMonthlyDateInterval(int month, int year) {
        Date firstDay = DateUtils.createDate(year, month, 1);
        Date toDate = DateUtils.addDays(firstDay, DateUtils.getNumberOfDaysInMonth(firstDay) - 1);
        return new DateTimeInterval(firstDay, DateUtils.getEndOfTheDay(toDate));
    }

    public static DateTimeInterval createThisMonthDateInterval() {
        final Date today = DateUtils.today();
        return createMonthlyDateInterval(DateUtils.getMonth(today), DateUtils.getYear(today));
    }

    public static DateTimeInterval createLastMonthlDateInterval() {
        final Date today = DateUtils.today();
        // Month 0 wraps to month 11 of the previous year.
        return DateUtils.getMonth(today) == 0 ?
                createMonthlyDateInterval(11, DateUtils.getYear(today) - 1) :
                createMonthlyDateInterval(DateUtils.getMonth(today) - 1, DateUtils.getYear(today));
    }

    /**
     * A null interval and one with both ends null count as the same; otherwise the intervals'
     * equals decides.
     */
    public static boolean dateIntervalsDiffer(DateTimeInterval dateinterval1, DateTimeInterval dateinterval2) {
        if (dateinterval1 == null) {
            return dateinterval2 != null && (dateinterval2.getFromDate() != null || dateinterval2.getToDate() != null);
        }
        if (dateinterval2 == null) {
            return dateinterval1.getFromDate() != null || dateinterval1.getToDate() != null;
        }
        return !dateinterval1.equals(dateinterval2);
    }

    public long getMinutesDiff() {
        return DateUtils.getMinutesDiff(fromDate, toDate);
    }

    public boolean hasOnlyDates() {
        return !includesTime();
    }

    @Override
    public boolean includesTime() {
        // A from date with a time part, or a to date short of the end of its day, counts as having
        // time. So 5.1 00:00 to 5.1 11:00 gives true and makes the formatter print times, while a
        // whole-day range does not.
        return DateUtils.containsTime(getFromDate()) ||
                // toDate is set and isn't the last moment of its day
                getToDate() != null && !DateUtils.getEndOfTheDay(getToDate()).equals(getToDate());
    }

    /**
     * Prints sample intervals through toLocalizedString: a single day, ranges within and across
     * months and years, time ranges, and each kind of open end.
     */
    public static void main(String args[]) {
        testOutput(new DateTimeInterval(
                DateUtils.createDate(2009, 1, 5),
                DateUtils.getEndOfTheDay(DateUtils.createDate(2009, 1, 5))));

        testOutput(new DateTimeInterval(
                DateUtils.createDate(2009, 1, 5),
                DateUtils.getEndOfTheDay(DateUtils.createDate(2009, 1, 6))));

        testOutput(new DateTimeInterval(
                DateUtils.createDate(2009, 1, 5),
                DateUtils.getEndOfTheDay(DateUtils.createDate(2009, 2, 6))));

        testOutput(new DateTimeInterval(
                DateUtils.createDate(2009, 1, 5),
                DateUtils.getEndOfTheDay(DateUtils.createDate(2010, 2, 6))));

        testOutput(new DateTimeInterval(
                DateUtils.createDate(2009, 1, 5),
                DateUtils.createDate(2009, 1, 5, 11, 0)));

        testOutput(new DateTimeInterval(
                DateUtils.createDate(2009, 1, 5, 5, 0),
                DateUtils.createDate(2009, 1, 5, 11, 0)));

        testOutput(new DateTimeInterval(
                DateUtils.createDate(2009, 1, 5, 10, 0),
                DateUtils.createDate(2009, 2, 6, 11, 0)));

        testOutput(new DateTimeInterval(DateUtils.createDate(2009, 1, 5, 10, 0), null));

        testOutput(new DateTimeInterval(null, DateUtils.createDate(2009, 1, 5, 10, 0)));
    }

    private static void testOutput(AbstractDateInterval dateInterval) {
        System.out.println(dateInterval.toLocalizedString());
    }

    public DateInterval toDateInterval() {
        return new DateInterval(this);
    }

    public Date toDate() {
        DateInterval dateInterval = toDateInterval();
        return dateInterval.toDate();
    }

    public static DateTimeInterval wholeDay(Date date) {
        return new DateTimeInterval(DateUtils.truncToDate(date), DateUtils.getEndOfTheDay(date));
    }

    /**
     * A zero-length interval with both ends at the same instant; the formatter prints it down to
     * milliseconds.
     */
    public static DateTimeInterval moment(Date date) {
        return new DateTimeInterval(date, date);
    }

    /**
     * Spans the same second from .000 to .999; the formatter prints this shape as H:mm:ss.
     */
    public static DateTimeInterval second(Date date) {
        Calendar cal = DateUtils.getCalendar(date);

        cal.set(Calendar.MILLISECOND, 0);
        Date fromDate = cal.getTime();
        cal.set(Calendar.MILLISECOND, 999);
        Date toDate = cal.getTime();
        return new DateTimeInterval(fromDate, toDate);
    }

    /**
     * Spans the same minute from :00.000 to :59.999; the formatter prints this shape as H:mm.
     */
    public static DateTimeInterval minute(Date date) {
        Calendar cal = DateUtils.getCalendar(date);

        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        Date fromDate = cal.getTime();
        cal.set(Calendar.MILLISECOND, 999);
        cal.set(Calendar.SECOND, 59);
        Date toDate = cal.getTime();
        return new DateTimeInterval(fromDate, toDate);
    }

    /**
     * One year starting on the day and month of date in the current year: 15 Mar 2020 gives
     * 15 Mar this year to the end of 14 Mar next year. No date gives the whole current year.
     */
    public static DateTimeInterval createCurrentYearInterval(Date date) {
        if (date == null) {
            return wholeCurrentYear();
        }
        Date fromDate = DateUtils.truncToDate(DateUtils.addYears(date, DateUtils.getCurrentYear() - DateUtils.getYear(date)));
        return new DateTimeInterval(fromDate, DateUtils.addMiliseconds(DateUtils.addYears(fromDate, 1), -1));
    }

    public static DateTimeInterval createYearInterval(int year) {
        // Month indices 0 and 11 are the first and last months, matching the wrap in
        // createLastMonthlDateInterval. The end is the last instant of that final month.
        return new DateTimeInterval(DateUtils.createDate(year, 0, 1),
                DateUtils.getEndOfMonth(DateUtils.createDate(year, 11, 1)));
    }

    // null-safe
    public DateTimeInterval union( @Nullable DateTimeInterval dateTimeInterval ) {
        if (dateTimeInterval == null) {
            return this;
        }
        // Spans both intervals and any gap between them, so 1-5 and 10-12 give 1-12.
        return new DateTimeInterval(DateUtils.min(getFromDate(), dateTimeInterval.getFromDate()),
                DateUtils.max(getToDate(), dateTimeInterval.getToDate()));
    }

    public DateTimeInterval roundToDate() {
        // Widens to whole days: the start moves back to midnight and the end moves to the end of
        // its day.
        return new DateTimeInterval(DateUtils.truncToDate(getFromDate()), DateUtils.getEndOfTheDay(getToDate()));
    }

    public DateTimeInterval truncToSeconds() {
        // Drops milliseconds on both ends, so an end of 23:59:59.999 becomes 23:59:59.000.
        return new DateTimeInterval(DateUtils.truncToSecond(getFromDate()), DateUtils.truncToSecond(getToDate()));
    }

    /**
     * Builds HQL conditions and their parameter maps. Parameter names are the name plus the list
     * index plus "From"/"To" (for a single interval given its own name, the name plus "From"/"To"),
     * so both sides must use the same name and order.
     */
    public static class Hql {

        /**
         * Stem for indexed parameter names; index 0 gives dateInterval0From and dateInterval0To.
         */
        private static final String DEFAULT_PARAMETER_NAME = "dateInterval";

        public static String createDateIntervalCondition(String logicalOperator, DateTimeInterval dateInterval,
                String dateFieldName) {
            // Uses index 0 so it pairs with setQueryParameters(query, interval). That overload
            // goes through the list form, so its parameters are named dateInterval0From and
            // dateInterval0To.
            return createDateIntervalCondition(logicalOperator, dateInterval, dateFieldName, DEFAULT_PARAMETER_NAME + "0");
        }

        public static String createDateIntervalCondition(String logicalOperator, DateTimeInterval dateInterval,
                String dateFieldName, String parameterName) {
            // Returns an empty string for a null interval or one with no ends. Both ends give
            // BETWEEN and a single end gives >= or <=, all inclusive. For example, ('AND', both
            // ends set, 'e.date', 'p') gives ' AND (e.date BETWEEN :pFrom AND :pTo)'; the leading
            // space lets the result be appended directly.
            if (dateInterval == null) {
                return "";
            }
            Date fromDate = dateInterval.getFromDate();
            Date toDate = dateInterval.getToDate();
            if (fromDate == null && toDate == null) {
                return "";
            }
            String fromParam = ":" + parameterName + "From";
            String toParam = ":" + parameterName + "To";
            String condition;
            if (fromDate != null && toDate != null) {
                condition = dateFieldName + " BETWEEN " + fromParam + " AND " + toParam;
            } else if (fromDate != null) {
                condition = dateFieldName + " >= " + fromParam;
            } else {
                condition = dateFieldName + " <= " + toParam;
            }
            return " " + logicalOperator + " (" + condition + ")";
        }

        public static void setQueryParameters(Query query, DateTimeInterval dateInterval) {
            setQueryParameters(query, Collections.singletonList(dateInterval), DEFAULT_PARAMETER_NAME);
        }

        public static void setQueryParameters(Query query, List<DateTimeInterval> dateIntervals) {
            setQueryParameters(query, dateIntervals, DEFAULT_PARAMETER_NAME);
        }

        public static void setQueryParameters(Query query, DateTimeInterval dateInterval, String parameterName) {
            // No index here: names are parameterName plus From or To, matching the four-argument
            // condition given the same name. Null ends are skipped, just as the condition leaves
            // them out.
            if (dateInterval != null && dateInterval.getFromDate() != null) {
                query.setTimestamp(parameterName + "From", dateInterval.getFromDate());
            }
            if (dateInterval != null && dateInterval.getToDate() != null) {
                query.setTimestamp(parameterName + "To", dateInterval.getToDate());
            }
        }

        public static void setQueryParameters(Query query, List<DateTimeInterval> dateIntervals, String parameterName) {
            Map<String, Date> map = createQueryParameters(dateIntervals, parameterName);
            for (Map.Entry<String, Date> entry : map.entrySet()) {
                query.setTimestamp(entry.getKey(), entry.getValue());
            }
        }

        public static Map<String, Date> createQueryParameters(DateTimeInterval dateInterval) {
            return createQueryParameters(Collections.singletonList(dateInterval));
        }

        public static Map<String, Date> createQueryParameters(List<DateTimeInterval> dateIntervals) {
            return createQueryParameters(dateIntervals, DEFAULT_PARAMETER_NAME);
        }

        public static Map<String, Date> createQueryParameters(List<DateTimeInterval> dateIntervals, String parameterName) {
            Map<String, Date> map = new HashMap<String, Date>();
            if (dateIntervals == null || dateIntervals.isEmpty()) {
                return map;
            }
            // Skips null intervals and null ends but still counts them, so each key's index
            // matches the list position that the condition builder uses.
            for (int i = 0; i < dateIntervals.size(); i++) {
                DateTimeInterval interval = dateIntervals.get(i);
                if (interval != null) {
                    if (interval.getFromDate() != null) {
                        map.put(parameterName + i + "From", interval.getFromDate());
                    }
                    if (interval.getToDate() != null) {
                        map.put(parameterName + i + "To", interval.getToDate());
                    }
                }
            }
            return map;
        }

        public static String createDateIntervalsCondition(List<DateTimeInterval> dateIntervals, String referenceName) {
            return createDateIntervalsCondition("", dateIntervals, referenceName);
        }

        public static String createDateIntervalsCondition(String prefix, List<DateTimeInterval> dateIntervals, String referenceName) {
            StringBuilder dateIntervalCondition = new StringBuilder();
            // Builds nothing unless the first interval exists and has an end. Each interval
            // becomes one condition, joined by OR inside brackets, and is always named with the
            // default stem plus its list index, so parameters must come from the default-name
            // overloads. Two intervals give e.g. prefix + ' (  (f BETWEEN :dateInterval0From AND
            // :dateInterval0To) OR (f >= :dateInterval1From)) '. Later intervals with no ends add
            // nothing.
            if (dateIntervals != null && !dateIntervals.isEmpty() &&
                    dateIntervals.get(0) != null &&
                    (dateIntervals.get(0).getFromDate() != null || dateIntervals.get(0).getToDate() != null)) {
                dateIntervalCondition.append(prefix).append(" (");
                for (int i = 0; i < dateIntervals.size(); i++) {
                    DateTimeInterval interval = dateIntervals.get(i);
                    if (i == 0) {
                        dateIntervalCondition.append(createDateIntervalCondition("",
                                interval, referenceName, DEFAULT_PARAMETER_NAME + i));
                    } else {
                        dateIntervalCondition.append(createDateIntervalCondition("OR",
                                interval, referenceName, DEFAULT_PARAMETER_NAME + i));
                    }
                }
                dateIntervalCondition.append(") ");
            }
            return dateIntervalCondition.toString();
        }
    }
}
