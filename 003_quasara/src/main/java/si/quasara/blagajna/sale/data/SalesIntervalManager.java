/*
 * Keeps one persisted manager row per organization unit that points to the unit's current sales
 * interval, and opens and closes those intervals. startSelling runs in its own session and
 * transaction, while stopSelling and the query helpers work inside a session the caller supplies.
 * Starting and stopping each save the interval, broadcast an event and recalculate inventory
 * through the same session. Database constraint failures are turned into user-facing messages by
 * handleSalesIntervalConstraintsException. Further helpers answer whether selling is in progress,
 * whether the open interval has run past the day boundary, and which finish and stock-update
 * timestamps to propose.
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
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.StockUpdateTimestampOption;
import si.quasara.blagajna.inventory.TransientlyStockManager;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.SalesIntervalUtils;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.gui.salesinterval.SalesIntervalSearchData;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

@Entity
@Proxy(lazy = false)
public class SalesIntervalManager extends si.quasara.common.data.Entity {


    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;


    /**
     * Interval that is open for this unit; CascadeType.ALL makes saving or deleting the manager
     * apply to this interval too.
     */
    @ManyToOne(cascade = CascadeType.ALL)
    private SalesInterval currentSalesInterval;


    /**
     * The unique join column allows at most one manager per organization unit, which lets
     * getManager use uniqueResult.
     */
    @ManyToOne
    @JoinColumn(unique = true)
    private Party organizationUnit;

    /**
     * No-argument constructor for Hibernate to instantiate loaded rows.
     */
    protected SalesIntervalManager() {
    }

    protected SalesIntervalManager(Party organizationUnit) {
        setOrganizationUnit(organizationUnit);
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

    /**
     * Starts the sales process by creating a new {@link SalesInterval}. If there is a {@link SalesInterval} in
     * progress, this operation throws {@link UserException}.
     *
     * @throws UserException if sales have already begun
     */
    public static void startSelling() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                // Creates and saves a manager for the current unit on first use, so the null check
                // below also covers a unit that has never sold.
                SalesIntervalManager manager = getManager(session);

                if (manager.currentSalesInterval != null) {
                    throw new UserException(I18n.i18n("SalesIntervalManager.SalesAlreadyInProgress", "Cannot start selling, " +
                            "because it was already started!"));
                }

                // Begin time is now and the end is left null, so the interval stays open until
                // stopSelling sets a finish timestamp.
                SalesInterval salesInterval = new SalesInterval(new DateTimeInterval(new Date(), null), User.currentUser());

                salesInterval.save(session);

                BroadcastingSystem.getInstance().sendEvent(session, BroadcastEventType.BEGIN_SALES, null);
                // Recalculation follows the save and broadcast so it runs in the same transaction
                // and sees the new interval.
                InventoryUtils.recalculateInventory(session);

                // Only for the default party whose isCasinoLarix flag is set is the
                // vending-machine order re-timed into the new interval.
                if (Party.defaultParty().isCasinoLarix()) {
                    changeOpenSalesOrderTime(session, salesInterval);
                }

                tx.commit();
            } catch (GenericJDBCException ex) {
                // Rolls back before translating the JDBC error, so a rejected interval leaves
                // nothing half-written; the translated or rethrown exception still reaches the
                // caller.
                tx.rollback();
                handleSalesIntervalConstraintsException(ex);
            }
        } finally {
            session.close();
        }
    }

    /**
     * Looks up the vending-machine service point and its most recent open order, then stamps that
     * order one second after the interval's begin. If either lookup returns null, nothing changes.
     */
    private static void changeOpenSalesOrderTime(Session session, SalesInterval salesInterval) {
        ServicePoint servicePoint = ServicePointDAO.getInstance(session).getVendingMachineServicePoint(session);

        if(servicePoint != null) {
            SalesOrder salesOrder = SalesOrderDAO.getInstance(session).findMostRecentOpenOrder(servicePoint);
            if (salesOrder != null) {
                salesOrder.setCreatedTimestamp(DateUtils.addSeconds(salesInterval.getBeginTimestamp(), 1));
            }
        }
    }

    /**
     * Keeps the calendar day of the given date and sets the time to 23:58:00.000; for example, a
     * begin at 14:30:15 yields 23:58:00.000 on that same day.
     */
    private static Date calculateStockUpdateTimestamp(Date date){
        date = DateUtils.truncToDate(date);
        date = DateUtils.setHoursOfDay(date, 23);
        date = DateUtils.setMinutes(date, 58);
        date = DateUtils.setSeconds(date, 0);
        date = DateUtils.setMilliseconds(date, 0);
        return date;
    }

    /**
     * Stops the current sales process and returns the stopped {@link SalesInterval}. If there is no {@link SalesInterval} in
     * progress, this operation throws {@link UserException}.
     *
     * @return stopped {@link SalesInterval}
     * @throws UserException if sales have not begun
     */
    public static SalesInterval stopSelling(Session session) {
        // Uses the current time as the finish and passes a null stock update timestamp.
        return stopSelling(session, new Date(), null);
    }

    /**
     * Stops the current sales process and returns the stopped {@link SalesInterval}. If there is no {@link SalesInterval} in
     * progress, this operation throws {@link UserException}.
     *
     * @return stopped {@link SalesInterval}
     * @throws UserException if sales have not begun
     */
    public static SalesInterval stopSelling(Session session, Date finishTimestamp, Date stockUpdateTimestamp) {
        // Garbage order lines are removed before the interval is closed, so they are gone by the
        // time inventory is recalculated below.
        RemoveGarbageOrderLines.performQuickRemove();

        SalesInterval salesInterval = getManager(session).currentSalesInterval;
        if (salesInterval == null) {
            throw new UserException(I18n.i18n("SalesIntervalManager.SalesNotInProgress", "Selling is not in progress!"));
        }

        salesInterval.setFinishedByUser(User.currentUser());
        salesInterval.setFinishTimestamp(finishTimestamp);
        // A stock update timestamp equal to the finish is stored as null, and a null argument is
        // also stored as null, so only a distinct time is kept; finishTimestamp must not be null
        // here.
        salesInterval.setStockUpdateTimestamp(finishTimestamp.equals(stockUpdateTimestamp) ? null : stockUpdateTimestamp);

        salesInterval.save(session);

        // The event carries the interval id, so the interval is saved first to make sure it has
        // one.
        BroadcastingSystem.getInstance().sendEvent(session, BroadcastEventType.FINISH_SALES, salesInterval.getId());

        if(GlobalSettings.getInstance().isTransientlyStockInUse()) {
            // Transient stock is flushed before the inventory recalculation so that the
            // recalculation includes it.
            TransientlyStockManager.getInstance().flushTransientlyStock(session);
        }

        InventoryUtils.recalculateInventory(session);

        return salesInterval;
    }

    /**
     * Should be called in correct {@link Transaction}.
     */
    private static SalesIntervalManager getManager(Session session) {
        // uniqueResult depends on the unique organization unit column; a second row for one unit
        // would make Hibernate throw.
        SalesIntervalManager manager = (SalesIntervalManager) session.createCriteria(SalesIntervalManager.class)
                .add(Restrictions.eq("organizationUnit", Party.currentOrganizationUnit()))
                .uniqueResult();

        if (manager == null) {
            manager = new SalesIntervalManager(Party.currentOrganizationUnit());
            session.save(manager);
        }

        return manager;
    }

    /**
     * Falls back to the last finished interval when none is open; the result can still be null if
     * the unit has never sold.
     */
    public static SalesInterval getCurrentOrLastSalesInterval(Session session) {
        SalesInterval salesInterval = getCurrentSalesInterval(session);
        if (salesInterval == null) {
            return findLastSalesInterval(session);
        } else {
            return salesInterval;
        }
    }

    public static DateTimeInterval getCurrentOrLastSalesDateInterval(Session session) {
        DateTimeInterval dateInterval = getCurrentSalesDateInterval(session);
        if (dateInterval == null) {
            return findLastSalesDateInterval(session);
        } else {
            return dateInterval;
        }
    }


    /**
     * Delegates to the DAO for the current organization unit.
     */
    public static SalesInterval findLastSalesInterval(Session session) {
        return SalesIntervalDAO.getInstance(session).findSalesInterval(Party.currentOrganizationUnit(), 0);
    }

    public static DateTimeInterval findLastSalesDateInterval(Session session){
        return SalesIntervalDAO.getInstance(session)
                .findSalesDateInterval(Party.currentOrganizationUnit(),0);
    }

    public static DateTimeInterval getCurrentSalesDateInterval(Session session){
        // The path through currentSalesInterval is an implicit inner join, so a manager with no
        // open interval yields no row and the method returns null.
        Query query = session.createQuery("SELECT sim.currentSalesInterval.dateInterval FROM SalesIntervalManager sim " +
                "WHERE sim.organizationUnit=:orgUnit");
        query.setParameter("orgUnit", Party.currentOrganizationUnit());
        return (DateTimeInterval) query.uniqueResult();
    }

    public static SalesInterval getCurrentSalesInterval(Session session) {
        Query query = session.createQuery("SELECT sim.currentSalesInterval FROM SalesIntervalManager sim " +
                "WHERE sim.organizationUnit=:orgUnit");
        query.setParameter("orgUnit", Party.currentOrganizationUnit());
        return (SalesInterval) query.uniqueResult();
    }

    public static List<SalesInterval> getSalesIntervalsByPeriod(DateTimeInterval dateTimeInterval, Session session) {

        // Only the start date of the period is passed as a filter, and the unit comes from
        // OrganizationUnitSettings rather than Party.currentOrganizationUnit.
        SalesIntervalSearchData s = new SalesIntervalSearchData(dateTimeInterval.getFromDate(), null, null, null,
                OrganizationUnitSettings.getInstance().getOrganizationUnit());
        return SalesIntervalDAO.getInstance(session).findSalesIntervalsByPeriod(s);
    }

    public static boolean isSellingInProgress() {
        return isSellingInProgress(null);
    }

    public static boolean isSellingInProgress(Session session) {
        // When the caller passes null, the method opens its own session and closes it afterwards;
        // a caller's session is left open.
        boolean sessionIsMine = session == null;
        session = sessionIsMine ? HibernateUtils.createSession() : session;
        try {
            Query q = session.createQuery("SELECT 1 FROM SalesIntervalManager m " +
                    "WHERE m.organizationUnit=:organizationUnit " +
                    "AND m.currentSalesInterval.id IS NOT NULL").setMaxResults(1);
            q.setParameter("organizationUnit", Party.currentOrganizationUnit());
            return q.uniqueResult() != null;
        } finally {
            if (sessionIsMine) {
                session.close();
            }
        }
    }

    public static boolean isSalesIntervalDurationValid() {
        Session session = HibernateUtils.createSession();
        try {
            SalesInterval currentSalesInterval = getCurrentSalesInterval(session);
            if (currentSalesInterval == null) {
                return true;
            }
            // Compares calendar days, so an interval counts as started before yesterday only if
            // its begin date is earlier than what DateUtils.yesterday returns.
            Date startDate = DateUtils.truncToDate(currentSalesInterval.getBeginTimestamp());
            boolean startedBeforeYesterday = startDate.before(DateUtils.yesterday());

            Date now = DateUtils.now();
            Date todayBoundary = DateUtils.applyTime(DateUtils.truncToDate(now),
                    OrganizationUnitSettings.getInstance().getDayBoundary());

            // With a 06:00 boundary, an interval begun at 07:00 today is valid; one begun at 22:00
            // yesterday is valid at 03:00 but not at 08:00, because by then it began before
            // today's boundary and now is past it.
            return (currentSalesInterval.getBeginTimestamp().after(todayBoundary) || now.before(todayBoundary))
                    && !startedBeforeYesterday;
        } finally {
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
        // Without an open interval there is nothing to finish, so the caller gets a
        // BusinessException instead of a null date.
        if(currentSalesInterval == null) throw new BusinessException("Sale not in progress.");

        Invoice lastInvoice = InvoiceDAO.getInstance(session).findLast(currentSalesInterval);
        SalesOrder lastSalesOrder = SalesOrderDAO.getInstance(session)
                .lastClosed(currentSalesInterval);
        DispatchDocument lastDispatchDocument = SalesOrderDAO.getInstance(session)
                .lastDispatchDocument(currentSalesInterval);

        // Takes the latest timestamp among the last invoice, the last closed order and the last
        // dispatch document; null candidates are skipped.
        Date maxDate = null;
        if (lastInvoice != null)
            maxDate = lastInvoice.getDocumentTimestamp();
        if (lastSalesOrder != null && (maxDate == null || lastSalesOrder.getTimestamp().after(maxDate)))
            maxDate = lastSalesOrder.getTimestamp();
        if (lastDispatchDocument != null && (maxDate == null || lastDispatchDocument.getDocumentTimestamp().after(maxDate)))
            maxDate = lastDispatchDocument.getDocumentTimestamp();

        // For example, a latest document at 18:42:10.500 gives 18:42:11.000, one second after it,
        // truncated to whole seconds.
        if (maxDate != null)
            return DateUtils.truncToSecond(DateUtils.addSeconds(maxDate, 1));

        // With no documents, the proposed finish is one second after the interval began.
        return DateUtils.truncToSecond(DateUtils.addSeconds(currentSalesInterval.getBeginTimestamp(), 1));
    }

    @Nullable
    public static Date getStockUpdateTimestamp(SalesInterval salesInterval) {
        StockUpdateTimestampOption stockUpdateTimestampOption = OrganizationUnitSettings.getInstance().getStockUpdateTimestampOption();
        // Any option other than BEFORE_MIDNIGHT returns null, so stopSelling then stores no
        // separate stock update time.
        if (stockUpdateTimestampOption == StockUpdateTimestampOption.BEFORE_MIDNIGHT) {
            return calculateStockUpdateTimestamp(salesInterval.getBeginTimestamp());
        }

        return null;
    }

    public static void handleSalesIntervalConstraintsException(GenericJDBCException ex) {
        String message = ex.getSQLException().getMessage();
        if (message != null) {
            // An "[MG01]" marker anywhere in the message becomes an overlap message built from
            // that text, while "[MG02]" is matched only at the end of the message.
            if (message.contains("[MG01]")) {
                throw new UserException(ex, SalesIntervalUtils.getOverlapSalesIntervalMessage(message));
            } else if (message.endsWith("[MG02]")) {
                throw new UserException(ex, I18n.i18n("SalesInterval.SalesIntervalNotLatestOrOthersOpenMessage"));
            }
        }
        // Any other JDBC error, including one with a null message, is rethrown unchanged.
        throw ex;
    }
}
