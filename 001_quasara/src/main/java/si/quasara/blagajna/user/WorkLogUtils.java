/*
 * Turns a user's stored work-log entries into per-day report lines and related figures, and checks
 * event sequences against a small state machine. Each event type maps to the state it requires
 * beforehand and the state it leaves; this pairing drives both validation and the list of events
 * offered next. Interval types map to the state bucket their durations are summed under.
 * calculateWorkLog starts from the state left by the last event before the period and walks the
 * fetched entries in turn, splitting each stretch of open state across days shifted by the day
 * boundary. Further helpers use the same DAO data to derive minutes at work, lunch limits, leave
 * balance and clock-in/out pairs, and to format minute counts as text.
 */
package si.quasara.blagajna.user;

import static java.lang.Math.abs;
import static java.lang.String.format;
import static si.quasara.common.util.DateUtils.addMillis;
import static si.quasara.common.util.DateUtils.applyTime;
import static si.quasara.common.util.DateUtils.createDate;
import static si.quasara.common.util.DateUtils.getMinutesDiff;
import static si.quasara.common.util.DateUtils.roundToMinute;
import static si.quasara.common.util.DateUtils.subtractMillis;
import static si.quasara.common.util.DateUtils.truncToDate;

import java.util.Calendar;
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
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.GlobalEvents;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.event.UserWorkClockChangedEvent;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.UserDAO;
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
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

/**
 * WorkLogUtils - helper collection of methods for working with WorkLog-s
 */
@SuppressWarnings("unchecked")
public class WorkLogUtils {

    /**
     * Keyed by event type: the pair's first value is the state the user must be in for the event
     * to be accepted, and the second is the state the event leaves. Business in/out keep AT_WORK
     * unchanged, and EMPLOYMENT_END goes from OUT to OUT. Filled once in the static block and only
     * read afterwards.
     */
    static Map<WorkLogEventType, Pair<WorkLogStateType, WorkLogStateType>> stateChart = new HashMap<WorkLogEventType, Pair<WorkLogStateType, WorkLogStateType>>();

    /**
     * Maps interval types whose signed durations are added to daily sums to the state bucket they
     * count under; COVER_MINUS_WITH_LEAVE counts as LEAVE_CORRECTION. getWorkLogState reports
     * types missing from this map as UNDEFINED.
     */
    static Map<WorkLogIntervalType, WorkLogStateType> intervalStateChart;

