/*
 * Runs one HQL query per instance that counts registrations of the current organization unit
 * within the date interval, grouped by date, offer type and product. Each result row becomes a
 * RegistrationsReportDailyDataRow and is added into the per-type totals as it is read. The rows
 * are then re-sorted using the rows' own locale-aware comparison, and callers get read-only views
 * of both collections.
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

    private final List<RegistrationsReportDailyDataRow> rows = new ArrayList<>();
    private final Map<String, Long> sumsByDailyOfferType = new HashMap<>();
    private DateInterval dateInterval;

    public RegistrationsReportDataSource(Session session, DateInterval dateInterval) {
        this.dateInterval = dateInterval;
        generateData(session, dateInterval);
    }

    public void generateData(Session session, DateInterval dateInterval) {
        DateTimeInterval dateTimeInterval = new DateTimeInterval(dateInterval);
        // The LEFT JOINs keep registrations that have no offer type or product; a missing product
        // name is turned into an empty string below, while a missing type name stays null.
        Query query = session.createQuery(
                "SELECT r.date, dot.name, cp.name, count(*) FROM Registration r LEFT JOIN r.dailyOfferType dot LEFT JOIN r.catalogProduct cp " +
                DateTimeInterval.Hql.createDateIntervalCondition(" WHERE ", dateTimeInterval, "r.date") +
                "AND r.organizationUnit = :organizationUnit " +
                "GROUP BY r.date, dot.id, dot.name, cp.id, cp.name " +
                "ORDER BY r.date, dot.name, cp.name"

        ).setParameter("organizationUnit", Party.currentOrganizationUnit());
        // Binds the interval's date parameters that the generated WHERE condition refers to; the
        // organization unit parameter is set separately just above.
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
        for (Object[] row : (List<Object[]>) query.list()) {
            RegistrationsReportDailyDataRow dataRow = new RegistrationsReportDailyDataRow((Date)row[0], (String)row[1], StringUtils.emptyIfNull((String)row[2]), (Long)row[3]);
            rows.add(dataRow);
            increaseSum(dataRow);
        }
        Collections.sort(rows);
    }

    /**
     * Starts a type at 0 the first time it is seen, then adds the row's count; e.g. counts 2 and 3
     * for Lunch give Lunch = 5.
     */
    private void increaseSum(RegistrationsReportDailyDataRow row) {
        String dailyOfferTypeName = row.getDailyOfferTypeName();
        if (!sumsByDailyOfferType.containsKey(dailyOfferTypeName)) {
            sumsByDailyOfferType.put(dailyOfferTypeName, 0L);
        }
        sumsByDailyOfferType.put(dailyOfferTypeName, sumsByDailyOfferType.get(dailyOfferTypeName) + row.getAmount());
    }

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
