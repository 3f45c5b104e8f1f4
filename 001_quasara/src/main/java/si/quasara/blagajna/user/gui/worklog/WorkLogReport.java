/*
 * Supplies the data and parameters for a JasperReports work log report covering a date range, a
 * set of users and organization units. The constructor only stores the range and display flags.
 * getParameters builds the report parameters, loads and localizes four compiled subreports, and
 * exposes a rewindable source over the all-user daily sums. getDataSource builds a
 * WorkLogReportDataSource, whose constructor does all querying and calculation at once: revenues,
 * per-user work log lines, working days and balances. The outer users list and dailySumsAllUsers
 * are shared with that inner source, which rewrites both, so the daily sums subreport only has
 * rows once the main source has been built.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.data.WorkLogInterval;
import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class WorkLogReport extends AbstractReportData {

    private Date fromDateTime;
    private Date toDateTime;
    private List<User> users;
    private boolean printEvents;
    private boolean printDailySummary;
    private boolean groupByRole;
    private boolean showRevenues;
    /**
     * Defaults to the organization unit setting read when the object is created; setShowBalance
     * must be called before getDataSource, because balances are computed in the data source
     * constructor.
     */
    private boolean showBalance = OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA();
    private boolean showOnlyFullTimeEmployees;
    private boolean showDailySumForAllUsers;
    /**
     * Only handed to the report as a parameter; the short constructor uses 24.
     */
    private int validationHourLimit;
    private Set<Party> organizationUnits;
    /**
     * A TreeMap, so the daily sums subreport lists days in ascending date order; filled by
     * WorkLogReportDataSource, not by the constructor.
     */
    private SortedMap<Date, WorkLogReportLineSum> dailySumsAllUsers = new TreeMap<>();

    public WorkLogReport(List<User> users, DateTimeInterval dateInterval, boolean printEvents, boolean printDailySummary, boolean groupByRole, Set<Party> organizationUnits) {
        // Defaults: no revenues, validation limit of 24, every employment type, and daily sums for
        // all users switched on.
        this(users, dateInterval, printEvents, printDailySummary, groupByRole, false, organizationUnits, 24, false, true);
    }

    public WorkLogReport(
            List<User> users, DateTimeInterval dateInterval,
            boolean printEvents, boolean printDailySummary,
            boolean groupByRole, boolean showRevenues,
            Set<Party> organizationUnits, int validationHourLimit,
            boolean showOnlyFullTimeEmployees, boolean showDailySumForAllUsers) {
        super("/si/quasara/blagajna/user/gui/worklog/worklog_report.jasper", I18n.i18n("WorkLogReport.Title", "Work log report"));

        // A missing start becomes the minimum date and a missing end becomes the moment of
        // construction, so both bounds are never null afterwards.
        this.fromDateTime = ObjectUtils.coalesce(dateInterval.getFromDate(), DateUtils.getMinDate());
        this.toDateTime = ObjectUtils.coalesce(dateInterval.getToDate(), new Date());
        this.users = users;
        this.printEvents = printEvents;
        this.printDailySummary = printDailySummary;
        this.organizationUnits = organizationUnits;
        this.groupByRole = groupByRole;
        this.showRevenues = showRevenues;
        this.validationHourLimit = validationHourLimit;
        this.showOnlyFullTimeEmployees = showOnlyFullTimeEmployees;
        this.showDailySumForAllUsers = showDailySumForAllUsers;
    }

    public void setShowBalance(boolean showBalance) {
        this.showBalance = showBalance;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();

        parameters.put("printEvents", printEvents);
        parameters.put("printDailySummary", printDailySummary);
        // Dates go to the report as preformatted strings; printDate is the time of this call, not
        // of construction.
        parameters.put("from", I18n.i18n(fromDateTime, DateFormatKey.SHORT_DATETIME));
        parameters.put("to", I18n.i18n(toDateTime, DateFormatKey.SHORT_DATETIME));
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("allOrgUnits", this.getAllOrgUnitsString());
        parameters.put("groupByRole", groupByRole);
        parameters.put("showRevenues", showRevenues);
        parameters.put("showBalance", showBalance);
        parameters.put("showDailySumForAllUsers", showDailySumForAllUsers);
        parameters.put("validationHourLimit", validationHourLimit);

        parameters.put("referencePeriod", I18n.i18n("WorkLogReport.ReferencePeriod", "Reference period: from 1. 1. to 31. 12. of each year"));

        // Each subreport is loaded from the classpath and localized on every call; a JRException
        // is rethrown unchecked, so one missing subreport fails the whole parameter build.
        try {
            JasperReport dailySumsSubreport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/user/gui/worklog/worklog_daily_sums_subreport.jasper"));
            I18n.i18n(dailySumsSubreport);
            parameters.put("dailySumsSubreport", dailySumsSubreport);

            JasperReport eventsSubreport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/user/gui/worklog/worklog_report_events_subreport.jasper"));
            I18n.i18n(eventsSubreport);
            parameters.put("eventsSubreport", eventsSubreport);

            JasperReport stateSumsSubreport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/user/gui/worklog/worklog_report_statesum_subreport.jasper"));
            I18n.i18n(stateSumsSubreport);
            parameters.put("stateSumsSubreport", stateSumsSubreport);

            JasperReport stateTypesSumsSubreport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/user/gui/worklog/worklog_report_state_type_sum_subreport.jasper"));
            I18n.i18n(stateTypesSumsSubreport);
            parameters.put("stateTypesSumsSubreport", stateTypesSumsSubreport);
        } catch (JRException e) {
            throw new RuntimeException(e);
        }

        // This source reads the outer dailySumsAllUsers field when it is first advanced, not when
        // it is created. It therefore sees the map filled by WorkLogReportDataSource, or the new
        // map assigned by that source's moveFirst.
        parameters.put("dailySumsSubreportDataSource", new JRRewindableDataSource() {
            private Iterator<Map.Entry<Date, WorkLogReportLineSum>> iter;
            public Map.Entry<Date, WorkLogReportLineSum> row;

            @Override
            public boolean next() throws JRException {
                if (iter == null) {
                    iter = dailySumsAllUsers.entrySet().iterator();
                }

                if (iter.hasNext()) {
                    row = iter.next();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public Object getFieldValue(JRField field) throws JRException {
                // sumOfTime is the AT_WORK time of the day, 0 when that state is absent, and null
                // when the day has no sums map; any other field is null.
                if ("date".equals(field.getName())) {
                    return row.getKey();
                } else if ("sumOfTime".equals(field.getName()) && row.getValue().getDailySums() != null) {
                    return row.getValue().getDailySums().getOrDefault(WorkLogStateType.AT_WORK, 0L);
                }
                return null;
            }

            @Override
            public void moveFirst() throws JRException {
                // Takes a fresh iterator from the field as it stands now, so a map replaced since
                // the last pass is picked up.
                iter = dailySumsAllUsers.entrySet().iterator();
            }
        });

        return parameters;
    }

    /**
     * One line per organization unit: its name and its own localized day boundary, joined with
     * newlines; organizationUnits must not be null, since the loop iterates it directly.
     */
    private String getAllOrgUnitsString() {
        List<String> orgUnitNameAndBoundaryList = new ArrayList<>();
        for (Party orgUnit : organizationUnits) {
            orgUnitNameAndBoundaryList.add(orgUnit.getName() +
                    " " + I18n.i18n("WorkLogReport.DayBoundary", "(Day boundary: {0})",
                    I18n.i18n(OrganizationUnitSettings.get(orgUnit).getDayBoundary())));

        }
        return String.join("\n", orgUnitNameAndBoundaryList);
    }

    @Override
    public JRDataSource getDataSource() {
        // A new source on each call, so every call repeats all queries and work log calculations.
        return new WorkLogReportDataSource();
    }

    /**
     * Minutes as hours and two-digit minutes; for example 125 gives 2h05m. Negative input divides
     * toward zero, so -125 gives hours -2 and minutes -5, and abs plus a leading sign gives
     * -2h05m; -45 gives -0h45m.
     */
    public static String formatDuration(int durationInMinutes) {
        if (durationInMinutes == 0) {
            return String.format("%dh%02dm", 0, 0);
        }
        int hours = durationInMinutes / 60;
        int minutes = durationInMinutes % 60;
        return (durationInMinutes < 0 ? "-" : "") + String.format("%dh%02dm", Math.abs(hours), Math.abs(minutes));
    }

    /**
     * Null stays null; intValue keeps only the low 32 bits, so values outside the int range format
     * wrongly.
     */
    public static String formatDuration(Long durationInMinutes) {
        return durationInMinutes == null ? null : formatDuration(durationInMinutes.intValue());
    }

    /**
     * Non-static, because it reads the outer filters and writes the outer users list and
     * dailySumsAllUsers.
     */
    public class WorkLogReportDataSource implements JRRewindableDataSource {

        /**
         * Report lines keyed by user, role and day; only these keys become rows of the main
         * report.
         */
        private Map<WorkLogReportLineKey, WorkLogReportLine> dataMap = new HashMap<>();
        /**
         * Revenue per sales agent party id; revenueSumMap is a copy that is emptied as rows are
         * read, so each party's revenue enters revenueSum once.
         */
        private Map<Long, Money> revenueMap = new HashMap<>();
        private Map<Long, Money> revenueSumMap = new HashMap<>();
        /**
         * balanceDataMap holds lines from the year start to before the report start, used only for
         * the start balance. initialDataMap holds lines for the gap before a user's shifted start,
         * used only for the daily sums.
         */
        private Map<WorkLogReportLineKey, WorkLogReportLine> balanceDataMap = new HashMap<>();
        private Map<WorkLogReportLineKey, WorkLogReportLine> initialDataMap = new HashMap<>();
        /**
         * Balances and working days per user id; the balances are minutes as shown through
         * formatDuration.
         */
        private Map<Long, Long> balanceMap = new HashMap<>();
        private Map<Long, Long> intervalBalanceMap = new HashMap<>();
        private Map<Long, Long> balanceWorkingDaysMap = new HashMap<>();
        private Map<Long, Long> intervalWorkingDaysMap = new HashMap<>();
        private Map<Long, Long> leaveBalanceMap = new HashMap<>();
        private Iterator<WorkLogReportLineKey> iterator;
        private WorkLogReportLine line;
        private WorkLogReportLineKey key;
        private List<WorkLogReportLineKey> keyList;
        private Money revenueSum = new Money(BigDecimal.ZERO);

        public WorkLogReportDataSource() {
            // An empty selection means all users from the DAO, and this replaces the outer list,
            // so later use of users sees the full list.
            if (users.isEmpty()) {
                users = UserDAO.getInstance(getSession()).findAll(false, true);
            }

            // Keeps only users whose employment type is FULL_TIME; users without employment are
            // dropped.
            if (showOnlyFullTimeEmployees) {
                users = getOnlyFullTimeEmployees(users);
            }

            DateTimeInterval dateTimeInterval = new DateTimeInterval(fromDateTime, toDateTime);
            // Sums gross totals of non-cancelled invoices in the report interval per order sales
            // agent party. The IN filter is added only for a non-empty user list, so a list
            // emptied by the full-time filter leaves revenue for every sales agent in the maps.
            if (showRevenues) {
                List<DateTimeInterval> dateIntervals = new ArrayList<>(Collections.singleton(dateTimeInterval));
                Query query = getSession().createQuery("SELECT o.salesAgentParty.id, i.grossTotal\n"
                        + "FROM Invoice i \n"
                        + "JOIN i.order o \n"
                        + "WHERE i.cancelled = false \n"
                        + DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp")
                        + (users.isEmpty() ? "" : "AND o.salesAgentParty IN (:salesAgents) \n"));
                DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
                if (!users.isEmpty()) {
                    query.setParameterList("salesAgents", StatisticsUtils.getPartiesFromUserList(users));
                }

                Currency defaultCurrency = OrganizationUnitSettings.getInstance().getCurrency();

                Iterator iterator = query.iterate();
                while (iterator.hasNext()) {
                    Object[] row = (Object[]) iterator.next();
                    Long key = (Long) row[0];
                    Money amount = (Money) row[1];
                    // Amounts in another currency are converted to the default currency before
                    // being added to the party's running total.
                    if (amount.getCurrency() != defaultCurrency) {
                        amount = CurrencyConverter.exchange(amount, defaultCurrency);
                    }
                    if (revenueMap.containsKey(key)) {
                        amount = revenueMap.get(key).add(amount);
                    }
                    revenueMap.put(key, amount);
                }
                revenueSumMap = new HashMap<>(revenueMap);
            }

            for (User user : users) {
                // Loads the user in the current session before the work log utilities use it.
                user = HibernateUtils.loadInSession(getSession(), user);
                // When a non-null interval is returned, it replaces the report interval for this
                // user's line calculation; null keeps the full interval.
                DateTimeInterval initialReportDateInterval = WorkLogUtils.setInitialBalance(user, dateTimeInterval, dataMap, getSession());
                DateTimeInterval reportDateInterval = ObjectUtils.coalesce(initialReportDateInterval, dateTimeInterval);

                final TimeOfDay dayBoundary = OrganizationUnitSettings.getInstance().getDayBoundary();
                // If employment ends inside the interval, working days and lines stop at that
                // event's date.
                WorkLogEvent endEmploymentWorkLogEvent =
                        WorkLogEntryDAO.getInstance(getSession()).findWorkLogEvent(user, reportDateInterval, WorkLogEventType.EMPLOYMENT_END);
                Date toDate = endEmploymentWorkLogEvent != null ? endEmploymentWorkLogEvent.getDate() : reportDateInterval.getToDate();
                Date fromDate = reportDateInterval.getFromDate();
                // The end date is pulled back by the day boundary before counting working days.
                intervalWorkingDaysMap.put(user.getId(), (long) DateUtils.getNumberOfWorkingDays(fromDate, DateUtils.subtractMillis(toDate, dayBoundary)));
                WorkLogUtils.calculateWorkLog(user, fromDate, toDate, organizationUnits, dataMap, printEvents, getSession(), groupByRole);

                // When the user's interval starts after the report start, the gap is computed
                // without events into initialDataMap, so the all-user daily sums still cover the
                // whole report range.
                if (showDailySumForAllUsers && fromDateTime.before(reportDateInterval.getFromDate())) {
                    WorkLogUtils.calculateWorkLog(user, fromDateTime, DateUtils.addMiliseconds(reportDateInterval.getFromDate(), -1), organizationUnits, initialDataMap, false, getSession(), groupByRole);
                }

                if (showBalance) {
                    // The start balance is computed only when no initial balance moved the user's
                    // start; otherwise balanceMap gets no entry and the start balance reads as 0.
                    if (initialReportDateInterval == null) {
                        DateTimeInterval initialBalanceDateInterval = WorkLogUtils.setInitialBalance(user, getBalanceDateTimeInterval(), balanceDataMap, getSession());
                        DateTimeInterval balanceDateInterval = initialBalanceDateInterval != null ? initialBalanceDateInterval : getBalanceDateTimeInterval();
                        balanceWorkingDaysMap.put(user.getId(), (long) DateUtils.getNumberOfWorkingDays(balanceDateInterval.getFromDate(), balanceDateInterval.getToDate()));
                        WorkLogUtils.calculateWorkLog(user, balanceDateInterval.getFromDate(), balanceDateInterval.getToDate(), organizationUnits, balanceDataMap, false, getSession(), false);
                        long balanceWorkingTimeSum = WorkLogUtils.calculateBalanceWorkingTime(getUserWorkLogReportLines(user, balanceDataMap));
                        // Start balance is balance working time minus working days times
                        // obligation. For example, 9700 worked against 20 days of 480 gives 9700 -
                        // 9600 = 100, printed as 1h40m.
                        balanceMap.put(user.getId(), balanceWorkingTimeSum - (getBalanceWorkingDays(user) * user.getWorkingTimeObligation()));
                    }

                    long intervalWorkingTimeSum = WorkLogUtils.calculateBalanceWorkingTime(getUserWorkLogReportLines(user, dataMap));
                    // End balance is start balance plus interval working time minus interval
                    // working days times obligation; it relies on balanceMap being set just above
                    // for this user.
                    intervalBalanceMap.put(user.getId(), getUserStartBalance(user) + intervalWorkingTimeSum - (getIntervalWorkingDays(user) * user.getWorkingTimeObligation()));
                    leaveBalanceMap.put(user.getId(), (long) WorkLogUtils.calculateLeaveBalance(getSession(), user, toDate));
                }
            }

            // Both maps are merged into one per-day total: first the gap before shifted starts,
            // then the report lines.
            if (showDailySumForAllUsers) {
                WorkLogUtils.fillDailySumForAllUsers(initialDataMap, dailySumsAllUsers);
                WorkLogUtils.fillDailySumForAllUsers(dataMap, dailySumsAllUsers);
            }

            // Keys are sorted by their natural order, which fixes the row order; lines from the
            // balance and initial maps are never rows.
            keyList = new ArrayList<>(dataMap.keySet());
            Collections.sort(keyList);

            this.iterator = keyList.iterator();
        }

        // From the start of the report year up to the end of the day before the report start.
        private DateTimeInterval getBalanceDateTimeInterval() {
            final Date balanceStartDate = DateUtils.truncToYear(fromDateTime);
            final Date balanceEndDate = fromDateTime.after(DateUtils.addDays(balanceStartDate, 1)) ?
                    DateUtils.getEndOfTheDay(DateUtils.addDays(fromDateTime, -1)) :
                    balanceStartDate;
            return new DateTimeInterval(balanceStartDate, balanceEndDate);
        }

        /**
         * Lines of one user from the report interval only.
         */
        public List<WorkLogReportLine> getUserWorkLogReportLines(User user) {
            return getUserWorkLogReportLines(user, dataMap);

        }


        /**
         * Scans every entry and matches by User.equals; the order follows the HashMap, not the
         * sorted key list.
         */
        private List<WorkLogReportLine> getUserWorkLogReportLines(User user, Map<WorkLogReportLineKey, WorkLogReportLine> reportDataMap) {
            List<WorkLogReportLine> lines = new ArrayList<>();
            for (Map.Entry<WorkLogReportLineKey, WorkLogReportLine> entry : reportDataMap.entrySet()) {
                if (entry.getKey().getUser().equals(user)) {
                    lines.add(entry.getValue());
                }
            }
            return lines;
        }

        private List<User> getOnlyFullTimeEmployees(List<User> users) {
            final List<User> list = new ArrayList<>();
            for (User user : users) {
                if (user.getEmployment() != null &&
                        user.getEmployment().getType() == Employment.EmploymentType.FULL_TIME) {
                    list.add(user);
                }
            }
            return list;
        }

        @Override
        public boolean next() throws JRException {
            // Walks the sorted key list; line is the current row that the nested events source and
            // most fields read.
            if (!iterator.hasNext()) {
                return false;
            }
            key = iterator.next();
            line = dataMap.get(key);
            return true;
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            // A new nested source each time the field is read. It reads the current line when
            // first advanced and again on moveFirst, listing that line's entries.
            if ("eventsDataSource".equals(jrField.getName())) {
                return new JRRewindableDataSource() {
                    private Iterator<WorkLogEntry> iter;
                    public WorkLogEntry row;

                    @Override
                    public boolean next() throws JRException {
                        if (iter == null) {
                            iter = line.getEntries().iterator();
                        }

                        if (iter.hasNext()) {
                            row = iter.next();
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public Object getFieldValue(JRField field) throws JRException {
                        // Events show clock time and intervals show their formatted duration;
                        // description is the localized event or interval type; other entry kinds
                        // or fields give null.
                        if ("time".equals(field.getName())) {
                            if (row instanceof WorkLogEvent) {
                                return I18n.i18n(row.getDate(), DateFormatKey.HOUR_MINUTE);
                            } else if (row instanceof WorkLogInterval) {
                                return formatDuration(((WorkLogInterval) row).getDuration());
                            }
                        } else if ("description".equals(field.getName())) {
                            if (row instanceof WorkLogEvent) {
                                return ((WorkLogEvent) row).getType().toLocalizedString();
                            } else if (row instanceof WorkLogInterval) {
                                return ((WorkLogInterval) row).getType().toLocalizedString();
                            }
                        }
                        return null;
                    }

                    @Override
                    public void moveFirst() throws JRException {
                        iter = line.getEntries().iterator();
                    }
                };
            }

            if ("test".equals(jrField.getName())) {
                return new Money(new BigDecimal(2));
            } else if ("user".equals(jrField.getName())) {
                return key.getUser().getParty().getName();
            } else if ("userEmploymentType".equals(jrField.getName())) {
                return key.getUser() == null ? null : getEmploymentTypeText(key.getUser());
            } else if ("userIrregularWorkingTime".equals(jrField.getName())) {
                return key.getUser() == null ? null :
                        key.getUser().isIrregularWorkingTime() ?
                                I18n.i18n("WorkLogReport.IrregularWorkingTimeText", "unevenly distributed working hours") : "";
            } else if ("role".equals(jrField.getName())) {
                if (key.getRole() == null) {
                    return I18n.i18n("WorkLogReport.WithoutRole", "* without role");
                }
                return key.getRole().getName();
            } else if ("revenue".equals(jrField.getName())) {
                // While revenues are shown, the first read for a party adds its revenue to the
                // running revenueSum and removes it from revenueSumMap, so users spanning several
                // rows are counted once. A party with no invoices gets zero; with revenues off the
                // field is null.
                if (showRevenues) {
                    Long id = key.getUser().getParty().getId();
                    if (revenueSumMap.containsKey(id)) {
                        revenueSum = revenueSum.add(revenueSumMap.get(id));
                        revenueSumMap.remove(id);
                    }

                    if (revenueMap.containsKey(id)) {
                        return revenueMap.get(id);
                    } else {
                        return new Money(new BigDecimal(0));
                    }
                }
            } else if ("stateSums".equals(jrField.getName())) {
                // Passes the line's sums map straight to the state sums subreport.
                return line.getDailySums();
            } else if ("date".equals(jrField.getName())) {
                return I18n.i18n(key.getDay(), DateFormatKey.SHORT_DATE);
            } else if ("revenueSum".equals(jrField.getName())) {
                return revenueSum;
            } else if ("userStartBalance".equals(jrField.getName())) {
                // Both balances are in minutes, and users without an entry show 0h00m.
                return formatDuration(getUserStartBalance(key.getUser()));
            } else if ("userEndBalance".equals(jrField.getName())) {
                return formatDuration(getUserEndBalance(key.getUser()));
            } else if ("leaveBalance".equals(jrField.getName())) {
                // The leave balance in minutes is formatted by the work log utilities against the
                // user's working time obligation.
                return WorkLogUtils.formatDailyDuration(getLeaveBalance(key.getUser()).intValue(),
                        key.getUser().getWorkingTimeObligation());
            }
            return null;
        }

        private String getEmploymentTypeText(User user) {
            Employment employment = user.getEmployment();
            if (employment != null && employment.getType() != null) {
                // Full-time and part-time employment both show the working hours obligation; other
                // types show their localized name, and a missing employment or type gives an empty
                // string.
                switch (employment.getType()) {
                    case FULL_TIME:
                    case PART_TIME:
                        return I18n.i18n("WorkLogReport.EmploymentTypeText", "fully employed for: {0} hours",
                                employment.getWorkingHoursObligation());
                    default:
                        return employment.getType().toLocalizedString();
                }
            }
            return "";
        }

        @Override
        public void moveFirst() throws JRException {
            iterator = keyList.iterator();
            dailySumsAllUsers = new TreeMap<>();
            if (showDailySumForAllUsers) {
                WorkLogUtils.fillDailySumForAllUsers(initialDataMap, dailySumsAllUsers);
                WorkLogUtils.fillDailySumForAllUsers(dataMap, dailySumsAllUsers);
            }
        }

        public Map<WorkLogReportLineKey, WorkLogReportLine> getReportData() {
            return dataMap;
        }

        /**
         * Each balance and day-count getter returns 0 for a user with no entry, for example when
         * balances are off or the start balance was skipped.
         */
        public Long getUserStartBalance(User user) {
            return balanceMap.getOrDefault(user.getId(), 0L);
        }

        public Long getUserEndBalance(User user) {
            return intervalBalanceMap.getOrDefault(user.getId(), 0L);
        }

        public Long getIntervalWorkingDays(User user) {
            return intervalWorkingDaysMap.getOrDefault(user.getId(), 0L);
        }

        public Long getBalanceWorkingDays(User user) {
            return balanceWorkingDaysMap.getOrDefault(user.getId(), 0L);
        }

        public Long getLeaveBalance(User user) {
            return leaveBalanceMap.getOrDefault(user.getId(), 0L);
        }
    }
}