    static {
        stateChart.put(WorkLogEventType.BUSINESS_IN, new Pair(WorkLogStateType.AT_WORK, WorkLogStateType.AT_WORK));
        stateChart.put(WorkLogEventType.BUSINESS_OUT, new Pair(WorkLogStateType.AT_WORK, WorkLogStateType.AT_WORK));
        stateChart.put(WorkLogEventType.LUNCH_END, new Pair(WorkLogStateType.AT_LUNCH, WorkLogStateType.AT_WORK));
        stateChart.put(WorkLogEventType.LUNCH_BEGIN, new Pair(WorkLogStateType.AT_WORK, WorkLogStateType.AT_LUNCH));
        stateChart.put(WorkLogEventType.CLOCK_IN, new Pair(WorkLogStateType.OUT, WorkLogStateType.AT_WORK));
        stateChart.put(WorkLogEventType.CLOCK_OUT, new Pair(WorkLogStateType.AT_WORK, WorkLogStateType.OUT));
        stateChart.put(WorkLogEventType.OUT_BECAUSE_OF_SICKNESS, new Pair(WorkLogStateType.AT_WORK, WorkLogStateType.OUT));
        stateChart.put(WorkLogEventType.SPECIAL_WORK_BEGIN, new Pair(WorkLogStateType.OUT, WorkLogStateType.AT_SPECIAL_WORK));
        stateChart.put(WorkLogEventType.SPECIAL_WORK_END, new Pair(WorkLogStateType.AT_SPECIAL_WORK, WorkLogStateType.OUT));
        stateChart.put(WorkLogEventType.START_WORKING_FROM_HOME, new Pair(WorkLogStateType.OUT, WorkLogStateType.WORK_FROM_HOME));
        stateChart.put(WorkLogEventType.END_WORKING_FROM_HOME, new Pair(WorkLogStateType.WORK_FROM_HOME, WorkLogStateType.OUT));
        stateChart.put(WorkLogEventType.EMPLOYMENT_END, new Pair(WorkLogStateType.OUT, WorkLogStateType.OUT));

        intervalStateChart = new HashMap<WorkLogIntervalType, WorkLogStateType>();
        intervalStateChart.put(WorkLogIntervalType.LEAVE, WorkLogStateType.LEAVE);
        intervalStateChart.put(WorkLogIntervalType.LEAVE_EXTRA, WorkLogStateType.LEAVE_EXTRA);
        intervalStateChart.put(WorkLogIntervalType.LEAVE_WITHOUT_PAY, WorkLogStateType.LEAVE_WITHOUT_PAY);
        intervalStateChart.put(WorkLogIntervalType.BABY_CARE, WorkLogStateType.BABY_CARE);
        intervalStateChart.put(WorkLogIntervalType.BUSINESS_TRIP, WorkLogStateType.BUSINESS_TRIP);
        intervalStateChart.put(WorkLogIntervalType.SICKDAY, WorkLogStateType.SICKDAY);
        intervalStateChart.put(WorkLogIntervalType.PAYED_NONATTENDANCE, WorkLogStateType.PAYED_NONATTENDANCE);
        intervalStateChart.put(WorkLogIntervalType.PAYED_BLOOD_DONATION, WorkLogStateType.PAYED_BLOOD_DONATION);
        intervalStateChart.put(WorkLogIntervalType.OVERTIME_PAYOUT, WorkLogStateType.OVERTIME_PAYOUT);
        intervalStateChart.put(WorkLogIntervalType.SPECIAL_OVERTIME_PAYOUT, WorkLogStateType.SPECIAL_OVERTIME_PAYOUT);
        intervalStateChart.put(WorkLogIntervalType.BALANCE_CORRECTION, WorkLogStateType.BALANCE_CORRECTION);
        intervalStateChart.put(WorkLogIntervalType.INITIAL_BALANCE, WorkLogStateType.INITIAL_BALANCE);
        intervalStateChart.put(WorkLogIntervalType.INITIAL_LEAVE, WorkLogStateType.INITIAL_LEAVE);
        intervalStateChart.put(WorkLogIntervalType.COVER_MINUS_WITH_LEAVE, WorkLogStateType.LEAVE_CORRECTION);
        intervalStateChart.put(WorkLogIntervalType.BREAK_USED, WorkLogStateType.BREAK_USED);

    }

    /**
     * Gives the state the user is in after the event, read as the second value of its chart pair.
     */
    public static WorkLogStateType getWorkLogState(WorkLogEvent evt) {
        return stateChart.get(evt.getType()).getSecond();
    }

    /**
     * Intervals whose type is not in the chart fall back to UNDEFINED rather than null.
     */
    public static WorkLogStateType getWorkLogState(WorkLogInterval interval) {
        if (!intervalStateChart.containsKey(interval.getType())) {
            return WorkLogStateType.UNDEFINED;
        }
        return intervalStateChart.get(interval.getType());
    }

    /**
     * The previous event counts through the state it left. For example, CLOCK_OUT after
     * LUNCH_BEGIN fails, because LUNCH_BEGIN leaves AT_LUNCH while CLOCK_OUT requires AT_WORK.
     */
    public static boolean isEventValid(WorkLogEvent previousEvent, WorkLogEvent event) {
        return isEventValid(stateChart.get(previousEvent.getType()).getSecond(), event);
    }

    public static boolean isEventValid(WorkLogStateType state, WorkLogEvent event) {
        return isEventValid(state, event.getType());
    }

    /**
     * Valid exactly when the state required by the event type equals the current state; every
     * public overload ends in this comparison or repeats it.
     */
    private static boolean isEventValid(WorkLogStateType state, WorkLogEventType eventType) {
        return stateChart.get(eventType).getFirst().equals(state);
    }

    /**
     * Same rule for the summary rows of the entries form, which carry an event type instead of an
     * event.
     */
    public static boolean isEventValid(WorkLogEntriesForm.WorkLogEntrySummary previousEvent, WorkLogEntriesForm.WorkLogEntrySummary event) {
        return isEventValid(stateChart.get(previousEvent.getEventType()).getSecond(), event);
    }

