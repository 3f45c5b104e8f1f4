/*
 * Supplies the data for a JasperReports work-log report: getParameters fills the header values,
 * loads four compiled subreport templates and adds a data source over daily sums, while
 * getDataSource returns a MyDataSource that holds one report line per key. The MyDataSource
 * constructor settles the user list, can sum invoice revenue per sales-agent party, and passes its
 * own line map and the shared dailySumsAllUsers map to WorkLogUtils.calculateWorkLog for each
 * user. The daily-sums source only takes its iterator from dailySumsAllUsers on its first next(),
 * so it reads whatever the map holds at that moment. formatDuration turns minute counts into
 * hours-and-minutes text.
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
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogInterval;
import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class WorkLogReport extends AbstractReportData {
  private Date fromDateTime;
  private Date toDateTime;
  private List<User> users;
  private boolean printEvents;
  private boolean printDailySummary;
  private boolean groupByRole;
  private boolean showRevenues;
  private boolean showOnlyFullTimeEmployees;
  /**
   * Only passed on as a report parameter; the shorter constructor sets it to 24.
   */
  private int validationHourLimit;
  private Set<Party> organizationUnits;

  /**
   * A TreeMap, so days come out in ascending date order. It is shared by MyDataSource, which hands
   * it to calculateWorkLog, and by the daily-sums source.
   */
  private SortedMap<Date, WorkLogReportLineSum> dailySumsAllUsers = new TreeMap<>();

  public WorkLogReport(List<User> users, DateTimeInterval dateTimeInterval, boolean printEvents, boolean printDailySummary, boolean groupByRole,
                       Set<Party> organizationUnits) {
    // Defaults: no revenues, a validation hour limit of 24, and all employment types.
    this(users, dateTimeInterval, printEvents, printDailySummary, groupByRole, false, organizationUnits, 24, false);
  }

  public WorkLogReport(List<User> users, DateTimeInterval dateTimeInterval, boolean printEvents, boolean printDailySummary, boolean groupByRole,
                       boolean showRevenues, Set<Party> organizationUnits, int validationHourLimit, boolean showOnlyFullTimeEmployees) {
    super("/si/quasara/blagajna/user/gui/worklog/worklog_report.jasper", I18n.i18n("WorkLogReport.Title", "Work log report"));
    // dateTimeInterval must not be null, because both of its ends are read here.
    this.fromDateTime = dateTimeInterval.getFromDate();
    this.toDateTime = dateTimeInterval.getToDate();
    // The list is kept as given; MyDataSource may later replace this field with a loaded or
    // filtered list.
    this.users = users;
    this.printEvents = printEvents;
    this.printDailySummary = printDailySummary;
    this.organizationUnits = organizationUnits;
    this.groupByRole = groupByRole;
    this.showRevenues = showRevenues;
    this.validationHourLimit = validationHourLimit;
    this.showOnlyFullTimeEmployees = showOnlyFullTimeEmployees;
  }

  @Override
  public Map<String, Object> getParameters() {
    Map<String, Object> params = new HashMap<>();
    params.put("printEvents", printEvents);
    params.put("printDailySummary", printDailySummary);
    params.put("from", I18n.i18n(fromDateTime, DateFormatKey.SHORT_DATETIME));
    params.put("to", I18n.i18n(toDateTime, DateFormatKey.SHORT_DATETIME));
    // printDate is the time the parameters are built, not the end of the reported interval.
    params.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
    params.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
    params.put("groupByRole", groupByRole);
    params.put("showRevenues", showRevenues);
    params.put("validationHourLimit", validationHourLimit);

    // subreport templates
    try {
      // Each subreport is a compiled template read from the classpath and passed through I18n.i18n
      // before it is stored as a parameter.
      JasperReport dailySums = (JasperReport) JRLoader.loadObject(
        getClass().getResourceAsStream("/si/quasara/blagajna/user/gui/worklog/worklog_daily_sums_subreport.jasper"));
      I18n.i18n(dailySums);
      params.put("dailySumsSubreport", dailySums);

      JasperReport eventDataSource = (JasperReport) JRLoader.loadObject(
        getClass().getResourceAsStream("/si/quasara/blagajna/user/gui/worklog/worklog_report_events_subreport.jasper"));
      I18n.i18n(eventDataSource);
      params.put("eventsSubreport", eventDataSource);

      JasperReport stateSums = (JasperReport) JRLoader.loadObject(
        getClass().getResourceAsStream("/si/quasara/blagajna/user/gui/worklog/worklog_report_statesum_subreport.jasper"));
      I18n.i18n(stateSums);
      params.put("stateSumsSubreport", stateSums);

      JasperReport stateTypesSums = (JasperReport) JRLoader.loadObject(
        getClass().getResourceAsStream("/si/quasara/blagajna/user/gui/worklog/worklog_report_state_type_sum_subreport.jasper"));
      I18n.i18n(stateTypesSums);
      params.put("stateTypesSumsSubreport", stateTypesSums);

    } catch (JRException e) {
      // A JRException from any of the four loads is rethrown unchecked, so the method never
      // returns a partly filled map.
      throw new RuntimeException(e);
    }

    // daily sums
    JRRewindableDataSource dailySumsDataSource = new JRRewindableDataSource() {
      // Stays null until the first next(), so the map is read when the report iterates it, not
      // when getParameters runs.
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
        }
        return false;
      }

      @Override
      public Object getFieldValue(JRField jrField) throws JRException {
        // The date is returned as a Date object, while the main source returns its own date field
        // as formatted text.
        if ("date".equals(jrField.getName())) {
          return row.getKey();
        }
        else if ("sumOfTime".equals(jrField.getName()) && row.getValue().getDailySums() != null) {
          // Only the AT_WORK total of the day is exposed; the result is null when the day has no
          // daily sums.
          return row.getValue().getDailySums().get(WorkLogStateType.AT_WORK);
        }
        return null;
      }

      @Override
      public void moveFirst() throws JRException {
        // Rewinding reads the field again, so if MyDataSource.moveFirst has replaced the map, the
        // new map is iterated.
        iter = dailySumsAllUsers.entrySet().iterator();
      }
    };
    params.put("dailySumsSubreportDataSource", dailySumsDataSource);
    return params;
  }

  @Override
  public JRDataSource getDataSource() {
    // A new instance is built on every call, so the queries and calculations run again each time.
    return new MyDataSource();
  }

  /**
   * Main data source: builds all report lines in its constructor and then walks their keys in
   * sorted order.
   */
  public class MyDataSource implements JRRewindableDataSource {
    private Map<WorkLogReportLineKey, WorkLogReportLine> dataMap = new HashMap<>();
    /**
     * Maps a party id to the gross invoice total of that sales agent, in the base currency.
     */
    private Map<Long, Money> revenueMap = new HashMap<>();
    private Iterator<WorkLogReportLineKey> iterator;
    private WorkLogReportLine line;
    private WorkLogReportLineKey key;
    /**
     * A sorted copy of the keys, so every rewind replays the lines in the same order.
     */
    private List<WorkLogReportLineKey> keyList;

    public MyDataSource() {
      // if no users were selected - select all
      if (users.isEmpty()) {
        // This reassigns the outer users field, so the loaded list stays in place for later data
        // sources.
        users = UserDAO.getInstance(getSession()).findAll(false, false);
      }
      if (showOnlyFullTimeEmployees) {
        // The filter runs after the empty-list fallback, so it also applies when all users were
        // loaded.
        users = getOnlyFullTimeEmployees(users);
      }

      if (showRevenues) {
        // A list with one interval, in the form the Hql helpers take.
        List<DateTimeInterval> dateTimeIntervals = new ArrayList<>(Collections.singleton(new DateTimeInterval(fromDateTime, toDateTime)));
        Query q = getSession().createQuery(
          "SELECT o.salesAgentParty.id, i.grossTotal\n" +
            "FROM Invoice i \n" +
            "JOIN i.order o \n" +
            "WHERE i.cancelled = false \n" +
            DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateTimeIntervals, "i.documentTimestamp") +
            (users.isEmpty() ? "" : "AND o.salesAgentParty IN (:salesAgents) \n")
        );
        // Binds the parameters used in the interval condition built above.
        DateTimeInterval.Hql.setQueryParameters(q, dateTimeIntervals);
        if (!users.isEmpty()) {
          q.setParameterList("salesAgents", StatisticsUtils.getPartiesFromUserList(users));
        }
        Currency baseCurrency = OrganizationUnitSettings.getInstance().getCurrency();
        Iterator iter = q.iterate();
        while (iter.hasNext()) {
          Object[] row = (Object[]) iter.next();
          Long partyId = (Long) row[0];
          Money val = (Money) row[1];
          // Currencies are compared by reference; other currencies are converted so that all sums
          // can be added together.
          if (val.getCurrency() != baseCurrency) {
            val = CurrencyConverter.exchange(val, baseCurrency);
          }
          // Totals add up per party, for example invoices of 10 and 15 for the same party give 25.
          if (revenueMap.containsKey(partyId)) {
            Money sum = revenueMap.get(partyId).add(val);
            revenueMap.put(partyId, sum);
          }
          else {
            revenueMap.put(partyId, val);
          }
        }
      }

      for (User user : users) {
        // The user is loaded through the report's session before calculateWorkLog reads it.
        user = (User) HibernateUtils.loadInSession(getSession(), user);
        WorkLogUtils.calculateWorkLog(user, fromDateTime, toDateTime, organizationUnits, dataMap, printEvents,
            dailySumsAllUsers, getSession(), groupByRole);
      }
      // Collections.sort needs WorkLogReportLineKey to be comparable; the lines appear in that key
      // order.
      keyList = new ArrayList<>(dataMap.keySet());
      Collections.sort(keyList);
      iterator = keyList.iterator();
    }

    private List<User> getOnlyFullTimeEmployees(List<User> users) {
      List<User> fullTimeUsers = new ArrayList<>();
      for (User user : users) {
        // Every user here must have a non-null employment, or this throws.
        if (user.getEmployment().getType() == Employment.EmploymentType.FULL_TIME) {
          fullTimeUsers.add(user);
        }
      }
      return fullTimeUsers;
    }

    @Override
    public boolean next() throws JRException {
      // key and line move forward together, and getFieldValue reads both.
      if (!iterator.hasNext()) {
        return false;
      }
      key = iterator.next();
      line = dataMap.get(key);
      return true;
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
      if ("eventsDataSource".equals(jrField.getName())) {
        // This source reads the enclosing line field when it iterates, not when it is created, so
        // it has to be used up before next() moves on to another line.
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
            }
            return false;
          }

          @Override
          public Object getFieldValue(JRField jrField) throws JRException {
            if ("time".equals(jrField.getName())) {
              // Events are shown by their clock time, and intervals by their length; any other
              // entry type gives null.
              if (row instanceof WorkLogEvent) {
                return I18n.i18n(row.getDate(), DateFormatKey.HOUR_MINUTE);
              }
              else if (row instanceof WorkLogInterval) {
                return formatDuration(((WorkLogInterval) row).getDuration());
              }
            }
            else if ("description".equals(jrField.getName())) {
              if (row instanceof WorkLogEvent) {
                // Both entry kinds are described by their localized type.
                return ((WorkLogEvent) row).getType().toLocalizedString();
              }
              else if (row instanceof WorkLogInterval) {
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
      else if ("test".equals(jrField.getName())) {
        return new Money(new BigDecimal(2));
      }
      else if ("user".equals(jrField.getName())) {
        return key.getUser().getParty().getName();
      }
      else if ("role".equals(jrField.getName())) {
        // Lines with no role get a localized placeholder instead of a name.
        if (key.getRole() == null) {
          return I18n.i18n("WorkLogReport.WithoutRole", "* without role");
        }
        else {
          return key.getRole().getName();
        }
      }
      else if ("revenue".equals(jrField.getName())) {
        // When revenues are off, this falls through and returns null; users with no invoices get a
        // zero amount.
        if (showRevenues) {
          Long partyId = key.getUser().getParty().getId();
          if (revenueMap.containsKey(partyId)) {
            return revenueMap.get(partyId);
          }
          else {
            return new Money(new BigDecimal(0));
          }
        }
      }
      else if ("stateSums".equals(jrField.getName())) {
        return line.getDailySums();
      }
      else if ("date".equals(jrField.getName())) {
        // Returned as short-date text.
        return I18n.i18n(key.getDay(), DateFormatKey.SHORT_DATE);
      }
      return null;
    }

    @Override
    public void moveFirst() throws JRException {
      // Rewinding rebuilds the iterator from keyList and swaps the shared daily map for a new
      // TreeMap with the same entries.
      iterator = keyList.iterator();
      dailySumsAllUsers = new TreeMap<>(dailySumsAllUsers);
    }

    public Map<WorkLogReportLineKey, WorkLogReportLine> getReportData() {
      // Returns the live map, not a copy.
      return dataMap;
    }
  }

  /**
   * Splits minutes into whole hours and the rest, with the minutes padded to two digits: 135 gives
   * "2h15m" and 5 gives "0h05m".
   */
  public static String formatDuration(int min) {
    if (min == 0) {
      return String.format("%dh%02dm", 0L, 0L);
    }
    long h = min / 60;
    long m = min % 60;
    return String.format("%dh%02dm", h, m);
  }

  public static String formatDuration(Long minutes) {
    // A null value gives null; otherwise the Long is narrowed to int and handed to the int
    // overload.
    return (minutes == null) ? null : formatDuration(Integer.valueOf(minutes.intValue()));
  }
}
