package si.quasara.blagajna.replication_daemon_old;

import java.io.File;
import java.util.ArrayList;

/**
 * Shutdown hook: signals the daemon threads to stop and removes the lock file
 */
class ShutdownHandlerThreads extends Thread {
  ArrayList<Thread> threadList;
  ReplicationDaemon daemon;

  ShutdownHandlerThreads(ReplicationDaemon d) {
    daemon = d;
  }

  public void run() {
    // Set before the interrupts so that woken threads see it and leave their loops.
    daemon.shutdown = true;

    // exit threads loops
    for (Thread thread : daemon.threadList) {
      daemon.log("Waking up thread " + thread.getName() + " from sleep.");
      // Interrupt wakes threads from sleep. The hook does not wait for them to finish.
      thread.interrupt();
    }
    daemon.log("Deleting lock file...");
    // Removing the file lets the next start pass the lock check.
    File f = new File("/var/run/advantik.replication.lock");
    f.delete();
  }
}