    public static boolean isEventValid(WorkLogStateType state, WorkLogEntriesForm.WorkLogEntrySummary event) {
        return stateChart.get(event.getEventType()).getFirst().equals(state);
    }

    /**
     * Never returns normally: it always throws a BusinessException whose localized message names
     * the event type, the username and the event time in short zero-padded form. Callers use it
     * after isEventValid rejects an event.
     */
    public static void throwBusinessException(WorkLogEvent event) {
        throw new si.quasara.common.BusinessException(I18n.i18n(
                "WorkLogInconsistency", "Event {0} for {1} at {2} is invalid!",
                new Object[]{event.getType().toLocalizedString(),
                event.getUser().getUsername(),
                I18n.i18n(event.getDate(), DateFormatKey.SHORT_DATETIME_ZEROPAD)})
        );
    }

    /**
     * Runs the calculation with a midnight day boundary, without collecting printed events and
     * without grouping by role; getMinutesAtWork relies on this mode.
     */
    public static void calculateWorkLogValidation(User user, Date fromDateTime, Date toDateTime, Set<Party> organizationUnits,
                                                  Map<WorkLogReportLineKey, WorkLogReportLine> dataMap, Session session) {
        calculateWorkLog(user, fromDateTime, toDateTime, organizationUnits, dataMap, false, session, false, true);
    }

    /**
     * Report variant: the day boundary comes from the organization unit settings, and printEvents
     * and groupByRole are passed through.
     */
    public static void calculateWorkLog(User user, Date fromDateTime, Date toTimestamp, Set<Party> organizationUnits,
                                        Map<WorkLogReportLineKey, WorkLogReportLine> dataMap, boolean printEvents,
                                        Session session, boolean groupByRole) {
        calculateWorkLog(user, fromDateTime, toTimestamp, organizationUnits, dataMap, printEvents, session, groupByRole, false);
    }

