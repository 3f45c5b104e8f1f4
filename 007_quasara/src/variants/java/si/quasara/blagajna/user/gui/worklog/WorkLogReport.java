/*
 * Builds the parameters and data sources that a JasperReports work-log report needs for a
 * date-time range and a list of users. The constructor only stores the options. getParameters
 * loads and localizes four compiled subreports and adds a data source over dailySumsAllUsers.
 * getDataSource creates MyDataSource, whose constructor does all the querying and fills both the
 * per-row lines and the shared daily sums through WorkLogUtils.calculateWorkLog. The daily sums
 * source reads that shared field only when first iterated, so it shows whatever MyDataSource has
 * added to it by then.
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
	 * Passed unchanged to the report as the validationHourLimit parameter; the shorter constructor
	 * sets it to 24.
	 */
	private int validationHourLimit;
	private Set<Party> organizationUnits;

	/**
	 * Per-day totals for all users, kept in ascending date order by the TreeMap. MyDataSource's
	 * constructor fills it and the daily sums subreport data source reads it.
	 */
	private SortedMap<Date, WorkLogReportLineSum> dailySumsAllUsers = new TreeMap<>();

	public WorkLogReport(List<User> users, DateTimeInterval dateInterval, boolean printEvents,
						boolean printDailySummary, boolean groupByRole, Set<Party> organizationUnits) {
		// Defaults: revenues hidden, an hour limit of 24, and no full-time filter.
		this(users, dateInterval, printEvents, printDailySummary, groupByRole, false, organizationUnits, 24, false);
	}

	public WorkLogReport(List<User> users, DateTimeInterval dateInterval, boolean printEvents,
						 boolean printDailySummary, boolean groupByRole, boolean showRevenues, Set<Party> organizationUnits,
						 int validationHourLimit, boolean showOnlyFullTimeEmployees) {
		// Hands the compiled main report's classpath path and a localized title, with an English
		// fallback, to the base class.
		super("/si/quasara/blagajna/user/gui/worklog/worklog_report.jasper",
				I18n.i18n("WorkLogReport.Title", "Work log report"));
		this.fromDateTime = dateInterval.getFromDate();
		this.toDateTime = dateInterval.getToDate();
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
		Map<String, Object> parameters = new HashMap<String, Object>();

		parameters.put("printEvents", this.printEvents);
		parameters.put("printDailySummary", this.printDailySummary);
		// Dates reach the report as formatted short date-time text, not as Date objects.
		parameters.put("from", I18n.i18n(this.fromDateTime, DateFormatKey.SHORT_DATETIME));
		parameters.put("to", I18n.i18n(this.toDateTime, DateFormatKey.SHORT_DATETIME));
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		// The selected organization units become one string built from their name property, with
		// newlines.
		parameters.put("allOrgUnits", StringUtils.build(this.organizationUnits, "\n", "\n", "name"));
		parameters.put("groupByRole", this.groupByRole);
		parameters.put("showRevenues", this.showRevenues);
		parameters.put("validationHourLimit", this.validationHourLimit);

		// Each subreport is loaded from the classpath, localized in place, and stored under the
		// parameter name the main report looks up. A JRException is wrapped because getParameters
		// declares no checked exceptions.
		try {
			String resourceName = "/si/quasara/blagajna/user/gui/worklog/worklog_daily_sums_subreport.jasper";
			JasperReport dailySumsSubreport = (JasperReport) JRLoader.loadObject(this.getClass().getResourceAsStream(resourceName));
			I18n.i18n(dailySumsSubreport);
			parameters.put("dailySumsSubreport", dailySumsSubreport);

			resourceName = "/si/quasara/blagajna/user/gui/worklog/worklog_report_events_subreport.jasper";
			JasperReport eventsSubreport = (JasperReport) JRLoader.loadObject(this.getClass().getResourceAsStream(resourceName));
			I18n.i18n(eventsSubreport);
			parameters.put("eventsSubreport", eventsSubreport);

			resourceName = "/si/quasara/blagajna/user/gui/worklog/worklog_report_statesum_subreport.jasper";
			JasperReport stateSumsSubreport = (JasperReport) JRLoader.loadObject(this.getClass().getResourceAsStream(resourceName));
			I18n.i18n(stateSumsSubreport);
			parameters.put("stateSumsSubreport", stateSumsSubreport);

			resourceName = "/si/quasara/blagajna/user/gui/worklog/worklog_report_state_type_sum_subreport.jasper";
			JasperReport stateTypesSumsSubreport = (JasperReport) JRLoader.loadObject(this.getClass().getResourceAsStream(resourceName));
			I18n.i18n(stateTypesSumsSubreport);
			parameters.put("stateTypesSumsSubreport", stateTypesSumsSubreport);
		} catch (JRException jre) {
			throw new RuntimeException(jre);
		}

		// Yields one row per day of dailySumsAllUsers, in ascending date order, with the fields
		// "date" and "sumOfTime".
		parameters.put("dailySumsSubreportDataSource", new JRRewindableDataSource() {
			private Iterator<Map.Entry<Date, WorkLogReportLineSum>> iter;

			public Map.Entry<Date, WorkLogReportLineSum> row;

			@Override
			public boolean next() throws JRException {
				// The iterator is created on the first call rather than at construction, so it
				// reads the map the field holds at that moment.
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

				if ("date".equals(field.getName())) {
					return row.getKey();
				} else if ("sumOfTime".equals(field.getName())) {
					// Returns the AT_WORK total for the day, or null when the day has no sums map
					// or no AT_WORK entry.
					if (row.getValue().getDailySums() != null) {
						return row.getValue().getDailySums().get(WorkLogStateType.AT_WORK);
					}
				}

				return null;
			}

			@Override
			public void moveFirst() throws JRException {
				// Takes a new iterator from the current field value, which MyDataSource.moveFirst
				// may have replaced.
				iter = dailySumsAllUsers.entrySet().iterator();
			}
		});

		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {

		return new MyDataSource();
	}

	/**
	 * Main report data source with one row per WorkLogReportLineKey in sorted key order. The
	 * constructor does all the work, and next and getFieldValue only walk the prepared data.
	 */
	public class MyDataSource implements JRRewindableDataSource {

		/**
		 * Lines keyed by user, role and day, filled by calculateWorkLog, plus each sales agent's
		 * party id mapped to the summed gross total of their invoices.
		 */
		private Map<WorkLogReportLineKey, WorkLogReportLine> dataMap = new HashMap<>();
		private Map<Long,Money>  revenueMap = new HashMap<>();
		private Iterator<WorkLogReportLineKey> iterator;
		private WorkLogReportLine line;
		private WorkLogReportLineKey key;
		private List<WorkLogReportLineKey> keyList;

		public MyDataSource() {

			// An empty user list means all users. This overwrites the outer field, so every later
			// step uses the loaded list.
			if (users.isEmpty()) {
				users = UserDAO.getInstance(getSession()).findAll(false, true);
			}

			// The filter runs after the empty-list expansion, so it also applies when all users
			// were loaded.
			if (WorkLogReport.this.showOnlyFullTimeEmployees) {
				users = getOnlyFullTimeEmployees(WorkLogReport.this.users);
			}

			if (WorkLogReport.this.showRevenues) {
				// The single from-to interval is wrapped in a list because the HQL helpers take a
				// list of intervals.
				final List<DateTimeInterval> dateIntervals = new ArrayList<>(Collections.singleton(new DateTimeInterval(fromDateTime, toDateTime)));

				// Selects the sales agent party id and gross total of every non-cancelled invoice
				// in the interval. It is limited to the users' parties only when users remain,
				// since the filter above can empty the list.
				Query query = getSession().createQuery("SELECT o.salesAgentParty.id, i.grossTotal\n" +
						"FROM Invoice i \n" +
						"JOIN i.order o \n" +
						"WHERE i.cancelled = false \n" +
						DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp") +
						(WorkLogReport.this.users.isEmpty() ? "" : "AND o.salesAgentParty IN (:salesAgents) \n"));

				DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
				if(!WorkLogReport.this.users.isEmpty()){
					query.setParameterList("salesAgents", StatisticsUtils.getPartiesFromUserList(WorkLogReport.this.users));
				}
				
				Currency defaultCurrency = OrganizationUnitSettings.getInstance().getCurrency();
				
				Iterator iterator = query.iterate();
				while(iterator.hasNext()) {
					Object[] row = (Object[]) (Object[]) iterator.next();

					Long key = (Long) row[0];
					Money amount = (Money) row[1];

					// Converts amounts to the organization's currency so each party's total is
					// summed in one currency.
					if(amount.getCurrency() != defaultCurrency){
						amount = CurrencyConverter.exchange(amount, defaultCurrency);
					}

					// Accumulates per party. For example, invoices of 10 and 15 for party 7 leave
					// 25 under key 7.
					if(revenueMap.containsKey(key)){
						amount = revenueMap.get(key).add(amount);
					}

					revenueMap.put(key, amount);
				}
			}

			for (User user : users) {
				// Each user is reloaded in the current Hibernate session before its work log is
				// calculated.
				user = (User) HibernateUtils.loadInSession(getSession(), user);


				// The same dataMap and dailySumsAllUsers are passed for every user, so lines and
				// daily totals accumulate across all users.
				WorkLogUtils.calculateWorkLog(
						user,
						WorkLogReport.this.fromDateTime,
						WorkLogReport.this.toDateTime,
						WorkLogReport.this.organizationUnits,
						dataMap,
						WorkLogReport.this.printEvents,
						dailySumsAllUsers,
						getSession(),
						WorkLogReport.this.groupByRole
				);
			}

			// Keys are sorted by their natural ordering. keyList is kept so that moveFirst can
			// restart without rebuilding.
			keyList = new ArrayList<>(dataMap.keySet());
			Collections.sort(keyList);
			iterator = keyList.iterator();
		}

		/**
		 * Keeps only users whose employment is set and is FULL_TIME. Users with no employment are
		 * dropped.
		 */
		private List<User> getOnlyFullTimeEmployees(List<User> users) {
			List<User> list = new ArrayList<>();

			for (User user : users) {
				if (user.getEmployment() != null && user.getEmployment().getType() == Employment.EmploymentType.FULL_TIME) {
					list.add(user);
				}
			}

			return list;
		}

		@Override
		public boolean next() throws JRException {
			if (!iterator.hasNext()) {
				return false;
			}

			// key and line hold the current row that getFieldValue reads.
			key = iterator.next();
			line = dataMap.get(key);
			return true;
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {

			// Returns a nested source over the current line's entries. It reads the outer line
			// field on its first next and on each rewind, not when it is created.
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
							this.row = iter.next();
							return true;
						} else {
							return false;
						}
					}

					@Override
					public Object getFieldValue(JRField field) throws JRException {

						// Events show their clock time as hours and minutes, intervals show their
						// duration as text, and any other entry type gives null.
						if ("time".equals(field.getName())) {
							if (this.row instanceof WorkLogEvent) {
								return I18n.i18n(this.row.getDate(), DateFormatKey.HOUR_MINUTE);
							} else if (this.row instanceof WorkLogInterval) {
								return formatDuration(((WorkLogInterval) this.row).getDuration());
							}

						} else if ("description".equals(field.getName())) {
							if (this.row instanceof WorkLogEvent) {
								return ((WorkLogEvent) this.row).getType().toLocalizedString();
							} else if (this.row instanceof WorkLogInterval) {
								return ((WorkLogInterval) this.row).getType().toLocalizedString();
							}
						}

						return null;
					}

					@Override
					public void moveFirst() throws JRException {
						iter = line.getEntries().iterator();
					}
				};
			} else if ("test".equals(jrField.getName())) {
				return new Money(new BigDecimal(2));

			} else if ("user".equals(jrField.getName())) {
				// The user column shows the name of the key's user's party.
				return key.getUser().getParty().getName();
			} else if ("role".equals(jrField.getName())) {
				// Rows without a role get a localized placeholder label instead of a name.
				if (key.getRole() == null) {
					return I18n.i18n("WorkLogReport.WithoutRole", "* without role");
				} else {
					return key.getRole().getName();
				}
			} else if ("revenue".equals(jrField.getName())) {
				// Users with no matching invoices get a zero Money. When revenues are off, this
				// branch falls through and returns null.
				if(showRevenues) {
					Long id = key.getUser().getParty().getId();
					if (revenueMap.containsKey(id)) {
						return revenueMap.get(id);
					}

					return new Money(new BigDecimal(0));
				}
			}else if ("stateSums".equals(jrField.getName())) {
				// The line's sums map is passed to the report as it is.
				return this.line.getDailySums();
			} else if ("date".equals(jrField.getName())) {
				// The row's day is shown as a short date string.
				return I18n.i18n(key.getDay(), DateFormatKey.SHORT_DATE);
			}

			return null;
		}

		@Override
		public void moveFirst() throws JRException {
			iterator = keyList.iterator();
			// Rewinding keeps the row keys and replaces the shared daily sums with a copy of them.
			// The daily sums data source picks up the new map on its next start or rewind.
			dailySumsAllUsers = new TreeMap<Date, WorkLogReportLineSum>(dailySumsAllUsers);
		}

		public Map<WorkLogReportLineKey, WorkLogReportLine> getReportData() {
			return dataMap;
		}

	}

	/**
	 * Splits total minutes into hours and zero-padded minutes. For example, 125 gives 125/60=2 and
	 * 125%60=5, so "2h05m". Zero gives "0h00m".
	 */
	public static String formatDuration(int durationInMinutes) {
		if (durationInMinutes == 0) {
			return String.format("%dh%02dm", 0, 0);
		}

		int hours = durationInMinutes / 60;
		int minutes = durationInMinutes % 60;
		return String.format("%dh%02dm", hours, minutes);
	}

	public static String formatDuration(Long durationInMinutes) {
		// A null duration stays null. Otherwise the Long is narrowed with intValue before
		// formatting.
		return durationInMinutes == null ? null : formatDuration(durationInMinutes.intValue());
	}
}
