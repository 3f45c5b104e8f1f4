/*
 * Splits a worked time span into calendar days and books its minutes into a WorkPresenceTypeSum by
 * type: New Year's Eve evening, holidays and Sundays, night (or night shift) and regular.
 * updateData checks the order of the two ends, shifts both by the organization unit's day
 * boundary, cuts the span at day ends with separateToDays and passes each piece to handleDay.
 * handleDay books the special minutes first and subtracts them, so each minute lands in one type,
 * then hands the rest to handleNightMinutes. Regular and night limits follow the night-shift
 * setting, which is read again on each call.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;

public class WorkPresenceTypeManager {
    private static final Logger LOG = Logger.getLogger(WorkPresenceTypeManager.class);
    /**
     * Hour numbers are compared with the hour of day of a piece's ends; the TimeOfDay constants
     * give the exact instants that night minutes are counted to or from.
     */
    public static final int REGULAR_START_HOUR = 6;
    public static final int REGULAR_END_HOUR = 23;
    public static final int REGULAR_START_HOUR_IN_SHIFT = 7;
    public static final int REGULAR_END_HOUR_IN_SHIFT = 22;
    /** redni čas je od 6 do 23 ure (pri nočni izmeni od 7 do 22 ure) */
    public static final TimeOfDay REGULAR_START_TIME = new TimeOfDay(5, 59, 59);
    public static final TimeOfDay REGULAR_END_TIME = new TimeOfDay(23, 0, 0);
    public static final TimeOfDay REGULAR_START_TIME_IN_SHIFT = new TimeOfDay(6, 59, 59);
    public static final TimeOfDay REGULAR_END_TIME_IN_SIFT = new TimeOfDay(22, 0, 0);

    public static final TimeOfDay NEW_YEARS_EVE_START_TIME = new TimeOfDay(18,0,0);

    static void updateData(final WorkPresenceTypeSum data, final Date start, final Date end) {
        // Equal ends are accepted; a reversed pair is logged and aborts the update before anything
        // is booked, with both timestamps in the message.
        if (!DateUtils.isBeforeOrEqual(start, end)) {
            LOG.info("Start: " + start.toString() + " End: " + end.toString());
            throw new BusinessException(I18n.i18n("WorkPresenceTypeManager.EndDateBeforeStartDate",
                    "There are unresolvable work presence events.\n"
                    + "End timestamp {1} can not be before start timestamp {0}.\n"
                    + "Please fix events manually.",
                    new Object[]{
                        I18n.i18n(start, DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD),
                        I18n.i18n(end, DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD)
                    }));
        }
        // Both ends move by the same boundary, so day splitting, holiday checks and hour limits
        // below all work on shifted times.
        final TimeOfDay boundary =
                OrganizationUnitSettings.getInstance().getDayBoundary();
        final List<DateTimeInterval> separatedDays = separateToDays(
                DateUtils.addMillis(start, boundary), DateUtils.addMillis(end, boundary));

        for (final DateTimeInterval dayInterval : separatedDays) {
            handleDay(data, dayInterval);
        }
    }

    /**
     * predpostavlja, da je ves interval znotraj istega dne
     */
    private static void handleDay(final WorkPresenceTypeSum data, final DateTimeInterval dayInterval) {
        final Date fromDate = dayInterval.getFromDate();
        final Date toDate = dayInterval.getToDate();
        // duration starts as the whole piece and shrinks as each special type is booked; what is
        // left after night minutes goes to REGULAR.
        long duration = DateUtils.getMinutesDiff(fromDate, toDate, true);
        Date nightEnd = toDate;

        // The excluded part runs from the later of the piece start and 18:00 to the earlier of the
        // piece end and DateUtils.tomorrow(); a piece ending before 18:00 gives no positive result
        // and is handled as an ordinary day.
        if (DateUtils.isNewYearsEve(fromDate)) {
            final long excludeDuration = DateUtils.getMinutesDiff(
                    DateUtils.max(fromDate,DateUtils.createDate(fromDate, NEW_YEARS_EVE_START_TIME)),
                    DateUtils.min(toDate, DateUtils.tomorrow()), true);
            if (excludeDuration > 0) {
                data.add(WorkPresenceType.NEW_YEARS_EVE, excludeDuration);
                duration -= excludeDuration;
                // Night minutes are then measured only up to 18:00, so the evening night window
                // cannot count minutes already booked as NEW_YEARS_EVE.
                nightEnd = DateUtils.min(toDate, DateUtils.createDate(fromDate, NEW_YEARS_EVE_START_TIME));
            }
        }

        // Holidays and Sundays take all remaining minutes in one type; night splitting applies
        // only to other days.
        if (DateUtils.isHoliday(fromDate) || DateUtils.isSunday(fromDate)) {
            data.add(WorkPresenceType.HOLIDAYS_AND_SUNDAYS, duration);
        } else {
            final int startHour = DateUtils.getHourOfDay(fromDate);
            final int endHour = DateUtils.getHourOfDay(nightEnd);
            duration = handleNightMinutes(data, fromDate, nightEnd, duration, startHour, endHour);
            // A piece lying wholly in night time leaves zero, and no REGULAR entry is added.
            // Example without a shift: 03:00 to 05:00 has endHour 5, below 6, so all 120 minutes
            // are night.
            if (duration > 0)
                data.add(WorkPresenceType.REGULAR, duration);
        }
    }

    /**
     * Each returned interval lies within one calendar day: the first starts at start, later ones
     * at midnight, and each ends at its day's end except the last, which ends at end. An end
     * exactly at midnight adds no empty piece, because the loop stops once currentDay is no longer
     * before end.
     */
    private static List<DateTimeInterval> separateToDays(final Date start, final Date end) {
        if (DateUtils.isSameDay(start, end)) {
            return Collections.singletonList(new DateTimeInterval(start, end));
        } else {
            final List<DateTimeInterval> days = new ArrayList<DateTimeInterval>();
            Date currentDay = start;

            while (currentDay.before(end)) {
                days.add(new DateTimeInterval(
                        currentDay,
                        DateUtils.isSameDay(currentDay, end) ? end : DateUtils.getEndOfTheDay(currentDay)));
                currentDay = DateUtils.truncToDate(DateUtils.addDays(currentDay, 1));
            }
            return days;
        }
    }

    /**
     * Morning night minutes run from start up to the regular start time, or to end if the day also
     * ends early. Evening minutes run from the regular end time, or from start if the day starts
     * late, up to end. An end exactly on the regular end hour, such as 23:00 without a night shift, books no
     * evening minutes. Example without a shift: 22:00 to 23:45 books 45 night minutes.
     */
    private static long handleNightMinutes(final WorkPresenceTypeSum data, final Date start, final Date end,
            long duration, final int startHour, final int endHour) {
        if (startHour < getRegularStartHour()) {
            final long nightMinutes = DateUtils.getMinutesDiff(start,
                    endHour < getRegularStartHour() ? end : DateUtils.createDate(start, getRegularStartTime()), true);
            duration = handleNightMinutes(data, duration, nightMinutes);
        }
        if (endHour > getRegularEndHour() || (endHour == getRegularEndHour() && DateUtils.getMinute(end) != 0)) {
            final long nightMinutes = DateUtils.getMinutesDiff(startHour >= getRegularEndHour() ? start : DateUtils.
                    createDate(end, getRegularEndTime()), end, true);
            duration = handleNightMinutes(data, duration, nightMinutes);
        }
        return duration;
    }

    /**
     * One setting switches all four limit getters together, so hours and times in
     * handleNightMinutes come from the same set.
     */
    private static int getRegularStartHour() {
        return OrganizationUnitSettings.getInstance().isNightShiftInUse() ? REGULAR_START_HOUR_IN_SHIFT : REGULAR_START_HOUR;
    }

    private static int getRegularEndHour() {
        return OrganizationUnitSettings.getInstance().isNightShiftInUse() ? REGULAR_END_HOUR_IN_SHIFT : REGULAR_END_HOUR;
    }

    private static TimeOfDay getRegularStartTime() {
        return OrganizationUnitSettings.getInstance().isNightShiftInUse() ? REGULAR_START_TIME_IN_SHIFT : REGULAR_START_TIME;
    }

    private static TimeOfDay getRegularEndTime() {
        return OrganizationUnitSettings.getInstance().isNightShiftInUse() ? REGULAR_END_TIME_IN_SIFT : REGULAR_END_TIME;
    }

    /**
     * Books the night minutes as NIGHT_SHIFT when the night shift is in use, otherwise as NIGHT,
     * and returns the duration reduced by them.
     */
    private static long handleNightMinutes(final WorkPresenceTypeSum data, long duration, final long nightMinutes) {
        data.add(OrganizationUnitSettings.getInstance().isNightShiftInUse() ? WorkPresenceType.NIGHT_SHIFT : WorkPresenceType.NIGHT, nightMinutes);
        duration -= nightMinutes;
        return duration;
    }
}
