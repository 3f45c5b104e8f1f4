/*
 * Gathers, per party and within one date interval, communication counts and durations, the number
 * of non-deleted work orders, and summed work-order-line quantities per metric. gatherStatistics
 * opens a Hibernate session and runs the communication pass, the work-order count query and the
 * metric query in turn. Each pass merges its figures into the shared party-to-Entry map through
 * getEntryFor. The groupByEmployees flag decides whether work orders are grouped by worker or by
 * customer, and whether communications count for the initiator and recipient or for the customer.
 */
package si.quasara.blagajna.crm.report;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.crm.data.common.Communication;

public class EmployeeWorkLoadReportGenerator {

    /**
     * Holds one Entry per party across all passes. It is never cleared, so a second
     * gatherStatistics call on the same instance adds to the first run's totals.
     */
    private Map<Party, Entry> map = new HashMap<Party, Entry>();
    private DateTimeInterval dateInterval;
    private boolean groupByEmployees;

    /**
     * The interval and grouping are stored in fields because the passes and getEntryFor read them
     * from there. The result is a new set of the map's values, and the session is closed even if a
     * pass throws.
     */
    public Set<Entry> gatherStatistics(DateTimeInterval dateInterval, boolean groupByEmployees) {
        this.dateInterval = dateInterval;
        this.groupByEmployees = groupByEmployees;
        Session session = HibernateUtils.createSession();
        try {
            gatherCommunicationStatistics(session);
            gatherWorkOrderStatistics(session);
            gatherWorkOrderMetricStatistics(session);
            return new HashSet<Entry>(map.values());
        } finally {
            session.close();
        }
    }

    /**
     * Loads every communication stamped within the interval and updates the Entry of each party
     * involved.
     */
    private void gatherCommunicationStatistics(Session session) {
        RowProcessor<Communication> rowProcessor = new CommunicationRowProcessor();
        Criteria criteria = session.createCriteria(Communication.class);
        addDateIntervalCriteria(criteria, dateInterval);
        List<Communication> list = criteria.list();
        for (Communication communication : list)
            rowProcessor.processRow(communication);
    }

    @SuppressWarnings("deprecation")
    private void addDateIntervalCriteria(Criteria criteria, DateTimeInterval dateInterval)
    {
        // Criteria between includes both bounds, so a communication stamped exactly at either end
        // of the interval is counted.
        criteria.add(Expression.between("timestamp", dateInterval.getFromDate(), dateInterval.getToDate()));
    }

