package si.quasara.blagajna.card.plugin.vecer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Background service for transferring invoices that are pending transfer with Vecer zvestoba.
 */
public class VecerBackgroundService {

    public static final Logger LOG = Logger.getLogger(VecerBackgroundService.class);
    
    /**
     * The first run comes 40000 ms (40 s) after start, then every 1200000 ms (20 min).
     */
    private static final long DELAY = 40000L;
    private static final long DEFAULT_INTERVAL = 1200000L;

    private static VecerBackgroundService instance;

    // Private constructor
    private VecerBackgroundService() {
        super();
    }

    /**
     * Start the background service.
     * Should be called once.
     */
    public static void start() {

        // Allows one start per JVM, since instance stays set after the first call.
        if (instance != null)
            throw new IllegalStateException("VecerBackgroundService already started!");

        instance = new VecerBackgroundService();

        // A daemon timer thread does not keep the JVM alive. Schedule with a period is
        // fixed-delay, and the single timer thread never overlaps runs. An exception escaping
        // run() would end the timer, so run() logs runtime exceptions instead.
        Timer timer = new Timer("VecerBackgroundServiceTimer", true);
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                // Prepare the data and start the transfer (synchronous).
                try {
                    instance.transferPendingInvoices();
                } catch (RuntimeException e) {
                    LOG.error("Transfer of pending invoices to Vecer zvestoba failed.", e);
                }
            }
        }, DELAY, DEFAULT_INTERVAL);
    
        LOG.info("Vecer background service started.");
    }
    
    /**
     * Transfer pending invoices to Vecer zvestoba.
     *
     */
    private void transferPendingInvoices() {
    
        // Each run opens its own session and closes it in finally, even if reporting throws.
        Session session = HibernateUtils.createSession();

        try {
            // Invoices leave this result only once a report succeeds and sets reportedToVecer (stored in
            // zzBool1), so unreported ones are retried on every run.
            Query query = session.createQuery(
                    "SELECT i FROM Invoice i " +
                    "JOIN i.order o " +
                    "WHERE o.vecerMemberCode IS NOT NULL " + // invoice has vecer code
                            "AND (i.zzBool1 IS NULL OR i.zzBool1 = false)");  // not yet reported (Invoice.isReportedToVecer)
            @SuppressWarnings("unchecked")
            List<Invoice> invoices = query.list();
            
            // Invoices are sent one at a time in the shared session, and each success commits its
            // own transaction.
            for (Invoice invoice : invoices) {
                VecerZvestobaHelper.reportInvoice(session, invoice);
            }
            
        } finally {
            session.close();
        }
    }
}
