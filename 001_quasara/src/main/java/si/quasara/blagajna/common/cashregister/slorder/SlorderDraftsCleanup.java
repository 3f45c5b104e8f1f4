/*
 * Clears slorder drafts older than five minutes from the current organization unit's service
 * points. start schedules a daemon Timer task once, with the started flag checked under the method
 * lock; it first runs after 5 seconds and then every 60 seconds. Each run uses its own session and
 * a single transaction for all drafts it clears. SLORDER_DRAFT_UPDATED is broadcast after the
 * commit, and only when at least one draft was cleared.
 */
package si.quasara.blagajna.common.cashregister.slorder;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.data.ServicePointDraftEntry;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class SlorderDraftsCleanup {
  private static final Logger LOG = Logger.getLogger(SlorderDraftsCleanup.class);
  /**
   * These values work out to 60,000 ms between runs, 5,000 ms before the first run and 300,000 ms
   * of allowed draft age.
   */
  private static final int INTERVAL_MS = 1_000 * 60;
  private static final int DELAY_MS = 1_000 * 5;
  private static final int MAX_DRAFT_AGE_MS = 1_000 * 60 * 5;
  private static SlorderDraftsCleanup instance;
  private boolean started = false;

  public static SlorderDraftsCleanup getInstance() {
    if (instance == null) {
      instance = new SlorderDraftsCleanup();
    }
    return instance;
  }

  private SlorderDraftsCleanup() {
  }

  public synchronized void start() {
    if (started) {
      return;
    }
    // A daemon timer thread does not keep the JVM alive at shutdown.
    Timer timer = new Timer("SlorderDraftsCleanupTimer", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        LOG.info("Purging obsolete Slorder drafts");
        Session session = HibernateUtils.createSession();
        try {
          Date now = DateUtils.now();
          boolean cleanupPerformed = false;
          try {
            List<ServicePointDraftEntry> draftEntries =
                ServicePointDAO.getInstance(session).listAllWithSlorderDraft(Party.currentOrganizationUnit());
            Transaction tx = session.beginTransaction();
            for (ServicePointDraftEntry draftEntry : draftEntries) {
              ServicePoint servicePoint = draftEntry.getServicePoint();
              Date createdTimestamp = servicePoint.getSlorderDraft().getCreatedTimestamp();
              // A draft created at 10:00:00 expires at 10:05:00; a run at 10:05:01 clears it, but
              // a run at exactly 10:05:00 keeps it, because the check uses before, which is
              // strict.
              if (DateUtils.addMiliseconds(createdTimestamp, MAX_DRAFT_AGE_MS).before(now)) {
                LOG.info("Clearing obsolete Slorder draft for service point " + servicePoint.getName());
                servicePoint.clearSlorderDraft();
                servicePoint.save(session);
                cleanupPerformed = true;
              }
            }
            tx.commit();
            if (cleanupPerformed) {
              BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.SLORDER_DRAFT_UPDATED, null);
            }
          } catch (Exception e) {
            LOG.error("Exception while purging obsolete Slorder drafts", e);
          }
        } finally {
          session.close();
        }
      }
    }, DELAY_MS, INTERVAL_MS);
    // The flag is set only after scheduling, while still holding the lock, so concurrent or
    // repeated calls schedule the task at most once.
    started = true;
    LOG.info("SlorderDraftsCleanup started.");
  }

}