    @SuppressWarnings("unchecked")
    private void gatherWorkOrderProductStatistics(Session session) {
        // Vsi delovni nalogi (samo veljavni, tisti ki niso izbrisani) v danem intervalu, agregirani po uporabnikih in tudi po strankah:
        Query query = session.createQuery("SELECT "+getPartyIdColumn()+", wol.productType.id, sum(wol.quantity), sum(wol.billableQuantity) " +
                "FROM WorkOrderLine wol " +
                "JOIN wol.workOrder wo " +
                "WHERE wo.deleted = false " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "wo.timestamp")+" " +
                "GROUP BY "+getPartyIdColumn()+", wol.productType.id");
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        List<Object[]> list = query.list();
        for (Object[] row : list) {
            Party party = (Party) session.get(Party.class, (Long) row[0]);
            ProductType productType = (ProductType) session.get(ProductType.class, (Long) row[1]);
            BigDecimal quantity = (BigDecimal) row[2];
            BigDecimal billableQuantity = (BigDecimal) row[3];
            Entry entry = getEntryFor(party);
            entry.addProduct(productType, quantity, billableQuantity);
        }
    }

    /**
     * The same expression is used in both SELECT and GROUP BY, so in both queries the party id
     * comes back as row[0].
     */
    private String getPartyIdColumn() {
        return groupByEmployees?"wo.worker.party.id":"wo.customer.party.id";
    }

    @SuppressWarnings("unchecked")
    private void gatherWorkOrderMetricStatistics(Session session) {
        // Sums line quantities per party and per metric of each line's product type, over
        // non-deleted work orders in the interval; e.g. lines of two product types with the same
        // metric, 3 and 2, come back as one row with 5.
        Query query = session.createQuery("SELECT "+getPartyIdColumn()+", wol.productType.metric.id, sum(wol.quantity), sum(wol.billableQuantity) " +
                "FROM WorkOrderLine wol " +
                "JOIN wol.workOrder wo " +
                "WHERE wo.deleted = false " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "wo.timestamp")+" " +
                "GROUP BY "+getPartyIdColumn()+", wol.productType.metric.id");
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        List<Object[]> list = query.list();
        // Ids from the row are turned back into entities with session.get while the session is
        // still open.
        for (Object[] row : list) {
            Party party = (Party) session.get(Party.class, (Long) row[0]);
            Metric metric = (Metric) session.get(Metric.class, (Long) row[1]);
            BigDecimal quantity = (BigDecimal) row[2];
            BigDecimal billableQuantity = (BigDecimal) row[3];
            Entry entry = getEntryFor(party);
            entry.addMetric(metric, quantity, billableQuantity);
        }
    }

    /**
     * Counts non-deleted work orders per party in the interval and adds each count to what the
     * party's Entry already holds.
     */
    @SuppressWarnings("unchecked")
    private void gatherWorkOrderStatistics(Session session) {
        // Število vseh delovnih nalogov (samo veljavni, tisti ki niso izbrisani) v danem intervalu, razgrupirano po uporabnikih ali strankah:
        Query query = session.createQuery("SELECT "+getPartyIdColumn()+", count(wo.id) " +
                "FROM WorkOrder wo " +
                "WHERE wo.deleted = false " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "wo.timestamp")+" " +
                "GROUP BY "+getPartyIdColumn());
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        List<Object[]> list = query.list();
        for (Object[] row : list) {
            Party party = (Party) session.get(Party.class, (Long) row[0]);
            // HQL count is read as a Long and narrowed to int for the Entry's counter.
            long count = (Long) row[1];
            Entry entry = getEntryFor(party);
            entry.addWorkOrderCount((int) count);
        }
    }

    /**
     * Returns the party's shared Entry, creating it on first use. A null party, or in employee
     * mode a party with no User, gets a new Entry that is not stored in the map, so its figures
     * are left out of the result.
     */
    private Entry getEntryFor(Party party) {
        if (party == null) // XXX kaj je smiselno narediti v takem primeru?
            return new Entry(null);
        if (groupByEmployees) {
            User user = party.getUser();
            if (user == null)
                return new Entry(null);
        }
        Entry entry = map.get(party);
        if (entry == null) {
            entry = new Entry(party);
            map.put(party, entry);
        }
        return entry;
    }

    /**
     * In employee mode a 600-second communication adds 1 and 600 seconds to both the initiator's
     * and the recipient's Entry; in customer mode only the customer's Entry changes.
     */
    private class CommunicationRowProcessor implements RowProcessor<Communication> {

        public void processRow(Communication communication) {
            if(groupByEmployees){
            addCommunicationDurationTo(communication.getInitiator(), communication.getDurationInSeconds());
            addCommunicationDurationTo(communication.getRecipient(), communication.getDurationInSeconds());
            }
            else
            addCommunicationDurationTo(communication.getCustomer(), communication.getDurationInSeconds());
        }

        private void addCommunicationDurationTo(Party party, long communicationDurationInSeconds) {
            Entry entry = getEntryFor(party);
            entry.addCommunication(communicationDurationInSeconds);
        }
    }

    public static class Entry {

        private Party party;
        private int communicationCount;
        private long communicationDurationSeconds;
        private int workOrderCount;
        private Map<ProductType, ProductEntry> productEntries = new HashMap<ProductType, ProductEntry>();
        private Map<Metric, MetricEntry> metricEntries = new HashMap<Metric, MetricEntry>();

        public Entry(Party party) {
            this.party = party;
        }

        public Party getParty() {
            return party;
        }

        public int getCommunicationCount() {
            return communicationCount;
        }

        public Duration getCommunicationDuration() {
            // Seconds are multiplied by 1000 before being passed to Duration, e.g. 90 becomes
            // 90000; the long literal keeps the product in long arithmetic.
            return new Duration(communicationDurationSeconds*1000l);
        }

        public void addCommunication(long durationInSeconds) {
            communicationCount++;
            communicationDurationSeconds += durationInSeconds;
        }

        public int getWorkOrderCount() {
            return workOrderCount;
        }

        public void addWorkOrderCount(int count) {
            workOrderCount += count;
        }

        public void addMetric(Metric metric, BigDecimal quantity, BigDecimal billableQuantity) {
            MetricEntry metricEntry = getMetricEntry(metric);
            metricEntry.addQuantity(quantity);
            metricEntry.addBillableQuantity(billableQuantity);
        }

        public void addProduct(ProductType productType, BigDecimal quantity, BigDecimal billableQuantity) {
            ProductEntry productEntry = getProductEntry(productType);
            productEntry.addQuantity(quantity);
            productEntry.addBillableQuantity(billableQuantity);
        }

        private ProductEntry getProductEntry(ProductType productType) {
            ProductEntry productEntry = productEntries .get(productType);
            if (productEntry == null) {
                productEntry = new ProductEntry(productType);
                productEntries.put(productType, productEntry);
            }
            return productEntry;
        }

        /**
         * Creates a zero-valued entry on first lookup, so this never returns null; reading a
         * quantity for a metric not yet present adds it.
         */
        private MetricEntry getMetricEntry(Metric metric) {
            MetricEntry metricEntry = metricEntries.get(metric);
            if (metricEntry == null) {
                metricEntry = new MetricEntry(metric);
                metricEntries.put(metric, metricEntry);
            }
            return metricEntry;
        }

        public Set<ProductType> getProductTypes() {
            return new HashSet<ProductType>(productEntries.keySet());
        }

        public BigDecimal getQuantity(ProductType productType) {
            BigDecimal quantity = getProductEntry(productType).quantity;
            return quantity.compareTo(BigDecimal.ZERO) == 0?null:quantity;
        }

        /**
         * Zero totals, including metrics never filled, return null so the cell stays blank;
         * compareTo treats 0.00 as zero, which equals would not.
         */
        public BigDecimal getQuantity(Metric metric) {
            BigDecimal quantity = getMetricEntry(metric).quantity;
            return quantity.compareTo(BigDecimal.ZERO) == 0?null:quantity;
        }

        /**
         * Returns a new set, so later additions to this Entry do not change the set the caller
         * holds.
         */
        public Collection<? extends Metric> getMetrics() {
            return new HashSet<Metric>(metricEntries.keySet());
        }
    }

    public static class ProductEntry {

        private ProductType productType;
        private BigDecimal quantity;
        private BigDecimal billableQuantity;

        public ProductEntry(ProductType productType) {
            this.productType = productType;
            this.quantity = BigDecimal.ZERO;
            this.billableQuantity = BigDecimal.ZERO;
        }

        public void addQuantity(BigDecimal quantity) {
            if (quantity != null)
                this.quantity = this.quantity.add(quantity);
        }

        public void addBillableQuantity(BigDecimal billableQuantity) {
            if (billableQuantity != null)
                this.billableQuantity = this.billableQuantity.add(billableQuantity);
        }
    }

    /**
     * Running sums for one metric start at zero. A null addend, which an SQL sum over only nulls
     * can produce, is skipped, so the sums never become null.
     */
    public static class MetricEntry {

        private Metric metric;
        private BigDecimal quantity;
        private BigDecimal billableQuantity;

        public MetricEntry(Metric metric) {
            this.metric = metric;
            this.quantity = BigDecimal.ZERO;
            this.billableQuantity = BigDecimal.ZERO;
        }

        public void addQuantity(BigDecimal quantity) {
            if (quantity != null)
                this.quantity = this.quantity.add(quantity);
        }

        public void addBillableQuantity(BigDecimal billableQuantity) {
            if (billableQuantity != null)
                this.billableQuantity = this.billableQuantity.add(billableQuantity);
        }
    }
}