    /**
     * Fills dataMap with the user's daily work log sums for the given period.
     */
    private static void calculateWorkLog(User user,
                                         Date fromDateTime, Date toTimestamp, Set<Party> organizationUnits,
                                         Map<WorkLogReportLineKey, WorkLogReportLine> dataMap,
                                         boolean printEvents, Session session, boolean groupByRole, boolean validationOnly) {
        // In validation mode days start at midnight; otherwise they start at the configured
        // boundary. Every entry time below is moved back by that boundary, so with a 04:00
        // boundary an event at 02:30 is booked on the previous day at 22:30.
        TimeOfDay dayBoundary = validationOnly ? new TimeOfDay(0, 0, 0, 0) : OrganizationUnitSettings.getInstance().getDayBoundary();

        // A missing start falls back to a fixed early date. The start is then moved to the
        // boundary time of its day, e.g. 04:00 of the from day with a 04:00 boundary.
        Date adaptedFromDate = fromDateTime == null ? createDate(1970, Calendar.JANUARY, 1) : truncToDate(fromDateTime);
        adaptedFromDate = applyTime(adaptedFromDate, dayBoundary);

        // The end is clamped to now, so future time is never counted as open state.
        if (toTimestamp == null || toTimestamp.after(new Date())) {
            toTimestamp = new Date();
        }

        // The query range never ends before it starts: an end earlier than the adapted start is
        // raised to that start.
        DateTimeInterval entriesDateTimeInterval = new DateTimeInterval(adaptedFromDate, toTimestamp.before(adaptedFromDate) ? adaptedFromDate : toTimestamp);

        List<WorkLogEntry> entries = WorkLogEntryDAO.getInstance(session)
                .findByUserInPeriod(user, entriesDateTimeInterval.getFromDate(),
                        entriesDateTimeInterval.getToDate(), organizationUnits);

        // Shifts the end forward by the boundary so it lines up with the shifted entry times;
        // applyDayBoundary later takes the boundary off again.
        toTimestamp = addMillis(toTimestamp, dayBoundary);


        // The state at the start of the period comes from this event; with none, the user is taken
        // as OUT.
        WorkLogEvent previousFromFromDateEvent = WorkLogEntryDAO.getInstance(session)
                .findFirstEventByUserBeforeDate(user, adaptedFromDate, organizationUnits);

        WorkLogStateType state = (previousFromFromDateEvent == null) ? WorkLogStateType.OUT :
                getWorkLogState(previousFromFromDateEvent);

        // Lines are keyed by role only when grouping by role is requested, and then by the first
        // role the collection yields; otherwise the role part of the key is null.
        Role usersRole = (!groupByRole || user.getRoles() == null || !user.getRoles().iterator().hasNext()) ? null :
                user.getRoles().iterator().next();

        // With no entries in the period, lines come only from a state carried in from before it:
        // one line per day, covering either the whole day or the part inside the period.
        if (entries.isEmpty()) {
            if (!state.equals(WorkLogStateType.OUT)) {
                Date fromDate = truncToDate(fromDateTime);
                Date toDate = truncToDate(toTimestamp);
                while (toDate.after(fromDate) || toDate.equals(fromDate)) {
                    // The first day starts at the shifted period start and later days at their
                    // midnight. The last day ends at the shifted period end, and earlier days end
                    // at the next midnight.
                    Date beginning = (fromDate.before(fromDateTime) || fromDate.equals(fromDateTime)) ?
                            applyDayBoundary(fromDateTime, dayBoundary) : fromDate;
                    Date end = fromDate.equals(truncToDate(toTimestamp)) ? applyDayBoundary(toTimestamp, dayBoundary) : DateUtils.getNextDay(fromDate);
                    // Days that would cover zero minutes get no line.
                    if (DateUtils.getMinutesDiff(beginning, end) != 0) {
                        dataMap.put(new WorkLogReportLineKey(user, usersRole, fromDate),
                                new WorkLogReportLine(state, beginning,
                                        end, user.isIrregularWorkingTime()));
                    }
                    fromDate = DateUtils.getNextDay(fromDate);
                }
            }
        } else {
            Date previousEventTimestamp = null;
            Date previousEventDate;
            for (WorkLogEntry entry : entries) {
                // Entry times are moved back by the boundary before taking the day, so the report
                // day follows the boundary, not the calendar date.
                Date eventTimestamp = subtractMillis(entry.getDate(), dayBoundary);

                Date eventDate = truncToDate(eventTimestamp);

                // Recomputed for every entry from the last processed event: it is that event's
                // shifted time when the event lies inside the period, otherwise the start of the
                // period's first day.
                previousEventTimestamp = getPreviousEventTimestamp(previousFromFromDateEvent, adaptedFromDate, fromDateTime, dayBoundary);

                previousEventDate = truncToDate(previousEventTimestamp);

                WorkLogReportLineKey key = new WorkLogReportLineKey(user, usersRole, eventDate);

                WorkLogReportLine line;
                // Several entries on the same day share one line; the first of them creates it
                // empty.
                if (dataMap.containsKey(key)) {
                    line = dataMap.get(key);
                } else {
                    line = new WorkLogReportLine(user.isIrregularWorkingTime());
                    dataMap.put(key, line);
                }

                // Only events, not intervals, are listed when printing.
                if (printEvents && (!(entry instanceof WorkLogInterval))) {
                    line.addEntry(entry);
                }

                if (entry instanceof WorkLogEvent) {
                    WorkLogEvent event = (WorkLogEvent) entry;

                    // An event not allowed from the current state stops the whole calculation with
                    // a BusinessException.
                    if (!isEventValid(state, event)) {
                        throwBusinessException(event);
                    }

                    // An open state that spans midnight is split: each day from the previous
                    // event's day up to the day before this event gets the time up to its end.
                    // With a midnight boundary, in at 22:00 and out at 02:00 next day gives 22:00
                    // to day end on the first day and 00:00 to 02:00 on the second.
                    if (previousEventDate.before(eventDate) && !state.equals(WorkLogStateType.OUT)) {
                        while (previousEventDate.before(eventDate)) {
                            WorkLogReportLineKey key2 = new WorkLogReportLineKey(user, usersRole, previousEventDate);
                            boolean keyExists = dataMap.containsKey(key2);
                            // The previous event's day, when it already has a line, started with
                            // that event, so its open time starts at that event. Every other day
                            // starts at midnight.
                            Date beginning = keyExists && previousEventDate.equals(truncToDate(previousEventTimestamp))
                                    ? previousEventTimestamp : truncToDate(previousEventDate);
                            Date end = DateUtils.getEndOfTheDay(previousEventDate);


                            // Adds to an existing line, or starts one holding only this state's
                            // time.
                            if (keyExists) {
                                dataMap.get(key2)
                                        .getDailySums().addToState(state, beginning, end);
                            } else {
                                dataMap.put(key2, new WorkLogReportLine(state, beginning, end, user.isIrregularWorkingTime()));
                            }

                            previousEventDate = DateUtils.getNextDay(previousEventDate);

                        }

                        // After the loop previousEventDate is the midnight of this event's day, so
                        // the remaining time is counted from there.
                        previousEventTimestamp = previousEventDate;
                    }

                    // Time in OUT is never summed; any other state is counted up to this event on
                    // the line for its day.
                    if (!state.equals(WorkLogStateType.OUT))
                        line.getDailySums().addToState(state, previousEventTimestamp, eventTimestamp);

                    // This event becomes the reference for the next entry and for the tail after
                    // the loop, and its resulting state becomes the current state.
                    previousFromFromDateEvent = event;
                    state = getWorkLogState(event);

                } else if (entry instanceof WorkLogInterval) {
                    WorkLogInterval interval = (WorkLogInterval) entry;

                    // INITIAL_BALANCE intervals are skipped here because setInitialBalance adds
                    // them separately. Other intervals add their signed duration under their
                    // mapped state, or under UNDEFINED.
                    if (!interval.getType().equals(WorkLogIntervalType.INITIAL_BALANCE)) {
                        line.getDailySums().addToSum(getWorkLogState(interval), (long) interval.getSignedDuration());
                    }
                }
            }

            // After the last entry, a still-open state runs on to the end of the period, split per
            // day in the same way, from the period's start when the last event lies before it.
            if (previousFromFromDateEvent != null) {
                previousEventTimestamp = getPreviousEventTimestamp(previousFromFromDateEvent, adaptedFromDate, fromDateTime, dayBoundary);

                // Removes the boundary shift added earlier and rounds to the minute, giving the
                // end in the same shifted time as the entries.
                toTimestamp = applyDayBoundary(toTimestamp, dayBoundary);
                if (previousEventTimestamp.before(toTimestamp)) {
                    if (!state.equals(WorkLogStateType.OUT)) {
                        while (previousEventTimestamp.before(toTimestamp)) {
                            Date eventDate = truncToDate(previousEventTimestamp);
                            WorkLogReportLineKey key2 = new WorkLogReportLineKey(user, usersRole, eventDate);
                            // On the period's last day the stop is derived from the end. On
                            // earlier days it is that day's end rounded to the minute, moved back
                            // by the boundary when that still lies after the start, and otherwise
                            // left unshifted.
                            Date stopTimestamp = truncToDate(toTimestamp).equals(eventDate) ? applyDayBoundary(toTimestamp, dayBoundary) :
                                    applyDayBoundary(roundToMinute(DateUtils.getEndOfTheDay(previousEventTimestamp)), dayBoundary).after(previousEventTimestamp) ?
                                            applyDayBoundary(roundToMinute(DateUtils.getEndOfTheDay(previousEventTimestamp)), dayBoundary) :
                                            roundToMinute(DateUtils.getEndOfTheDay(previousEventTimestamp));

                            // Pieces shorter than a minute are dropped.
                            if (getMinutesDiff(previousEventTimestamp, stopTimestamp) != 0) {
                                if (dataMap.containsKey(key2)) {
                                    WorkLogReportLine line = dataMap.get(key2);
                                    line.getDailySums().addToState(state, previousEventTimestamp, stopTimestamp);
                                } else {
                                    dataMap.put(key2, new WorkLogReportLine(state, previousEventTimestamp, stopTimestamp, user.isIrregularWorkingTime()));
                                }
                            }
                            // The next piece starts at the following midnight.
                            previousEventTimestamp = truncToDate(DateUtils.getNextDay(previousEventTimestamp));
                        }
                    }
                }
            }
        }

        // For irregular working time, lunch break time is recomputed on every line of this user
        // once all sums are in.
        if (user.isIrregularWorkingTime())
            updateLunchTime(user, dataMap, session);
    }

