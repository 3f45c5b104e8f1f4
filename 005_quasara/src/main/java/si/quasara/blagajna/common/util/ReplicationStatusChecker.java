/*
 * Polls the database for replication rows still pending (status 0) and tells registered listeners
 * the counts. One shared instance, created by getInstance, runs checkLogSize on a daemon timer
 * every 30 seconds, but only when the workstation is a replication slave. Each check stores the
 * local pending count and, on a replication master, a pending count per slave keyed by slave
 * description. Listeners then receive the local count and the largest per-slave count, and
 * getReplicationStatusMessage turns both into text.
 */
package si.quasara.blagajna.common.util;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.replication_daemon.ReplicationUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class ReplicationStatusChecker {

    private static final Logger LOG = Logger.getLogger(ReplicationStatusChecker.class);

    /**
     * Created lazily by getInstance, which calls start on it at most once.
     */
    private static ReplicationStatusChecker instance;

    /**
     * Milliseconds in which checker checks for log size.
     */
    private static final long INTERVAL = 1000l * 30;

    public static final int NORMAL_MAX_MASTER_LOG_LIMIT = 1000;

    public static final int NORMAL_LOCAL_LOG_LIMIT = 512;

    public static final int WARNING_MAX_MASTER_LOG_LIMIT = 1000*10;

    public static final int WARNING_LOCAL_LOG_LIMIT = 1024;

    /**
     * Current size of replication log.
     */
    private int replicationLogSize;

    /**
     * Maps slave description to pending master-log rows; it is replaced whole on each master check
     * and read by the getters and the message builder.
     */
    private volatile Map<String, Integer> replicationMasterLogSize = new HashMap<>();

    private EventListenerList listeners = new EventListenerList();


    public void start() {
        // A daemon thread, so the timer does not keep the JVM alive; the delay of 0 runs the first
        // check at once.
        Timer timer = new Timer("ReplicationStatusChecker", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkLogSize();
            }
        }, 0, INTERVAL);
    }

    private void checkLogSize() {
        try {
            Session session = HibernateUtils.createSession();
            try {
                // count(*) comes back from the native query as a BigInteger, hence the cast before
                // narrowing to int.
                replicationLogSize = ((BigInteger) session.createSQLQuery("select count(*) from audit.local_replication_log where status = 0").uniqueResult()).intValue();

                // if this is replication master, then check master log sizes for each child also.
                if (ReplicationUtils.isReplicationMaster(session.connection())) {
                    List<Object[]> list = session.createSQLQuery("select count(mrl.*) AS c, rs.description" +
                            " FROM audit.replication_slaves rs" +
                            " JOIN audit.master_replication_log mrl ON mrl.destination_id_suffix = rs.id_suffix" +
                            " WHERE mrl.status = 0" +
                            " GROUP BY rs.description" +
                            " ORDER by c DESC;").list();

                    // Filled into a fresh map that then replaces the old one, so readers never see
                    // it half filled and slaves with nothing pending drop out. The inner
                    // join and status filter never yield zero-count rows. On a non-master the map
                    // keeps its previous contents, which start empty.
                    Map<String, Integer> sizes = new HashMap<>();

                    for (Object[] row : list) {
                        sizes.put((String) row[1], ((BigInteger) row[0]).intValue());
                    }
                    replicationMasterLogSize = sizes;
                }

                // Runs on the timer thread, not the Swing event thread, and fires after every
                // successful check even when the counts did not change.
                fireReplicationLogSizeHasChanged();
            } finally {
                session.close();
            }
        } catch (SQLException | RuntimeException ex) {
            LOG.warn("Cannot check log size", ex);
        }
    }


    public int getReplicationLogSize() {
        return replicationLogSize;
    }

    /**
     * Largest pending count over all slaves, or 0 when the map is empty; for {A=5, B=12} it
     * returns 12.
     */
    public int getMaxMasterReplicationLogSize() {
        int maxSize=0;
        for (Integer sizeForOneIdSuffix : replicationMasterLogSize.values()) {
            if (maxSize<sizeForOneIdSuffix) {
                maxSize = sizeForOneIdSuffix;
            }
        }
        return maxSize;
    }


    public void addListener(ReplicationStatusCheckerListener listener) {
        listeners.add(ReplicationStatusCheckerListener.class, listener);
    }

    public void removeListener(ReplicationStatusCheckerListener listener) {
        listeners.remove(ReplicationStatusCheckerListener.class, listener);
    }

    private void fireReplicationLogSizeHasChanged() {
        for (ReplicationStatusCheckerListener listener : listeners.getListeners(ReplicationStatusCheckerListener.class)) {
            listener.replicationStatusHasChanged(getReplicationLogSize(), getMaxMasterReplicationLogSize());
        }
    }

    public static ReplicationStatusChecker getInstance() {
        if (instance==null) {
            instance = new ReplicationStatusChecker();
            // Only slaves start polling; otherwise the instance keeps its initial values, a local
            // count of 0 and an empty master map.
            if (si.quasara.blagajna.common.ReplicationUtils.isReplicationSlave()) {
                instance.start();
            }
        }
        return instance;
    }

    /**
     * Returns formatted message about records waiting for replication.
     */
    public String getReplicationStatusMessage() {
        // The first line carries the local pending count, followed by one line per slave in
        // HashMap iteration order rather than the query's descending order.
        StringBuilder sb = new StringBuilder(I18n.i18n("ReplicationStatusButton.Message", "There are {0} records that need to be replicated.", new Object[]{"" + ReplicationStatusChecker.getInstance().getReplicationLogSize()}));
        for (Map.Entry<String, Integer> entry : replicationMasterLogSize.entrySet()) {
            sb.append("\n").append(I18n.i18n("ReplicationStatusButton.MasterMessage", "There are {0} records waiting for: {1}.", new Object[]{"" + entry.getValue(), entry.getKey()}));
        }
        return sb.toString();
    }
}
