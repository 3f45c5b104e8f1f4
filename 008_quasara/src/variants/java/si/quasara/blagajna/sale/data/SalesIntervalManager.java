/*
 * Persisted record, one per organization unit, that points at the currently open SalesInterval,
 * where null means selling is not in progress. startSelling opens an interval in its own session
 * and transaction, and stopSelling closes it inside the caller's session; both broadcast an event
 * and recalculate inventory. getManager finds or creates the row for
 * Party.currentOrganizationUnit(), and the static queries read the open interval or fall back to
 * the latest one through SalesIntervalDAO. The remaining helpers work out a possible finish time
 * from the newest documents and a stock update timestamp from the unit settings.
 */
package si.quasara.blagajna.sale.data;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Proxy;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.GenericJDBCException;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.RemoveGarbageOrderLines;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.StockUpdateTimestampOption;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.gui.salesinterval.SalesIntervalSearchData;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

/**
 * Data class, that knows if and when sales was started and if it is in progress.
 *
 */
@Entity
@Proxy(lazy = false)
public class SalesIntervalManager extends si.quasara.common.data.Entity {
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long             id;
    /**
     * Null while no sale is open; cascade ALL lets the manager carry a new or changed interval
     * along when it is saved.
     */
    @ManyToOne(cascade = CascadeType.ALL)
    private SalesInterval    currentSalesInterval;
    /**
     * The unique join column allows at most one manager per organization unit, which the
     * uniqueResult lookups rely on.
     */
    @ManyToOne
    @JoinColumn(unique = true)
    private Party            organizationUnit;

    /**
     * Constructors are protected; getManager creates new instances for the current organization
     * unit.
     */
    protected SalesIntervalManager() { }

    protected SalesIntervalManager(Party organizationUnit) {
        setOrganizationUnit(organizationUnit);
    }

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        if (organizationUnit == null) {
            // Throws NullPointerException with a message and leaves the field unchanged.
            throw new NullPointerException("organizationUnit should not be null!");
        }

