/*
 * Loads daily meal registration counts for the current organization unit within a date interval.
 * It also keeps a running total per daily offer type name. The constructor runs one grouped HQL
 * query and turns each result row into a daily data row while adding its amount to that type's
 * sum. Callers read the results through unmodifiable views.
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

    /**
     * Calling this again adds to the existing rows and sums rather than replacing them, and it
     * does not change the stored dateInterval.
     */
    public void generateData(Session session, DateInterval dateInterval) {
        DateTimeInterval dateTimeInterval = new DateTimeInterval(dateInterval);
        // LEFT JOINs keep registrations that have no offer type or no product. Grouping by id as
        // well as name keeps two types that share a name as separate rows for the same date.
        Query query = session.createQuery("SELECT r.date, dot.name, cp.name, count(*) "
                + "FROM MealRegistration r LEFT JOIN r.dailyOfferType dot LEFT JOIN r.catalogProduct cp "
                + DateTimeInterval.Hql.createDateIntervalCondition(" WHERE ", dateTimeInterval, "r.date")
                + "AND r.organizationUnit = :organizationUnit "
                + "GROUP BY r.date, dot.id, dot.name, cp.id, cp.name "
                + "ORDER BY r.date, dot.name, cp.name")
                .setParameter("organizationUnit", Party.currentOrganizationUnit());
        // The interval parameters are bound after the HQL string is built, because the condition
        // helper only inserts their placeholders.
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);

        for (Object[] row : (List<Object[]>) query.list()) {
            // A missing offer type or product name becomes an empty string.
            RegistrationsReportDailyDataRow dataRow = new RegistrationsReportDailyDataRow((Date) row[0], StringUtils.emptyIfNull((String) row[1]), StringUtils.emptyIfNull((String) row[2]), (Long) row[3]);
            rows.add(dataRow);
            increaseSum(dataRow);
        }

        // The rows are sorted again by their own natural ordering, which replaces the order the
        // query returned.
        Collections.sort(rows);
    }

    private void increaseSum(RegistrationsReportDailyDataRow row) {
        String dailyOfferTypeName = row.getDailyOfferTypeName();
        // Registrations without a type are summed under the empty name.
        if(!sumsByDailyOfferType.containsKey(dailyOfferTypeName)) {
            sumsByDailyOfferType.put(dailyOfferTypeName, 0L);
        }
        // Example: two rows for "Lunch" with amounts 3 and 2 leave the sum for "Lunch" at 5.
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
