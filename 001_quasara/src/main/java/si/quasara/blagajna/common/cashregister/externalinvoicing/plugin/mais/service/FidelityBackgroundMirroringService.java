/*
 * Runs a daemon timer that, after a five-second delay and then every ten minutes, sends closed
 * sales intervals not yet transferred to the Fidelity API and marks each one as transferred. Each
 * tick first counts pending documents in a short session and opens a working session only when
 * something is pending. A successful send is followed by its own transaction that flags the
 * interval and recalculates inventory. A failed send is logged and the loop moves on, while a
 * failed commit stops the rest of that run. The result of each working run is published to
 * FidelityMirroringStatusChecker as OK or PENDING_DATA.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityApi;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelMirroringStatus;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

/**
 * This is background service to track sales and send report to Fidelity service.
 */
public class FidelityBackgroundMirroringService
{
    public static final Logger LOG = Logger.getLogger(FidelityBackgroundMirroringService.class);

    private static final long DELAY = 5000;
    private static final long DEFAULT_INTERVAL = 600000; // every 10 minutes
    /**
     * Only marks that start has run; it is never cleared, and the timer itself is not kept.
     */
    private static FidelityBackgroundMirroringService instance;

    private FidelityBackgroundMirroringService()
    {
    }

    public static void start()
    {
        // A second call to start throws instead of creating a second timer.
        if (instance != null)
        {
            throw new IllegalStateException("FidelityBackgroundMirroringService already started!");
        }
        instance = new FidelityBackgroundMirroringService();

        // A daemon thread, so the timer does not keep the JVM running.
        Timer timer = new Timer("FidelityBackgroundMirroringServiceTimer", true);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                try
                {
                    // Catching Throwable keeps the timer alive, because an exception escaping a
                    // TimerTask's run cancels its Timer.
                    mirrorPendingDocuments();
                }
                catch (Throwable e)
                {
                    LOG.error("Fidelity background service error", e);
                }
            }
        }, DELAY, DEFAULT_INTERVAL);
        LOG.info("Fidelity background mirroring service started.");
    }

    private static void mirrorPendingDocuments()
    {
        PendingCount pendingCount = getPendingDocumentsCount();
        if (!pendingCount.isEmpty())
        {
            Session session = HibernateUtils.createSession();
            try
            {
                boolean hasErrors = false;
                if (pendingCount.hasPendingSalesIntervals())
                {
                    // This list skips intervals that closed within the last minute, while the
                    // count above does not. A nonzero count can therefore give an empty list, and
                    // the status is then OK.
                    List<SalesInterval> pendingSalesIntervals = getPendingSalesIntervals(session);
                    FidelityApi fidelityApi = new FidelityApi();
                    for (SalesInterval pendingSalesInterval : pendingSalesIntervals)
                    {
                        // Keeps a failed transfer apart from a failed save: only a confirmed
                        // transfer leads to flagging.
                        boolean packetSentSuccessfully = false;
                        try
                        {
                            fidelityApi.transferSalesInterval(session, pendingSalesInterval);
                            packetSentSuccessfully = true;
                        }
                        catch (Throwable e)
                        {
                            // The interval stays unflagged, so the next tick retries it; the loop
                            // goes on with the next interval.
                            hasErrors = true;
                            LOG.error("Fidelity background service error", e);
                        }

                        if (packetSentSuccessfully)
                        {
                            Transaction tx = null;
                            try
                            {
                                // The flag, the save and the inventory recalculation commit
                                // together, and a rollback leaves the interval pending.
                                tx = session.beginTransaction();
                                pendingSalesInterval.setTransferredToFidelity(true);
                                pendingSalesInterval.save(session, false);
                                InventoryUtils.recalculateInventory(session);
                                tx.commit();
                            }
                            catch (Throwable e)
                            {
                                hasErrors = true;
                                LOG.error("Fidelity background service error", e);
                                try
                                {
                                    if (tx != null)
                                    {
                                        tx.rollback();
                                    }
                                }
                                catch (Throwable re)
                                {
                                    LOG.error("Fidelity background service rollback error", re);
                                }
                                // Stops this run after a database failure. The interval that was
                                // already sent stays unflagged and will be transferred again on a
                                // later tick.
                                break;
                            }
                        }
                    }
                }
                // Any failure during the run reports PENDING_DATA; otherwise it reports OK.
                FidelityMirroringStatusChecker.getInstance().fireStatusUpdate(hasErrors ? ProtelMirroringStatus.PENDING_DATA : ProtelMirroringStatus.OK);
            }
            finally
            {
                session.close();
            }
        }
    }

    /**
     * Selects only closed intervals, which have an end date, and only those that ended more than
     * 60 seconds ago.
     */
    private static List<SalesInterval> getPendingSalesIntervals(Session session)
    {
        List<SalesInterval> list = new ArrayList<SalesInterval>();
        Query query = session.createQuery("SELECT si FROM SalesInterval si " +
                "WHERE transferredToFidelity = false AND si.dateInterval.toDate IS NOT NULL " +
                "AND si.dateInterval.toDate < :delayedNow ");
        // skip intervals closed within the last minute
        query.setParameter("delayedNow", DateUtils.addSeconds(new Date(), -60));
        list.addAll(query.list());
        return list;
    }

    public static boolean isRunning()
    {
        return instance != null;
    }

    public static boolean areDocumentsPending()
    {
        return !getPendingDocumentsCount().isEmpty();
    }

    public static long getPendingSalesIntervalsCount(Session session)
    {
        // Counts closed, unflagged intervals without the one-minute margin used by the list query.
        Query query = session.createQuery("SELECT COUNT(*) FROM SalesInterval si WHERE si.dateInterval.toDate IS NOT NULL AND si.transferredToFidelity = false");
        return (Long) query.uniqueResult();
    }

    public static long getPendingVatInvoicesCount(Session session)
    {
        return 0;
    }

    /**
     * Opens and closes its own session on every call; it runs on each tick and from
     * areDocumentsPending.
     */
    public static PendingCount getPendingDocumentsCount()
    {
        PendingCount count = new PendingCount();
        Session session = HibernateUtils.createSession();
        try
        {
            count.setSalesIntervalsCount(getPendingSalesIntervalsCount(session));
            count.setVatInvoicesCount(getPendingVatInvoicesCount(session));
        }
        finally
        {
            session.close();
        }
        return count;
    }

    /**
     * Joins the pending interval numbers with commas, such as "12, 13", and returns an empty
     * string when none are pending.
     */
    public static String getPendingSalesIntervalNumbers()
    {
        StringBuilder sb = new StringBuilder();
        Session session = HibernateUtils.createSession();
        try
        {
            for (SalesInterval salesInterval : getPendingSalesIntervals(session))
            {
                if (sb.length() != 0)
                {
                    sb.append(", ");
                }
                sb.append(salesInterval.getNumber());
            }
        }
        finally
        {
            session.close();
        }
        return sb.toString();
    }
}
