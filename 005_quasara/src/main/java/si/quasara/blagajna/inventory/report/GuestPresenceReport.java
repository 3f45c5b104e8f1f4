/*
 * Counts guest arrivals and overnight stays per citizenship country over a date interval for a
 * JasperReports template. The query runs only when getDataSource builds a MyDataSource. That
 * constructor also writes the fromDate and toDate parameters into the shared map, so getParameters
 * holds them only after getDataSource has been called. Rows are folded into a map sorted by
 * country, which is then walked key by key. The current country is kept in the outer field key,
 * which next() sets and getFieldValue reads.
 */
package si.quasara.blagajna.inventory.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;
import org.hibernate.Session;

import static si.quasara.blagajna.common.I18n.i18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import static si.quasara.common.util.DateUtils.getDaysDiff;
import static si.quasara.common.util.DateUtils.getNextDay;
import static si.quasara.common.util.DateUtils.truncToDate;

public class GuestPresenceReport extends AbstractReportData {

	private Map<String, Object> parameters = new HashMap<>();
	private DateTimeInterval dateInterval;
	/**
	 * Country of the current report row. It is valid only after next() has returned true.
	 */
	private Country key;

	public GuestPresenceReport(DateTimeInterval dateInterval) {
		super("/si/quasara/blagajna/inventory/report/GuestPresenceReport.jasper");
		this.dateInterval = dateInterval;
	}

	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource();
	}

	private class MyDataSource implements JRDataSource {

		/**
		 * Maps each country to a pair of (arrivals, overnight stays). The TreeMap makes countries
		 * come out in Country's natural order.
		 */
		SortedMap<Country, Pair<Integer, Integer>> dataMap = new TreeMap<>();
		Iterator<Country> iterator;
		
		public MyDataSource() {
			Session session = HibernateUtils.createSession();
			try {
				parameters.put("fromDate", i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATETIME));
				parameters.put("toDate", i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATETIME));
				// Selects presences that overlap the interval: they start before its end and are
				// either still open or end after its start.
				Query query = session.createQuery("SELECT p.citizenship, gp.dateInterval.fromDate, gp.dateInterval.toDate \n"
						+ "FROM GuestPresence gp \n"
						+ "JOIN gp.guest g \n"
						+ "JOIN g.party p \n"
						+ "WHERE gp.dateInterval.fromDate < :toDate \n"
						+ "AND (gp.dateInterval.toDate IS NULL OR gp.dateInterval.toDate > :fromDate)");
				query.setTimestamp("toDate", dateInterval.getToDate());
				query.setTimestamp("fromDate", dateInterval.getFromDate());
				Iterator iterate = query.iterate();
				while (iterate.hasNext()) {
					Object[] row = (Object[]) iterate.next();
					Country country = (Country) row[0];
					Date from = (Date) row[1];
					Date to = (Date) row[2];
					// An arrival is counted only when the presence starts inside the interval. A
					// stay that began earlier adds nights but no arrival.
					boolean arrival = dateInterval.contains(from);
					int overnightStays = calculateOvernightStays(from, to, dateInterval);
					// A country seen for the first time gets a (0, 0) pair, which is then updated
					// in place.
					Pair<Integer, Integer> aggregates = dataMap.get(country);
					if (aggregates == null) {
						aggregates = new Pair<>(0, 0);
						dataMap.put(country, aggregates);
					}
					if (arrival) {
						aggregates.setFirst(aggregates.getFirst() + 1);
					}
					aggregates.setSecond(aggregates.getSecond() + overnightStays);
				}
				iterator = dataMap.keySet().iterator();
			} finally {
				session.close();
			}
		}

		@Override
		public boolean next() throws JRException {
			// Returns false once every country has been served. key keeps the last country.
			if (! iterator.hasNext()) {
				return false;
			}
			key = iterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			if ("country".equals(field.getName())) {
				return key.toLocalizedString();
			} else if ("arrivals".equals(field.getName())) {
				// dataMap.get(key) is never null here, because key always comes from dataMap's own
				// key set.
				return dataMap.get(key).getFirst();
			} else if ("overnightStays".equals(field.getName())) {
				return dataMap.get(key).getSecond();
			} else {
				return null;
			}
		}

	}

	/**
	 * Clips a presence to the interval, then counts the days between the two dates truncated to
	 * midnight. A presence from the 28th of the previous month is counted from the interval start.
	 * An open presence is counted up to the day after the interval end.
	 */
	public static int calculateOvernightStays(Date fromDate, Date toDate, DateTimeInterval dateInterval) {
		// An open presence, or one ending after the interval, is cut to the day after the interval
		// end, so the last night in the interval is still counted.
		if (toDate == null || toDate.after(dateInterval.getToDate())) {
			//presence does not have a toDate, or is not closed yet, or has a toDate outside of the specified interval
			toDate = getNextDay(dateInterval.getToDate());
		}
		if (fromDate.before(dateInterval.getFromDate())) {
			//presence has fromDate less than specified interval
			fromDate = dateInterval.getFromDate();
		}
		// If the clipped end precedes the clipped start, 0 is returned instead of a negative day
		// count.
		return toDate.before(fromDate) ? 0 : getDaysDiff(truncToDate(fromDate), truncToDate(toDate));
	}

}