    /**
     * Start of the current open stretch: the last event's shifted time when that event is at or
     * after the adapted period start. Otherwise it is the truncated period start, or MIN_DATE when
     * there is no start.
     */
    private static Date getPreviousEventTimestamp(WorkLogEvent previousEvent, Date adaptedFromDate, Date fromDateTime, TimeOfDay dayBoundary) {
        return previousEvent != null && !previousEvent.getDate().before(adaptedFromDate)
                ? subtractMillis(previousEvent.getDate(), dayBoundary) : truncToDate(fromDateTime == null ? DateUtils.MIN_DATE : fromDateTime);
    }

    /**
     * Moves a time back by the boundary and rounds it to the minute, matching how entry times are
     * shifted.
     */
    private static Date applyDayBoundary(Date toTimestamp, TimeOfDay dayBoundary) {

        return roundToMinute(subtractMillis(toTimestamp, dayBoundary));
    }

    /**
     * Looks up the initial balance within the interval. When found, its signed duration goes under
     * INITIAL_BALANCE on a line keyed by its date with no role, replacing any line already under
     * that key, and the returned interval runs from that date to the original end. Returns null
     * when there is none, leaving dataMap untouched.
     */
    public static DateTimeInterval setInitialBalance(User user, DateTimeInterval dateTimeInterval, Map<WorkLogReportLineKey, WorkLogReportLine> dataMap, Session session) {
        WorkLogInterval initialBalance = WorkLogEntryDAO.getInstance(session).findInitialBalance(user, dateTimeInterval);
        if (initialBalance != null) {
            WorkLogReportLineKey key = new WorkLogReportLineKey(user, null, initialBalance.getDate());
            WorkLogReportLine line = new WorkLogReportLine(user.isIrregularWorkingTime());
            line.getDailySums().addToSum(WorkLogStateType.INITIAL_BALANCE, (long) initialBalance.getSignedDuration());
            dataMap.put(key, line);
            return new DateTimeInterval(initialBalance.getDate(), dateTimeInterval.getToDate());
        }
        return null;
    }

