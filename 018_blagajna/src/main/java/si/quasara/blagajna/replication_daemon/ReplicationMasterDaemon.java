/*
 * Runs the replication master. main parses the command-line options, and the constructor opens the
 * database through the superclass and refuses to start unless db_info marks this database as
 * master. run accepts TCP connections and hands each one to a ConnectionToClient task on a fixed
 * thread pool. Every task gets the same schemaInfo and this daemon, through which it can register
 * a lock per client id suffix, so that a second connection for a suffix already held is rejected.
 * The accept loop ends only when the inherited shutdown flag is seen; then the pool stops taking
 * work and the socket is closed.
 */
package si.quasara.blagajna.replication_daemon;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import si.quasara.common.util.StringUtils;

public class ReplicationMasterDaemon extends ReplicationDaemon {
    /**
     * Maps a client's id suffix to the number of connections rejected while that suffix is locked;
     * guarded by synchronizing on the map itself.
     */
    private final Map<Integer, Count> connection_locks = new HashMap<>();
    /**
     * Has no initializer, so a value assigned by createSchemaInfo while the superclass constructor
     * runs is not overwritten afterwards; the master check in the constructor reads it.
     */
    private MasterSchemaInfo schemaInfo;
    private boolean errorDetected = false;

    private final static Logger LOG = Logger.getLogger(ReplicationMasterDaemon.class);

    public ReplicationMasterDaemon(String dsn) throws SQLException {
        super(dsn);
        if (!schemaInfo.isReplicationMaster()) {
            throw new ReplicationException("Starting replication master daemon but db_info has replication_master = false");
        }
    }

    @Override
    protected SchemaInfo createSchemaInfo() {
        // Lazily creates one MasterSchemaInfo and returns that same instance on later calls, so
        // the daemon and every connection task share it.
        if (schemaInfo == null) {
            schemaInfo = new MasterSchemaInfo();
        }
        return schemaInfo;
    }

    public void run(String dsn, int port, int nThreads, Timeouts timeouts, int maxPacketsPerConnection) {
        ServerSocket socket = null;
        try {
            LOG.info("Replication master starting.");
            socket = new ServerSocket(port);
            LOG.debug("Server listening on " + socket);
        } catch (IOException e) {
            LOG.error("Could not open server socket.", e);
            // Without a socket there is nothing to serve, so the process exits with status 1.
            System.exit(1);
        }

        ExecutorService service = Executors.newFixedThreadPool(nThreads);

        while (true) {
            try {
                // The flag is only checked between accepts; while accept blocks, a shutdown takes
                // effect only after the next client connects.
                if (shutdown) {
                    break;
                }
                service.execute(new ConnectionToClient(dsn, socket.accept(), schemaInfo, maxPacketsPerConnection, timeouts, this));
            } catch (IOException e) {
                LOG.error("ReplicationMasterDaemon accept loop", e);
            }
        }
        // Already submitted connection tasks may finish, but the pool takes no new ones.
        service.shutdown();
        try {
            socket.close();
        } catch (IOException e) {
            LOG.error("Could not close server socket.", e);
        }
    }

    public static void main(String[] args) {
        PropertyConfigurator.configure(ReplicationMasterDaemon.class.getClassLoader().getResource("log4j-replication_master.properties"));
        String dsn = null;
        int port = 0;
        int i = 0;
        String timeouts = "";
        int nThreads = 4;
        int maxPacketsPerConnection = 100;
        // Each option takes the argument after it, because i is incremented first and args[i] is
        // the value that follows arg. For "-d db -p 5000", dsn comes from args[1] and port from
        // args[3], and the last element is never treated as an option.
        for (String arg : args) {
            ++i;
            if (i >= args.length) {
                break;
            }
            if (arg.equals("-d")) {
                dsn = args[i];
            } else if (arg.equals("-p")) {
                port = Integer.valueOf(args[i]);
            } else if (arg.equals("-t")) {
                timeouts = args[i];
            } else if (arg.equals("-n")) {
                nThreads = Integer.valueOf(args[i]);
            } else if (arg.equals("-m")) {
                maxPacketsPerConnection = Integer.valueOf(args[i]);
            }
        }
        // Only -d and -p are required, and a port of 0 counts as not given; the other options keep
        // their defaults of 4 threads, 100 packets and an empty timeout string.
        if ((dsn == null) || (port == 0)) {
            System.err.println("Usage: repmaster -d dsn -p port");
            System.exit(1);
        }
        try {
            LOG.info("ReplicationMasterDaemon started with " + StringUtils.build(Arrays.asList(args), " "));
            ReplicationMasterDaemon master = new ReplicationMasterDaemon(dsn);
            master.run(dsn, port, nThreads, getTimeouts(timeouts), maxPacketsPerConnection);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }


    /**
     * Registers idSuffix as served by one connection. If a lock already exists, the rejection is
     * counted on that entry and a ReplicationException is thrown, leaving the existing lock in
     * place. A successful call must be paired with unlockConnection, or the suffix stays blocked.
     */
    public void createConnectionLock(int idSuffix, ConnectionToClient connection) {
        synchronized (connection_locks) {
            Count lock = connection_locks.get(idSuffix);
            if (lock != null) {
                lock.incCount();
                throw new ReplicationException("Another thread is already running for " + idSuffix + " from " + connection.getRemoteAddress() + ", rejected " + lock.getCount() + " connections");
            }
            LOG.debug("Locking connection for " + idSuffix);
            connection_locks.put(idSuffix, new Count());
        }
    }

    /**
     * Removing the entry also drops its rejection count, so the next lock for this suffix starts a
     * fresh Count; removing an absent suffix does nothing.
     */
    public void unlockConnection(Integer remoteIdSuffix) {
        synchronized (connection_locks) {
            LOG.debug("Unlocking connection for " + remoteIdSuffix);
            connection_locks.remove(remoteIdSuffix);
        }
    }

    public boolean isErrorDetected() {
        return errorDetected;
    }

    public void setErrorDetected(boolean errorDetected) {
        this.errorDetected = errorDetected;
    }

    /**
     * Counts rejected attempts only; it is the entry's presence in the map that marks a suffix as
     * locked.
     */
    private static class Count {
        private int count = 0;

        public int getCount() {
            return count;
        }

        public void incCount() {
            count++;
        }
    }

}
