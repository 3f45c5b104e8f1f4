/*
 * Counts registrations per day for the current organization unit over a date interval and totals
 * them by daily offer type for a report. The constructor stores the interval and runs
 * generateData, which fills rows and sumsByDailyOfferType together. The getters return read-only
 * views of both.
 */
package si.quasara.blagajna.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;

public class RegistrationsReportDataSource {
    private final List<RegistrationsReportDailyDataRow> rows = new ArrayList<RegistrationsReportDailyDataRow>();
    private final Map<String, Long> sumsByDailyOfferType = new HashMap<String, Long>();
    private DateInterval dateInterval;

    public RegistrationsReportDataSource(Session session, DateInterval dateInterval) {
        this.dateInterval = dateInterval;

        generateData(session, dateInterval);
    }

    /**
     * Calling this again appends to the existing rows and sums rather than replacing them.
     * getDateInterval still returns the interval given to the constructor.
     */
    public void generateData(Session session, DateInterval dateInterval) {
        DateTimeInterval dateTimeInterval = new DateTimeInterval(dateInterval);
        // Counts registrations per date, offer type and product. The LEFT JOINs keep registrations
        // that have no offer type or product, and their names come back null. Grouping by id as
        // well keeps two offer types or products that share a name on separate rows.
        Query query = session.createQuery(
                "SELECT r.date, dot.name, cp.name, count(*) FROM Registration r " +
                "LEFT JOIN r.dailyOfferType dot " +
                "LEFT JOIN r.catalogProduct cp " +
                DateTimeInterval.Hql.createDateIntervalCondition(" WHERE ", dateTimeInterval, "r.date") +
                "AND r.organizationUnit = :organizationUnit " +
                "GROUP BY r.date, dot.id, dot.name, cp.id, cp.name " +
                "ORDER BY r.date, dot.name, cp.name")
                .setParameter("organizationUnit", Party.currentOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);

        for (Object[] row : (List<Object[]>) query.list()) {
            // A null product name becomes an empty string. A null offer-type name is kept as is
            // and becomes a null key in the sums map.
            RegistrationsReportDailyDataRow dataRow = new RegistrationsReportDailyDataRow((Date) row[0], (String) row[1], StringUtils.emptyIfNull((String) row[2]), (Long) row[3]);
            rows.add(dataRow);
            increaseSum(dataRow);
        }

        // Sorts by the row type's natural ordering once all rows are summed, so the totals do not
        // depend on the order.
        Collections.sort(rows);
    }

    /**
     * Adds the row's count to its offer type's total, starting from 0. For example, two rows for
     * one type with amounts 3 and 5 give a total of 8.
     */
    private void increaseSum(RegistrationsReportDailyDataRow row) {
        String dailyOfferTypeName = row.getDailyOfferTypeName();

        if (!sumsByDailyOfferType.containsKey(dailyOfferTypeName)) {
            sumsByDailyOfferType.put(dailyOfferTypeName, 0L);
        }

        sumsByDailyOfferType.put(dailyOfferTypeName, sumsByDailyOfferType.get(dailyOfferTypeName) + row.getAmount());
    }

    /**
     * These unmodifiable views also show rows and sums added by later generateData calls.
     */
    public List<RegistrationsReportDailyDataRow> getRows() {
        return Collections.unmodifiableList(rows);
    }

    public Map<String, Long> getSumsByDailyOfferType() {
        return Collections.unmodifiableMap(sumsByDailyOfferType);
    }

    public DateInterval getDateInterval() {
        return dateInterval;
    }
}