    /**
     * dataMap can hold lines of several users, so only this user's lines are touched.
     */
    private static void updateLunchTime(User user, Map<WorkLogReportLineKey, WorkLogReportLine> dataMap, Session session) {
        for (Map.Entry<WorkLogReportLineKey, WorkLogReportLine> entry : dataMap.entrySet()) {
            if (entry.getKey().getUser().equals(user)) {
                entry.getValue().getDailySums().updateLunchBreakTime();
            }
        }
    }

    /**
     * Pairs each CLOCK_IN with the next CLOCK_OUT. A CLOCK_IN while a pair is open, or a CLOCK_OUT
     * with none open, is ignored, and a pair still open at the end is not returned: IN 08:00, IN
     * 09:00, OUT 16:00, OUT 17:00 gives only 08:00 to 16:00. A null start widens to MIN_DATE, and
     * a null or future end becomes now.
     */
    public static List<Pair<Date, Date>> getClockInOutWorkLogs(User user, Date fromDateTime, Date toDateTime, Set<Party> organizationUnits, Session session) {
        List<WorkLogEntry> entries = WorkLogEntryDAO.getInstance(session)
                .findByUserInPeriod(user, fromDateTime == null ? DateUtils.MIN_DATE : fromDateTime,
                        toDateTime == null || toDateTime.after(new Date()) ? new Date() : toDateTime, organizationUnits);

        List<Pair<Date, Date>> clockInOutWorkLogs = new LinkedList<>();
        Pair<Date, Date> currentPair = null;
        for (WorkLogEntry entry : entries) {
            if (entry instanceof WorkLogEvent) {
                if (((WorkLogEvent) entry).getType() == WorkLogEventType.CLOCK_IN && currentPair == null) {
                    currentPair = new Pair<>(entry.getDate(), null);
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
     * Merges the per-day sums of every line that has an AT_WORK value into one sum per truncated
     * day, across users and roles. Lines without AT_WORK are skipped, and a null target makes the
     * call a no-op.
     */
    public static void fillDailySumForAllUsers(Map<WorkLogReportLineKey, WorkLogReportLine> dataMap, SortedMap<Date, WorkLogReportLineSum> dailySumsAllUsers) {
        if (dailySumsAllUsers == null) return;
        for (Map.Entry<WorkLogReportLineKey, WorkLogReportLine> entry : dataMap.entrySet()) {
            if (!entry.getValue().getDailySums().getDailySums().containsKey(WorkLogStateType.AT_WORK))
                continue;

            Date eventDate = truncToDate(entry.getKey().getDay());

            if (!dailySumsAllUsers.containsKey(eventDate)) {
                dailySumsAllUsers.put(eventDate, new WorkLogReportLineSum());
            }

            dailySumsAllUsers.get(eventDate).add(entry.getValue().getDailySums());
        }
    }

    /**
     * Uses its own session, closed in finally, so the caller's user is loaded into it first. The
     * current state is the one left by the user's last event, or OUT, and every event type whose
     * required state matches it is returned. From OUT the chart allows CLOCK_IN,
     * SPECIAL_WORK_BEGIN, START_WORKING_FROM_HOME and EMPLOYMENT_END.
     */
    public static Set<WorkLogEventType> getValidEvents(User user) {
        Set<WorkLogEventType> validEvents = new HashSet<>();

        Session session = HibernateUtils.createSession();
        try {
            user = HibernateUtils.loadInSession(session, user);
            WorkLogEvent previousWorkLogEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user);
            WorkLogStateType state = previousWorkLogEvent == null ? WorkLogStateType.OUT : getWorkLogState(previousWorkLogEvent);

            for (WorkLogEventType wlet : WorkLogEventType.values()) {
                if (isEventValid(state, wlet))
                    validEvents.add(wlet);
            }

        } finally {
            session.close();
        }

        return validEvents;
    }

    /**
     * True without a user or when the user need not clock in before a sale; otherwise the answer
     * is the DAO's clock-in check.
     */
    public static boolean checkUserClockedIn(Session session, User user) {
        return user == null || !user.isClockInRequiredBeforeSale() || WorkLogEntryDAO.isClockedIn(user, session);
    }

    /**
     * Runs a full validation-mode calculation for each user returned by findAll, so the cost grows
     * with the number of users.
     */
    public static Map<User, Long> getMinutesAtWorkForAllUsers(Session session, DateTimeInterval dateInterval, Party orgUnit) {
        Map<User, Long> map = new HashMap<>();
        List<User> allUsers = UserDAO.getInstance(session).findAll(false, false);
        for (User user : allUsers) {
            map.put(user, getMinutesAtWork(session, user, dateInterval, orgUnit));
        }

        return map;
    }

    /**
     * Passes no organization unit, which the overload below turns into an empty set.
     */
    public static Long getMinutesAtWork(Session session, User user, DateTimeInterval dateIntervalForCalculation) {
        return getMinutesAtWork(session, user, dateIntervalForCalculation, null);
    }

    /**
     * Calculates in validation mode, with days starting at midnight, into a fresh map, then adds
     * up the AT_WORK values of all lines. Days without AT_WORK add nothing, so an empty period
     * gives 0.
     */
    public static Long getMinutesAtWork(Session session, User user, DateTimeInterval dateIntervalForCalculation, Party orgUnit) {
        HashMap<WorkLogReportLineKey, WorkLogReportLine> dataMap = new HashMap<>();

        WorkLogUtils.calculateWorkLogValidation(user,
                dateIntervalForCalculation.getFromDate(), dateIntervalForCalculation.getToDate(),
                orgUnit == null ? Collections.<Party>emptySet() : Collections.singleton(orgUnit), dataMap, session);

        // Sum the minutes spent at work over all days
        Long minutesAtWork = 0L;
        for (WorkLogReportLine line : dataMap.values()) {
            Map<WorkLogStateType, Long> dailySums = line.getDailySums().getDailySums();
            if (dailySums.containsKey(WorkLogStateType.AT_WORK)) {
                minutesAtWork += dailySums.get(WorkLogStateType.AT_WORK);
            }
        }

        return minutesAtWork;
    }

    /**
     * Counts from the start of the date's year up to the date. The last INITIAL_LEAVE in that
     * range sets the starting balance and moves the start to its date, and LEAVE and
     * COVER_MINUS_WITH_LEAVE durations from then on are subtracted. An initial 20 with leaves of 3
     * and 2 gives 15; without an initial value the result is the negative of all leave taken.
     */
    public static int calculateLeaveBalance(Session session, User user, Date date) {
        DateTimeInterval leaveBalanceInterval = new DateTimeInterval(DateUtils.truncToYear(date), date);
        WorkLogInterval initialLeaveInterval = WorkLogEntryDAO.getInstance(session)
                .findLastWorkLogInterval(user, leaveBalanceInterval, WorkLogIntervalType.INITIAL_LEAVE);
        int leaveBalance = 0;
        if (initialLeaveInterval != null) {
            leaveBalance = initialLeaveInterval.getDuration();
            leaveBalanceInterval = new DateTimeInterval(initialLeaveInterval.getDate(), leaveBalanceInterval.getToDate());
        }

        Set<WorkLogIntervalType> leaveTypes = new HashSet<>();
        leaveTypes.add(WorkLogIntervalType.LEAVE);
        leaveTypes.add(WorkLogIntervalType.COVER_MINUS_WITH_LEAVE);

        List<WorkLogInterval> leaveEntries = WorkLogEntryDAO.getInstance(session)
                .findWorkLogIntervals(user, leaveBalanceInterval, leaveTypes);

        for (WorkLogInterval workLogInterval : leaveEntries) {
            leaveBalance -= workLogInterval.getDuration();
        }

        return leaveBalance;
    }

    /**
     * Regular working time gets a fixed 30. Irregular time gets a sixteenth of the minutes at work
     * in the interval, rounded: 480 gives 30 and 500 gives 31.
     */
    public static int getMaxLunchTime(Session session, User user, DateTimeInterval dateTimeInterval) {
        if (!user.isIrregularWorkingTime()) {
            return 30;
        }

        return (int) Math.round((getMinutesAtWork(session, user, dateTimeInterval)) / 16.d);

    }

    /**
     * Notifies listeners in this process first, then broadcasts the user's id through the
     * broadcasting system using the given session.
     */
    public static void broadcastWorkLogEvent(Session session, WorkLogEvent workLogEvent) {
        GlobalEvents.fire(new UserWorkClockChangedEvent(workLogEvent.getUser(), workLogEvent.getType()));

        // Broadcast the work clock event
        BroadcastingSystem.getInstance().sendEvent(
                session, BroadcastEventType.WORK_CLOCK_EVENT_CREATED, workLogEvent.getUser().getId());
    }

    /**
     * Adds up the balance working time of every line; an empty list gives 0.
     */
    public static long calculateBalanceWorkingTime(List<WorkLogReportLine> lines) {
        return lines.stream()
                .map(line -> line.getDailySums().getBalanceWorkingTime())
                .reduce(0L, Long::sum);
    }

    /**
     * Splits minutes into days of dayMinutes length, then into hours and minutes. Java division
     * and remainder keep the sign, so absolute values are printed after a single leading minus:
     * -1000 with 480-minute days gives days -2 and rest -40, printed as -2 d 0 h 40 m. Zero parts
     * at the end are dropped (540 gives 1 d 1 h), and a zero duration or a zero day length gives 0
     * d.
     */
    public static String formatDailyDuration(int durationInMinutes, int dayMinutes) {
        if (durationInMinutes != 0 && dayMinutes != 0) {
            String signum = (durationInMinutes < 0) ? "-" : "";
            int days = durationInMinutes / dayMinutes;
            int duration = durationInMinutes % dayMinutes;
            int hours = duration / 60;
            int minutes = duration % 60;
            return signum.concat(
                    duration == 0 ? format("%d d", abs(days)) :
                            (minutes == 0 ? format("%d d %d h", abs(days), abs(hours)) : format("%d d %d h %d m", abs(days), abs(hours), abs(minutes))));
        }

        return format("%d d", 0);
    }


    /**
     * Same sign handling for hours and minutes: -90 gives -1 h 30 m, 120 gives 2 h, and 0 gives 0
     * h.
     */
    public static String formatHourlyDuration(int durationInMinutes) {
        if (durationInMinutes == 0) {
            return format("%d h", 0);
        } else {
            String signum = (durationInMinutes < 0) ? "-" : "";
            int hours = durationInMinutes / 60;
            int minutes = durationInMinutes % 60;
            return signum.concat(format("%d h", abs(hours)))
                    .concat(minutes != 0 ? format(" %d m", abs(minutes)) : "");
        }
    }
}
