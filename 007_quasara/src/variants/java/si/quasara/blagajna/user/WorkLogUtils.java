/*
 * Keeps a per-user work-log state machine and turns stored work-log entries into per-day report
 * lines. Two static tables drive everything: one maps each event type to the state it requires and
 * the state it leads to, the other maps each interval type to a state. calculateWorkLog seeds the
 * state from the event before the period, walks the entries, checks each event against the current
 * state, and credits the time spent in that state to the report line of its day. Spans that cross
 * midnight are split across days and can also be added to a shared cross-user daily total. Other
 * helpers pair clock-in/clock-out events, list the events allowed right now, and check the
 * clock-in requirement.
 */
package si.quasara.blagajna.user;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.data.WorkLogInterval;
import si.quasara.blagajna.user.data.WorkLogIntervalType;
import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.blagajna.user.gui.worklog.WorkLogEntriesForm;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLine;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineKey;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineSum;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class WorkLogUtils {

      // mapping of state charts for each worklog event
    static Map<WorkLogEventType,Pair<WorkLogStateType,WorkLogStateType>> stateChart;
    /**
     * Interval types with no entry here are reported as UNDEFINED by
     * getWorkLogState(WorkLogInterval).
     */
    static Map<WorkLogIntervalType, WorkLogStateType> intervalStateChart;

    static {
        // The pairs form a small state machine. For example, from OUT a CLOCK_IN is valid and
        // gives AT_WORK, then LUNCH_BEGIN gives AT_LUNCH, and a CLOCK_OUT at that point is invalid
        // because it requires AT_WORK.
        stateChart = new HashMap<WorkLogEventType, Pair<WorkLogStateType, WorkLogStateType>>();
        // WorkLogEventType.X -> Pair(from, to)
        // first is previous state, second is new state
            stateChart.put(WorkLogEventType.BUSINESS_IN, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.BUSINESS_OUT, WorkLogStateType.AT_WORK));
            stateChart.put(WorkLogEventType.BUSINESS_OUT, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.AT_WORK, WorkLogStateType.BUSINESS_OUT));
            stateChart.put(WorkLogEventType.LUNCH_END, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.AT_LUNCH, WorkLogStateType.AT_WORK));
            stateChart.put(WorkLogEventType.LUNCH_BEGIN, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.AT_WORK, WorkLogStateType.AT_LUNCH));
            stateChart.put(WorkLogEventType.CLOCK_IN, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.OUT, WorkLogStateType.AT_WORK));
            stateChart.put(WorkLogEventType.CLOCK_OUT, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.AT_WORK, WorkLogStateType.OUT));
            stateChart.put(WorkLogEventType.BACK_FROM_PRIVATE_OUT, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.OUT, WorkLogStateType.AT_WORK));
            // PRIVATE_OUT, BUSINESS_TRIP_OUT, OUT_BECAUSE_OF_SICKNESS and CLOCK_OUT all lead from
            // AT_WORK to the same OUT state, so after any of them the next event must be one that
            // starts from OUT.
            stateChart.put(WorkLogEventType.PRIVATE_OUT, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.AT_WORK, WorkLogStateType.OUT));
            stateChart.put(WorkLogEventType.BUSINESS_TRIP_OUT, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.AT_WORK, WorkLogStateType.OUT));
            stateChart.put(WorkLogEventType.OUT_BECAUSE_OF_SICKNESS, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.AT_WORK, WorkLogStateType.OUT));
            stateChart.put(WorkLogEventType.PRIVATE_CLOCK_IN, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.OUT, WorkLogStateType.PRIVATE_AT_WORK));
            stateChart.put(WorkLogEventType.PRIVATE_CLOCK_OUT, new Pair<WorkLogStateType, WorkLogStateType>(WorkLogStateType.PRIVATE_AT_WORK, WorkLogStateType.OUT));

        intervalStateChart = new HashMap<WorkLogIntervalType, WorkLogStateType>();

            intervalStateChart.put(WorkLogIntervalType.LEAVE, WorkLogStateType.LEAVE);
            intervalStateChart.put(WorkLogIntervalType.LEAVE_BY_HOURS, WorkLogStateType.LEAVE_BY_HOURS);
            intervalStateChart.put(WorkLogIntervalType.LEAVE_EXTRA, WorkLogStateType.LEAVE_EXTRA);
            intervalStateChart.put(WorkLogIntervalType.LEAVE_WITHOUT_PAY, WorkLogStateType.LEAVE_WITHOUT_PAY);
            intervalStateChart.put(WorkLogIntervalType.BABY_CARE, WorkLogStateType.BABY_CARE);
            intervalStateChart.put(WorkLogIntervalType.BUSINESS_TRIP, WorkLogStateType.BUSINESS_TRIP);
            intervalStateChart.put(WorkLogIntervalType.SICKDAY, WorkLogStateType.SICKDAY);
            intervalStateChart.put(WorkLogIntervalType.PAYED_NONATTENDANCE, WorkLogStateType.PAYED_NONATTENDANCE);
            intervalStateChart.put(WorkLogIntervalType.HOLIDAY, WorkLogStateType.HOLIDAY);
    }

    /**
     * Returns the state the event leads to; an event type with no entry in stateChart makes get
     * return null and getSecond() throw a NullPointerException.
     */
    public static WorkLogStateType getWorkLogState(WorkLogEvent event) {
        return stateChart.get(event.getType()).getSecond();
    }

    /**
     * The containsKey check turns an unmapped interval type into UNDEFINED instead of a null
     * state.
     */
    public static WorkLogStateType getWorkLogState(WorkLogInterval interval) {
        if (!intervalStateChart.containsKey(interval.getType())) {
            return WorkLogStateType.UNDEFINED;
        }
        return intervalStateChart.get(interval.getType());
    }

    /**
     * The current state is taken as the state the previous event leads to, so validity depends
     * only on the two event types, not on their dates.
     */
    public static boolean isEventValid(WorkLogEvent previousEvent, WorkLogEvent event) {
        return isEventValid(stateChart.get(previousEvent.getType()).getSecond(), event);
    }

    public static boolean isEventValid(WorkLogStateType state, WorkLogEvent event) {
        return isEventValid(state, event.getType());
    }

    /**
     * An event type is allowed exactly when the state it requires equals the given state;
     * getValidEvents uses this form to test enum values without an event instance.
     */
    private static boolean isEventValid(WorkLogStateType state, WorkLogEventType eventType) {
        return stateChart.get(eventType).getFirst().equals(state);
    }

    /**
     * Same rule as for WorkLogEvent, applied to the form's entry summaries through getEventType().
     */
    public static boolean isEventValid(WorkLogEntriesForm.WorkLogEntrySummary previousEvent, WorkLogEntriesForm.WorkLogEntrySummary event) {
        return isEventValid(stateChart.get(previousEvent.getEventType()).getSecond(), event);
    }
    public static boolean isEventValid(WorkLogStateType state, WorkLogEntriesForm.WorkLogEntrySummary event) {
        return stateChart.get(event.getEventType()).getFirst().equals(state);
    }

    /**
     * Always throws; the message carries the localized event type, the user's name and the event
     * time formatted as a zero-padded short date-time.
     */
    public static void throwBusinessException(WorkLogEvent event) {
        throw new BusinessException(I18n.i18n("WorkLogInconsistency", "Event {0} for {1} at {2} is invalid!",
                                              new Object[]{event.getType().toLocalizedString(),
                                              event.getUser().getUsername(),
                                              I18n.i18n(event.getDate(), DateFormatKey.SHORT_DATETIME_ZEROPAD)}));
    }
    /**
     * Convenience form with an empty organization-unit filter, no printed events, no cross-user
     * totals and no grouping by role.
     */
    public static void calculateWorkLog(User user, Date fromDateTime, Date toDateTime,
                                        Map<WorkLogReportLineKey, WorkLogReportLine> dataMap, Session session) {

        calculateWorkLog(user, fromDateTime, toDateTime, Collections.emptySet(), dataMap, false, null, session, false);
    }


    /**
     * Results are added into the caller's dataMap keyed by user, role and day, so calling it for
     * several users fills one shared map. A null dailySumsAllUsers turns off the cross-user
     * totals.
     */
    public static void calculateWorkLog(User user, Date fromDateTime, Date toDateTime,
                                        Set<Party> organizationUnits,
                                        Map<WorkLogReportLineKey, WorkLogReportLine> dataMap, boolean printEvents,
                                        SortedMap<Date, WorkLogReportLineSum> dailySumsAllUsers,
                                        Session session, boolean groupByRole) {

        // Only the query uses this fallback; the raw fromDateTime, possibly null, is still passed
        // to the prior-event lookup and, with no entries, to truncToDate.
        Date myFromDate = fromDateTime == null ? DateUtils.createDate(1970, 0, 1) : fromDateTime;

        // if toDate is not set or is in the future, use now
        if (toDateTime == null || toDateTime.after(new Date())) {
            // Reassigning toDateTime here makes every later clipping step stop at the current time
            // instead of at a future end.
            toDateTime = new Date();
        }
        // load all worklog entries in this interval

        List<WorkLogEntry> entries = WorkLogEntryDAO.getInstance(session).findByUserInPeriod(user, myFromDate, toDateTime,
                                                                         organizationUnits);

        // This variable is also updated after each processed event, so after the loop it holds the
        // last event seen, and the tail step counts from it.
        WorkLogEvent previousFromFromDateEvent = WorkLogEntryDAO.getInstance(session).findFirstEventByUserBeforeDate(user, fromDateTime, organizationUnits);
        // initialize state from the last event before this interval
        WorkLogStateType state = previousFromFromDateEvent == null ? WorkLogStateType.OUT : getWorkLogState(previousFromFromDateEvent);

        // Only the first role returned by the iterator goes into the key; with groupByRole false
        // or no roles the key carries a null role.
        Role usersRole = groupByRole && user.getRoles() != null && user.getRoles().iterator().hasNext() ? user.getRoles().iterator().next() : null;

        if (entries.isEmpty()) {

            if (state.equals(WorkLogStateType.OUT)) {
                // user was out for the last period and will be out for this one also
                return;
            } else {
                // user was 'in' even before this interval and remained in
                Date fromDate = DateUtils.truncToDate(fromDateTime);
                Date toDate = DateUtils.truncToDate(toDateTime);
                // Covers every calendar day from the start day to the end day inclusive. Example:
                // AT_WORK from Monday 10:00 to Wednesday 15:00 gives Monday 10:00 to Tuesday
                // 00:00, Tuesday 00:00 to Wednesday 00:00, and Wednesday 00:00 to 15:00.
                while (toDate.after(fromDate) || toDate.equals(fromDate)) {
                    // Only on the first day is the truncated day at or before fromDateTime, so
                    // only that day starts mid-day.
                    Date beginning = (fromDate.before(fromDateTime) || fromDate.equals(fromDateTime)) ? fromDateTime :
                            fromDate;
                    Date end = fromDate.equals(DateUtils.truncToDate(toDateTime)) ? toDateTime : DateUtils.getNextDay
                            (fromDate);

                    // put replaces any line already stored for this user, role and day.
                    dataMap.put(new WorkLogReportLineKey(user, usersRole, fromDate), new WorkLogReportLine(state,
                                                                                                           beginning, end));
                    fillDailySumForAllUsers(dailySumsAllUsers, state, fromDate, beginning, end);

                    fromDate = DateUtils.getNextDay(fromDate);
                }
            }

        } else {
            // Entries are handled in list order, so the state checks and spans only make sense if
            // the DAO returns them by ascending date.
            for (WorkLogEntry entry : entries) {
                Date eventDate = DateUtils.truncToDate(entry.getDate());


                // Recomputed on each pass from the last processed event, clipped to the period
                // start; intervals do not move it.
                Date previousEventDateTime = previousFromFromDateEvent == null || previousFromFromDateEvent.getDate().before(myFromDate) ?
                                                     myFromDate : previousFromFromDateEvent.getDate();

                Date previousEventDate = DateUtils.truncToDate(previousEventDateTime);

                WorkLogReportLineKey key = new WorkLogReportLineKey(user, usersRole, eventDate);
                WorkLogReportLine line;

                // Get-or-create, so several entries on the same day accumulate into one line.
                if (dataMap.containsKey(key)) {
                    line = dataMap.get(key);
                } else {
                    line = new WorkLogReportLine();
                    dataMap.put(key, line);
                }

                // if events shall be printed and the entry is not a worklog interval, add it to the line
                if (printEvents && !(entry instanceof WorkLogInterval)) {
                    // Intervals are never listed as entries; they only add to the sums below.
                    line.addEntry(entry);
                }


                if (entry instanceof WorkLogEvent) {
                    WorkLogEvent event = (WorkLogEvent) entry;

                    // An inconsistent sequence aborts the whole calculation, and lines already
                    // written into dataMap for earlier entries stay there.
                    if (!isEventValid(state, event)) {
                        // invalid inconsistent sequence of states
                        throwBusinessException(event);
                    }


                    // Example: CLOCK_IN Monday 22:00, CLOCK_OUT Tuesday 06:00. Monday is credited
                    // from 22:00 to the end of Monday, and the remaining 00:00–06:00 goes to
                    // Tuesday's line further down.
                    if (previousEventDate.before(eventDate) &&
                                !state.equals(WorkLogStateType.OUT)) {
                        // spill to next days, too - divide among days and append to new days as well
                                while (previousEventDate.before(eventDate)) {
                                    WorkLogReportLineKey key2 = new WorkLogReportLineKey(user, usersRole, previousEventDate);
                                    Date beginning;
                                    Date end;
                                    if (dataMap.containsKey(key2)) {
                                        WorkLogReportLine line2 = dataMap.get(key2);
                                        // A day that already has a line gets the time from
                                        // previousEventDateTime or the day's start, whichever is
                                        // later, to the end of that day added to its existing sums.
                                        beginning =
                                                DateUtils.max(previousEventDateTime, previousEventDate);
                                        end = DateUtils.getEndOfTheDay(previousEventDate);
                                        line2.getDailySums().addToState(state,
                                                                        beginning,
                                                                        end);
                                    } else {
                                        // A day with no line had no entries, so the state held for
                                        // the rest of the day and a new line covers it from
                                        // midnight or from previousEventDateTime, whichever is later.
                                        beginning = DateUtils.max(previousEventDateTime, previousEventDate);
                                        end = DateUtils.getEndOfTheDay(previousEventDate);


                                        dataMap.put(key2, new WorkLogReportLine(state,
                                                                                beginning,
                                                                                end));

                                    }
                                    // The cross-user totals get the same span, keyed by the day
                                    // being filled.
                                    fillDailySumForAllUsers(dailySumsAllUsers, state, previousEventDate, beginning, end);
                                    // move on to the next day
                                    previousEventDate = DateUtils.getNextDay(previousEventDate);

                                }

                                // After the loop previousEventDate has reached the event's day at
                                // midnight, so the remaining span of this day starts at midnight.
                                previousEventDateTime = previousEventDate;
                    }


                    // add sums BEFORE new state is in effect

                    Date beginning = previousEventDateTime;

                    // The span ending at this event belongs to the state before it. Time in OUT is
                    // never credited, so for example the gap before a CLOCK_IN adds nothing.
                    Date end = event.getDate();
                    if (!state.equals(WorkLogStateType.OUT)) {
                    line.getDailySums().addToState(state, beginning,end);
                        fillDailySumForAllUsers(dailySumsAllUsers, state, eventDate, beginning, end);

                    }

                    // set new state
                    previousFromFromDateEvent = event;
                    // The new state comes from stateChart, so this event's validity was already
                    // checked against the old state.
                    state = getWorkLogState(event);
                                    
                } else if (entry instanceof WorkLogInterval) {
                    WorkLogInterval interval = (WorkLogInterval) entry;
                    // An interval adds its stored duration to the sum of its mapped state. It does
                    // not change the state machine; its date only picks the day line.
                    line.getDailySums().addToSum(getWorkLogState(interval), new Long(interval.getDuration()));
                }

            }

            // If the last event seen left the user in a state other than OUT, the time from that
            // event up to toDateTime has not been counted yet. When there is no event at all the
            // state is still OUT, so nothing is owed.
            if (previousFromFromDateEvent != null) {
                // Taking the later of the two dates means an event before the period is counted
                // only from the period start.
                Date previousEventDateTime = DateUtils.max(previousFromFromDateEvent.getDate(), myFromDate);
                if (previousEventDateTime.before(toDateTime) &&
                            !state.equals(WorkLogStateType.OUT)) {

                    // spill to next days, too
                            while (previousEventDateTime.before(toDateTime)) {
                                Date eventDate = DateUtils.truncToDate(previousEventDateTime);
                                WorkLogReportLineKey key2 = new WorkLogReportLineKey(user, usersRole, eventDate);
                                // The last day stops at toDateTime; earlier days stop at the end
                                // of their day.
                                Date stopDateTime = DateUtils.truncToDate(toDateTime).equals(eventDate) ? toDateTime : DateUtils.getEndOfTheDay(previousEventDateTime);
                                if (dataMap.containsKey(key2)) {
                                    WorkLogReportLine line = dataMap.get(key2);
                                    line.getDailySums().addToState(state,
                                                                   previousEventDateTime,
                                                                   stopDateTime);
                                } else {


                                    dataMap.put(key2, new WorkLogReportLine(state,
                                                                            previousEventDateTime,
                                                                            stopDateTime));

                                }
                                fillDailySumForAllUsers(dailySumsAllUsers, state, eventDate, previousEventDateTime, stopDateTime);

                                // move on to the start of the next day
                                previousEventDateTime = DateUtils.truncToDate(DateUtils.getNextDay(previousEventDateTime));

                            }

                }


            }
        }
    }

    /**
     * Pairs each CLOCK_IN with the next CLOCK_OUT. A second CLOCK_IN while a pair is open is
     * ignored, a CLOCK_OUT with no open pair is ignored, and an unclosed CLOCK_IN at the end is
     * dropped. Example: IN 08:00, IN 09:00, OUT 16:00, OUT 17:00 gives one pair, 08:00–16:00. No
     * event before the period is looked up, so a shift begun before fromDateTime gives no pair.
     */
    public static List<Pair<Date, Date>> getClockInOutWorkLogs(User user, Date fromDateTime, Date toDateTime,
                                                               Set<Party> organizationUnits,
                                                               Session session) {
        List<WorkLogEntry> entries = WorkLogEntryDAO.getInstance(session).findByUserInPeriod(user, (fromDateTime == null ? DateUtils.MIN_DATE : fromDateTime),
                                                                         toDateTime == null || toDateTime.after(new Date()) ? new Date() : toDateTime,
                                                                         organizationUnits);

        List<Pair<Date, Date>> clockInOutWorkLogs = new LinkedList<Pair<Date, Date>>();
        Pair<Date, Date> currentPair = null;
        for (WorkLogEntry entry:entries) {
            if (entry instanceof WorkLogEvent) {
                if (((WorkLogEvent) entry).getType() == WorkLogEventType.CLOCK_IN && currentPair == null) {
                    currentPair = new Pair<Date, Date>(entry.getDate(), null);

                } else if (((WorkLogEvent) entry).getType() == WorkLogEventType.CLOCK_OUT && currentPair != null) {
                    currentPair.setSecond(entry.getDate());
                    clockInOutWorkLogs.add(currentPair);
                    currentPair = null;
                }
            }
        }

        return clockInOutWorkLogs;
    }

    /**
     * Time in OUT is never added, and a null map turns the totals off. The first span for a day
     * creates its sum; later spans are added to it.
     */
    private static void fillDailySumForAllUsers(SortedMap<Date, WorkLogReportLineSum> dailySumsAllUsers, WorkLogStateType state, Date eventDate,
                                                Date beginning, Date end) {
        if (dailySumsAllUsers != null && !state.equals(WorkLogStateType.OUT)) {
            if (dailySumsAllUsers.containsKey(eventDate)) {
                dailySumsAllUsers.get(eventDate).addToState(state, beginning, end);
            } else {
                dailySumsAllUsers.put(eventDate, new WorkLogReportLineSum(state,
                                                                          beginning,
                                                                          end));
            }
        }
    }

    /**
     * Opens its own session and closes it in finally even if loading fails, reloading the user
     * into it for the DAO query. Example: if the last event was LUNCH_BEGIN, the state is AT_LUNCH
     * and only LUNCH_END requires that state, so it is the only event returned.
     */
    public static Set<WorkLogEventType> getValidEvents(User user) {

        Set<WorkLogEventType> validEvents = new HashSet<WorkLogEventType>();

        Session session = HibernateUtils.createSession();
        try {
            user = (User) HibernateUtils.loadInSession(session, user);

            WorkLogEvent previousWorkLogEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user);

            WorkLogStateType state = previousWorkLogEvent == null ? WorkLogStateType.OUT :
                                                                                 WorkLogUtils.getWorkLogState(
                                                                                         previousWorkLogEvent);
            for (WorkLogEventType wlet:WorkLogEventType.values()) {
                // allow only event types that may follow the user's current state
                if (WorkLogUtils.isEventValid(state, wlet)) {
                    validEvents.add(wlet);
                }
            }
        } finally {
            session.close();
        }

        return validEvents;
    }

    public static boolean checkUserClockedIn(Session session, User user) {
        // True with no user, when the user need not clock in before a sale, or when the DAO
        // reports the user clocked in. Short-circuiting means the DAO is only queried when
        // clocking in is required.
        return user == null || !user.isClockInRequiredBeforeSale() || WorkLogEntryDAO.isClockedIn(user, session);
    }
}