        this.organizationUnit = organizationUnit;
    }

    public static void startSelling() {
        // The method owns this session and closes it in finally; the transaction commits only
        // after every step below succeeds.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                SalesIntervalManager manager = getManager(session);
                // A second start while an interval is open is refused with a UserException.
                if (manager.currentSalesInterval != null) {
                    throw new UserException(I18n.i18n("SalesIntervalManager.SalesAlreadyInProgress",
                                                      "Cannot start selling, because it was already started!"));
                }

                // The interval begins now, has no end yet and records the current user as starter.
                SalesInterval salesInterval = new SalesInterval(new DateTimeInterval(new Date(), null), User.currentUser());
                salesInterval.save(session);
                // The manager is a persistent object in this session, so this reference change is
                // written at commit.
                manager.currentSalesInterval = salesInterval;
                BroadcastingSystem.getInstance().sendEvent(session, BroadcastEventType.BEGIN_SALES, null);
                InventoryUtils.recalculateInventory(session);
                // Only when the default party reports isCasinoLarix is the vending-machine order
                // retimed.
                if (Party.defaultParty().isCasinoLarix()) {
                    changeOpenSalesOrderTime(session, salesInterval);
                }

                tx.commit();
            }
            catch (GenericJDBCException ex) {
                // Rolls back before translating the JDBC error.
                tx.rollback();

                String message = ex.getSQLException().getMessage();
                // A message ending in [MG01] becomes the overlap message and one ending in [MG02]
                // the not-latest-or-others-open message; a null or other message rethrows the
                // original exception.
                if (message != null) {
                    if (message.endsWith("[MG01]")) {
                        throw new UserException(ex, I18n.i18n("SalesInterval.SalesIntervalsOverlapMessage"));
                    }
                    else if (message.endsWith("[MG02]")) {
                        throw new UserException(ex, I18n.i18n("SalesInterval.SalesIntervalNotLatestOrOthersOpenMessage"));
                    }
                }

                throw ex;
            }
        } finally {
            session.close();
        }
    }

    private static void changeOpenSalesOrderTime(Session session, SalesInterval salesInterval) {
        // Sets the created timestamp of the most recent open order at the vending-machine service
        // point to one second after the interval begins; with no such point or no open order
        // nothing changes.
        ServicePoint servicePoint = ServicePointDAO.getInstance(session).getVendingMachineServicePoint(session);
        if (servicePoint != null) {
            SalesOrder salesOrder = SalesOrderDAO.getInstance(session).findMostRecentOpenOrder(servicePoint);
            if (salesOrder != null) {
                salesOrder.setCreatedTimestamp(DateUtils.addSeconds(salesInterval.getBeginTimestamp(), 1));

            }
        }
    }

    private static Date calculateStockUpdateTimestamp(Date date) {
        // Keeps the calendar day and sets 23:58:00.000, e.g. a begin at 14:05:33 gives
        // 23:58:00.000 on that day.
        date = DateUtils.truncToDate(date);
        date = DateUtils.setHoursOfDay(date, 23);
        date = DateUtils.setMinutes(date, 58);
        date = DateUtils.setSeconds(date, 0);
        date = DateUtils.setMilliseconds(date, 0);

        return date;
    }

    public static SalesInterval stopSelling(Session session) {
        // Finishes now with no separate stock update timestamp.
        return stopSelling(session, new Date(), null);
    }

    public static SalesInterval stopSelling(Session session, Date finishTimestamp, Date stockUpdateTimestamp) {
        // The quick cleanup runs before the in-progress check, so it also runs when stopping then
        // fails.
        RemoveGarbageOrderLines.performQuickRemove();

        SalesIntervalManager manager = getManager(session);
        SalesInterval salesInterval = manager.currentSalesInterval;
        if (salesInterval == null) {
            throw new UserException(I18n.i18n("SalesIntervalManager.SalesNotInProgress", "Selling is not in progress!"));
        }

        salesInterval.setFinishedByUser(User.currentUser());
        salesInterval.setFinishTimestamp(finishTimestamp);
        // finishTimestamp must be non-null; the stock update timestamp is stored only when it
        // differs from the finish, so passing null or the same date stores null.
        salesInterval.setStockUpdateTimestamp(finishTimestamp.equals(stockUpdateTimestamp) ? null : stockUpdateTimestamp);
        salesInterval.save(session);
        // Nothing is committed here; the caller's session and transaction decide when the change
        // is written.
        manager.currentSalesInterval = null;

        BroadcastingSystem.getInstance().sendEvent(session, BroadcastEventType.FINISH_SALES, null);
        InventoryUtils.recalculateInventory(session);

        return salesInterval;
    }

    private static SalesIntervalManager getManager(Session session) {
        // Find-or-create: when the current organization unit has no row yet, a new manager is
        // saved in the given session.
        SalesIntervalManager manager = (SalesIntervalManager)session.createCriteria(SalesIntervalManager.class)
                                                                    .add(Restrictions.eq("organizationUnit", Party.currentOrganizationUnit()))
                                                                    .uniqueResult();
        if (manager == null) {
            manager = new SalesIntervalManager(Party.currentOrganizationUnit());
            session.save(manager);
        }
        return manager;
    }

    public static SalesInterval getCurrentOrLastSalesInterval(Session session) {
        // Falls back to the latest stored interval when none is open.
        SalesInterval salesInterval = getCurrentSalesInterval(session);

        if (salesInterval == null) {
            return findLastSalesInterval(session);
        }
        else {
            return salesInterval;
        }
    }

    public static DateTimeInterval getCurrentOrLastSalesDateInterval(Session session) {
        DateTimeInterval dateInterval = getCurrentSalesDateInterval(session);

        if (dateInterval == null) {
            return findLastSalesDateInterval(session);
        }
        else {
            return dateInterval;
        }
    }

    public static SalesInterval findLastSalesInterval(Session session) {
        return SalesIntervalDAO.getInstance(session).findSalesInterval(Party.currentOrganizationUnit(), 0);
    }

    public static DateTimeInterval findLastSalesDateInterval(Session session) {
        return SalesIntervalDAO.getInstance(session).findSalesDateInterval(Party.currentOrganizationUnit(), 0);
    }

    public static DateTimeInterval getCurrentSalesDateInterval(Session session) {
        // The path through currentSalesInterval gives no row when no interval is open, so
        // uniqueResult returns null and the caller falls back.
        return (DateTimeInterval)session.createQuery("SELECT sim.currentSalesInterval.dateInterval FROM SalesIntervalManager sim " +
                                                     "WHERE sim.organizationUnit=:orgUnit")
                                        .setParameter("orgUnit", Party.currentOrganizationUnit()).uniqueResult();
    }

    public static SalesInterval getCurrentSalesInterval(Session session) {
        return (SalesInterval)session.createQuery("SELECT sim.currentSalesInterval FROM SalesIntervalManager sim " +
                                                  "WHERE sim.organizationUnit=:orgUnit")
                                     .setParameter("orgUnit", Party.currentOrganizationUnit()).uniqueResult();
    }

    public static List<SalesInterval> getSalesIntervalsByPeriod(DateTimeInterval dateTimeInterval, Session session) {
        // Only the start of the period is passed on; its end is ignored, and the unit comes from
        // OrganizationUnitSettings rather than Party.currentOrganizationUnit().
        SalesIntervalSearchData salesIntervalSearchData =
                new SalesIntervalSearchData(dateTimeInterval.getFromDate(), null, null, null,
                                            OrganizationUnitSettings.getInstance().getOrganizationUnit());
        return SalesIntervalDAO.getInstance(session).findSalesIntervalsByPeriod(salesIntervalSearchData);
    }

    public static boolean isSellingInProgress() {
        return isSellingInProgress(null);
    }

    public static boolean isSellingInProgress(Session session) {
        // A null session means this call creates the session and also closes it; a session passed
        // in is left open.
        boolean sessionIsMine = session == null;
        session = sessionIsMine ? HibernateUtils.createSession() : session;

        try {
            // The query only tests that a row exists; setMaxResults(1) keeps uniqueResult to at
            // most one row.
            Query query =
                    session.createQuery("SELECT 1 FROM SalesIntervalManager m " +
                                        "WHERE m.organizationUnit=:organizationUnit AND " +
                                        "m.currentSalesInterval.id IS NOT NULL").setMaxResults(1);
            query.setParameter("organizationUnit", Party.currentOrganizationUnit());
            return query.uniqueResult() != null;
        }
        finally {
            if (sessionIsMine) {
                session.close();
            }
        }
    }

    public static boolean isSalesIntervalDurationValid() {
        Session session = HibernateUtils.createSession();

        try {
            SalesInterval currentSalesInterval = getCurrentSalesInterval(session);
            // With no open interval the duration counts as valid.
            if (currentSalesInterval == null) {
                return true;
            }

            Date startDate = DateUtils.truncToDate(currentSalesInterval.getBeginTimestamp());
            boolean startedBeforeYesterday = startDate.before(DateUtils.yesterday());

            Date now = DateUtils.now();
            // The day boundary is added in milliseconds to today's midnight. With a 6-hour
            // boundary, an interval begun yesterday at 22:00 is valid at 05:00 because now is
            // before the boundary, invalid at 07:00, and one begun today at 06:30 stays valid; a
            // start before yesterday is always invalid.
            Date todayBoundary = DateUtils.addMillis(DateUtils.truncToDate(now),
                                                     OrganizationUnitSettings.getInstance().getDayBoundary());
            return (currentSalesInterval.getBeginTimestamp().after(todayBoundary) || now.before(todayBoundary)) &&
                   !startedBeforeYesterday;
        }
        finally {
            session.close();
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public static Date calculatePossibleFinishTimeOfCurrentSalesInterval(Session session) {

        SalesInterval currentSalesInterval = getCurrentSalesInterval(session);
        if (currentSalesInterval == null) {
            throw new BusinessException("Sale not in progress.");
        }

        // The finish candidate is the newest of the last invoice, last closed sales order and last
        // dispatch document of the open interval.
        Invoice lastInvoice = InvoiceDAO.getInstance(session).findLast(currentSalesInterval);
        SalesOrder lastSalesOrder = SalesOrderDAO.getInstance(session).lastClosed(currentSalesInterval);
        DispatchDocument lastDispatchDocument = SalesOrderDAO.getInstance(session).lastDispatchDocument(currentSalesInterval);

        Date maxDate = null;
        if (lastInvoice != null) {
            maxDate = lastInvoice.getDocumentTimestamp();
        }

        if (lastSalesOrder != null && (maxDate == null || lastSalesOrder.getTimestamp().after(maxDate))) {
            maxDate = lastSalesOrder.getTimestamp();
        }

        if (lastDispatchDocument != null && (maxDate == null || lastDispatchDocument.getDocumentTimestamp().after(maxDate))) {
            maxDate = lastDispatchDocument.getDocumentTimestamp();
        }

        // One second is added and fractions dropped: a last order at 10:05:12.700 gives 10:05:13,
        // and with no documents the result is the begin time plus one second.
        if (maxDate != null) {
            return DateUtils.truncToSecond(DateUtils.addSeconds(maxDate, 1));
        }
        else {
            return DateUtils.truncToSecond(DateUtils.addSeconds(currentSalesInterval.getBeginTimestamp(), 1));
        }

    }

    @Nullable public static Date getStockUpdateTimestamp(SalesInterval salesInterval) {
        StockUpdateTimestampOption stockUpdateTimestampOption =
                OrganizationUnitSettings.getInstance().getStockUpdateTimestampOption();

        // BEFORE_MIDNIGHT yields 23:58 on the interval's begin day; every other option yields
        // null.
        if (stockUpdateTimestampOption == StockUpdateTimestampOption.BEFORE_MIDNIGHT) {
            return calculateStockUpdateTimestamp(salesInterval.getBeginTimestamp());
        }
        else return null;
    }
}
