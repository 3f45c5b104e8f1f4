/*
 * Persistent sales period of one organization unit. It runs from a required start timestamp to an
 * optional finish, and it records the users who began and finished it and a stock update
 * timestamp. Its sequence number comes from a database formula that counts earlier intervals of
 * the same unit, offset by an organization-unit setting. Saving through a session is refused once
 * the transferred flag is set, unless validation is switched off. Deleting first removes the
 * XReportPrintedEvent rows of the interval. Query helpers take the caller's session or open and
 * close their own to find intervals, invoices and VAT liability.
 */
package si.quasara.blagajna.sale.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Proxy;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

/**
 * With lazy proxies turned off, the entity is loaded directly instead of as a proxy. The extra SQL
 * adds an index on unit and dates for interval lookups.
 */
@Entity
@Proxy(lazy = false)
@AdditionalSql({
    "CREATE INDEX sales_intervals_index ON sales_intervals (organization_unit_id, from_date, to_date);",

    // Add index to quickly check if last interval is started
    "CREATE INDEX sales_intervals_to_date_index ON sales_intervals (to_date NULLS FIRST)"
})
public class SalesInterval extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    // Initialised to an empty interval only for the no-argument constructor. All other paths go
    // through setDateInterval, which rejects a null start.
    @Embedded
    private DateTimeInterval dateInterval = new DateTimeInterval();

    @Temporal(TemporalType.TIMESTAMP)
    private Date stockUpdateTimestamp;

    // The begun_by_user column is declared NOT NULL.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "begun_by_user", nullable = false)
    private User begunByUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "finished_by_user")
    private User finishedByUser;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Party organizationUnit;

    // Unqualified columns refer to the outer row, so the value counts the same unit's intervals
    // that started earlier. The first interval gets 0.
    @Formula(value = "(SELECT count(*) FROM sales_intervals si"
            + " WHERE si.organization_unit_id = organization_unit_id AND si.from_date < from_date)")
    private Long number;

    // The flag of isTransferredToFidelity(), for queries: unset counts as not transferred.
    @Formula("coalesce(zz_bool1, 'false')")
    private boolean transferredToFidelity;

    /**
     * For Hibernate.
     */
    protected SalesInterval() {
        // nop
    }

    // Both short constructors bind the interval to Party.currentOrganizationUnit() and leave the
    // finishing user null.
    public SalesInterval(DateTimeInterval dateInterval) {
        this(Party.currentOrganizationUnit(), dateInterval, null, null );
    }

    public SalesInterval(DateTimeInterval dateInterval, User begunByUser) {
        this(Party.currentOrganizationUnit(), dateInterval, begunByUser, null);
    }

    // setOrganizationUnit throws on a null unit, and setDateInterval throws on a null start, so a
    // constructed interval always has both.
    public SalesInterval(Party organizationUnit, DateTimeInterval dateInterval, User begunByUser, User finishedByUser) {
        setOrganizationUnit(organizationUnit);
        setDateInterval(dateInterval);
        setBegunByUser(begunByUser);
        setFinishedByUser(finishedByUser);
    }

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        if (organizationUnit == null) {
            throw new NullPointerException("organizationUnit should not be null!");
        }

        this.organizationUnit = organizationUnit;
    }

    public Date getBeginTimestamp() {
        return getDateInterval().getFromDate();
    }

    public void setBeginTimestamp(Date beginTimestamp) {
        // Builds a new interval that keeps the current finish. A null begin is then rejected by
        // setDateInterval.
        setDateInterval(new DateTimeInterval(beginTimestamp, getDateInterval().getToDate()));
    }

    public Date getFinishTimestamp() {
        return getDateInterval().getToDate();
    }

    public void setFinishTimestamp(Date finishTimestamp) {
        // Replaces the interval while keeping the start. Passing null reopens it, and isFinished
        // then returns false.
        setDateInterval(new DateTimeInterval(getDateInterval().getFromDate(), finishTimestamp));
    }

    public User getBegunByUser() {
        return begunByUser;
    }

    public void setBegunByUser(User begunByUser) {
        this.begunByUser = begunByUser;
         
    }

    public User getFinishedByUser() {
        return finishedByUser;
    }

    public void setFinishedByUser(User finishedByUser) {
        this.finishedByUser = finishedByUser;
    }

    public DateTimeInterval getDateInterval() {
        return dateInterval;
    }

    public void setDateInterval(DateTimeInterval dateInterval) {
        // A null dateInterval itself fails here with a NullPointerException from getFromDate.
        if (dateInterval.getFromDate() == null) {
            throw new BusinessException( I18n.i18n("SalesInterval.DateIntervalNullException", "Invalid from date") );
        }

        this.dateInterval = dateInterval;
         
    }

    @Override
    public void save() {
        super.save();
    }

    @Override
    public void save(Session session) {
        // Delegates with validation on, so only save(session, false) can write an interval that is
        // already transferred.
        save(session, true);
    }

    public void save(Session session, boolean validate) {
        // Once the transferred flag is set, a validated save throws a UserException and nothing is
        // written.
        if (validate && isTransferredToFidelity()) {
            throw new UserException(I18n.i18n("SalesInterval.CouldNotEditDueToFidelity",
                "Sales interval can not be altered because it was already transferred to Fidelity/Hotelinco."));
        }

        super.save(session);
    }

    @Override
    public void delete(Session session) {
        // The bulk HQL delete runs before super.delete, so no XReportPrintedEvent still refers to
        // this interval when it is removed.
        session.createQuery("DELETE FROM XReportPrintedEvent WHERE salesInterval = :this")
               .setParameter("this", this)
               .executeUpdate();

        super.delete(session);
    }

    public Long getNumber() {
        if (number == null) {
            return null;
        }

        // With three earlier intervals and a starting number of 1, the result is 3 + 1 = 4.
        int startingNumber = OrganizationUnitSettings.getInstance().getStartingNumberForSalesIntervalNumbering();

        return number + startingNumber;
    }

    /**
     * Return all organization units and their associated date intervals in which sales intervals were started within
     * the specified interval.
     */
    public static Map<Party, List<DateTimeInterval>> findSalesIntervals(Session session, DateTimeInterval dateInterval) {
        // Groups the intervals by unit. Because the map is a HashMap, the unit order is
        // unspecified, and each list keeps the order the DAO returned.
        Map<Party, List<DateTimeInterval>> salesIntervals = new HashMap<Party, List<DateTimeInterval>>();

        List<SalesInterval> saleIntervals = SalesIntervalDAO.getInstance(session).findAllStartedInInterval(dateInterval);
        for (SalesInterval saleInterval : saleIntervals) {
            DateTimeInterval interval = saleInterval.getDateInterval();
            Party orgUnit = saleInterval.getOrganizationUnit();

            if (!salesIntervals.containsKey(orgUnit)) {
                salesIntervals.put(orgUnit, new ArrayList<DateTimeInterval>());
            }

            salesIntervals.get(orgUnit).add(interval);
        }

        return salesIntervals;
    }

    /**
     * Get the invoices associated with this sales interval.
     */
    public List<Invoice> getInvoices(Session session) {
        DateTimeInterval dateInterval = getDateInterval();

        // Selects non-cancelled invoices of this unit whose documentTimestamp falls in the
        // interval, ordered by that timestamp. The condition text and setQueryParameters come from
        // the same DateTimeInterval.Hql helpers and must be used as a pair.
        Query query = session.createQuery(
            "FROM Invoice i "
          + " WHERE i.cancelled = false "
          + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp")
          + " AND i.order.vendorParty = :orgUnit "
          + " ORDER BY documentTimestamp");

        query.setParameter("orgUnit", getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

        return query.list();
    }

    public boolean isFinished() {
        return getFinishTimestamp() != null;
    }

    /**
     * Determines whether sales interval is VAT liable. Uses vat liability of vendors with issued orders as criterion.
     */
    public boolean isVatLiableInterval() {

        // Opens its own session rather than taking one, and closes it in the finally block.
        final Session session = HibernateUtils.createSession();

        try {
            Query query = session.createQuery("SELECT DISTINCT v.vatLiable FROM SalesOrder so JOIN so.vendor v JOIN v.party p "
                + " WHERE p = :orgUnit "
                + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "so.createdTimestamp"));

            query.setParameter("orgUnit", getOrganizationUnit());
            DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

            // Holds the distinct vatLiable flags of the unit's vendors with orders in the
            // interval. No orders falls back to the unit's own flag, and [false, true] gives true
            // because one liable vendor is enough.
            List<Boolean> resultSet = query.list();
            if (resultSet.isEmpty()) {
                return this.organizationUnit.isVatLiable();
            } else {
                return resultSet.contains(true);
            }
        } finally {
            session.close();
        }
    }

    public Date getStockUpdateTimestamp() {
        return stockUpdateTimestamp;
    }

    public void setStockUpdateTimestamp(Date stockUpdateTimestamp) {
        this.stockUpdateTimestamp = stockUpdateTimestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isTooLong() {
        // An open interval always counts as too long. Otherwise a gap of 7 days gives false and a
        // gap of 8 days gives true.
        return dateInterval.getToDate() == null || DateUtils.getDaysDiff(this.dateInterval) >= 8;
    }

    public Duration getDuration() {
        return dateInterval.getDuration();
    }

    public static boolean areSalesIntervalsInUse() {
        // Asks the DAO for one recent interval of the current unit, and intervals count as in use
        // only when exactly one comes back.
        final int NUMBER_OF_INTERVALS_CRITERIA = 1;

        final Session session = HibernateUtils.createSession();

        try {
            SalesIntervalDAO dao = SalesIntervalDAO.getInstance(session);
            List<SalesInterval> salesIntervals = dao.findRecentSalesIntervals(Party.currentOrganizationUnit(), NUMBER_OF_INTERVALS_CRITERIA);
            return salesIntervals.size() == NUMBER_OF_INTERVALS_CRITERIA;
        } finally {
            session.close();
        }
    }

    public boolean isTransferredToFidelity() {
        // An unset zzBool1 reads as not transferred, which matches the coalesce used by the
        // formula field.
        return zzBool1 != null && zzBool1;
    }

    public void setTransferredToFidelity(boolean transferred) {
        zzBool1 = transferred;
    }
}
