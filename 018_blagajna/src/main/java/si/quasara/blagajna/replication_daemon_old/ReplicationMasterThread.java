/*
 * Runs in a loop until the daemon's shutdown flag is seen: each round deletes
 * master_replication_log rows with status 1, runs ANALYZE on both log tables, then sleeps. It
 * works on the daemon's shared master connection and rolls back on SQL errors so the next round
 * starts from a clean transaction.
 */
package si.quasara.blagajna.replication_daemon_old;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Master thread - periodically purges the master replication log
 */
public class ReplicationMasterThread extends ReplicationThread
                                                   implements Runnable {

  ReplicationMasterThread(ReplicationDaemon d) {
    // Passes 0 to the ReplicationThread constructor as the client id.
    super(d, 0);
    daemon = d;
  }

  public void run() {
    daemon.log("Master thread " + this.toString() + " starting.");
    // Loop until we should shutdown
    while (true) {
      try {
        // shutdown is checked only here. An interrupt from the shutdown hook ends the sleep so
        // that the next round sees the flag.
        if (daemon.shutdown) break;
        try {
          // Purge master log
          daemon.master_db.commit();
          Statement purgeMasterLog = daemon.master_db.createStatement();
          try {
            purgeMasterLog.execute("delete from master_replication_log where status = 1");
          } finally {
            purgeMasterLog.close();
          }
          daemon.master_db.commit();
          // Autocommit is switched on only for ANALYZE, and the finally block restores the
          // previous mode even on failure.
          boolean autoCommit = daemon.master_db.getAutoCommit();
          try {
            daemon.master_db.setAutoCommit(true);
            Statement analyze = daemon.master_db.createStatement();
            try {
              analyze.execute("ANALYZE master_replication_log");
              analyze.execute("ANALYZE master_replication_log_keys");
            } finally {
              analyze.close();
            }
          } finally {
            daemon.master_db.setAutoCommit(autoCommit);
          }
        } catch (SQLException e) {
          daemon.log("Error purging master log.", e);
          if (daemon.master_db != null)
            try {
              daemon.master_db.rollback();
            } catch (SQLException ex) {
              daemon.log("Error rolling back master DB", ex);
            }
        }
        // The sleep is rep_master_sleep seconds in milliseconds, so 60 gives 60000.
        Thread.sleep(daemon.rep_master_sleep * 1000);
      } catch (InterruptedException e) {
        // shutdown interrupts the thread - this is expected
        daemon.log("Interrupted in master thread " + this.toString());
      }
    }
    daemon.log("Master thread " + this.toString() + " exiting.");
  }
}
