/*
 * Periodically resends to the loyalty service the invoices that have a member code on their order
 * but are not yet flagged as reported. start() may be called once: it creates the singleton and
 * schedules a daemon Timer that first runs after 40 seconds and then every 20 minutes. Each run
 * opens its own Hibernate session, loads the pending invoices and hands each one to
 * VecerZvestobaHelper.reportInvoice, which flags an invoice when the service accepts it.
 */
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
 * Vecer.
 * Poros≈šaj zvestobnemu sistemu o kupljenih produktih.
 */
public class VecerBackgroundService {
    public static final Logger LOG = Logger.getLogger(VecerBackgroundService.class);
    private static final long DELAY = 1000 * 40; // first poll after 40 seconds
    private static final long DEFAULT_INTERVAL = 1000 * 60 * 20; // poll every 20 minutes
    private static VecerBackgroundService instance;

    private VecerBackgroundService() {
    }

    public static void start() {
        // A second call throws, so only one timer ever polls.
        if (instance != null) {
            throw new IllegalStateException("VecerBackgroundService already started!");
        }
        instance = new VecerBackgroundService();

        // A daemon thread, so the timer does not keep the JVM alive at shutdown.
        Timer timer = new Timer("VecerBackgroundServiceTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    instance.transferPendingInvoices();
                } catch (RuntimeException e) {
                    LOG.error("Transfer of pending invoices failed.", e);
                }
            }
        }, DELAY, DEFAULT_INTERVAL);

        LOG.info("Vecer background service started.");
    }

    private void transferPendingInvoices() {
        Session session = HibernateUtils.createSession();
        try {
            // A null zzBool1 counts the same as false, so rows that were never flagged are also
            // selected.
            Query query = session.createQuery(
                    "SELECT i FROM Invoice i JOIN i.order o WHERE o.zzString1 IS NOT NULL AND " +
                    "(i.zzBool1 IS NULL OR i.zzBool1 = false)"
            );
            // All pending invoices are loaded at once; this method begins no transaction, so
            // reportInvoice opens and commits one for each accepted invoice.
            List<Invoice> invoices = query.list();
            for (Invoice invoice : invoices) {
                // An exception thrown here ends this poll; run() logs it and the Timer keeps
                // polling. The session is still closed.
                VecerZvestobaHelper.reportInvoice(session, invoice);
            }
        } finally {
            session.close();
        }
    }
}
