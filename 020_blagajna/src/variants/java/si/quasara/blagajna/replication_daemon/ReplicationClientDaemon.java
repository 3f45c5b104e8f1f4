/*
 * Keeps a client replication link to a master server alive by repeatedly opening a socket and
 * running a ConnectionToMaster over it. main reads the flags. The constructor picks a progress
 * reporter and checks through schemaInfo that the local database is a replication slave. run then
 * loops: connect, run the connection, close the socket, wait and retry. The inherited shutdown
 * flag, set from -s, stops the loop after the first connection that returns without an exception.
 */
package si.quasara.blagajna.replication_daemon;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import si.quasara.common.util.StringUtils;

/**
 * Replikacijski demon, ki siri lokalne spremembe na master strezniku
 *
 */
public class ReplicationClientDaemon extends ReplicationDaemon {

    /**
     * Informacije o napredku
     */
    private ReplicationClientProgress clientProgress;

    /**
     * Informacije o strukturi prestrezene baze
     */
    private SchemaInfo schemaInfo;

    private static final Logger LOG = Logger.getLogger(ReplicationClientDaemon.class);

    /**
     * Konstruktor replikacijskega demona
     *
     * @param dsn                naslov lokalne baze do katere se povezuje, npr:
     *                               jdbc:postgresql://localhost:5432/lekarna
     * @param singleRun          ali naj se demon izvede samo enkrat
     * @param showGui            ali se naj prikaze GUI v katerem se vidi, kako
     *                           napreduje sinhronizacija
     */
    public ReplicationClientDaemon(String dsn, boolean singleRun,
                                   boolean showGui) throws SQLException {
        super(dsn);
        shutdown = singleRun;
        if (showGui) {
            // The GUI reporter is started before it is stored, and otherwise a no-op reporter is
            // used, so clientProgress is never null when passed to ConnectionToMaster.
            ReplicationClientProgressGui replicationClientProgressGui = new ReplicationClientProgressGui();
            replicationClientProgressGui.start();
            clientProgress = replicationClientProgressGui;
        } else {
            clientProgress = new NoopReplicationClientProgress();
        }
        // Reads schemaInfo, which only createSchemaInfo assigns. A false result throws
        // ReplicationException, which main catches and logs.
        if (!schemaInfo.isReplicationSlave()) {
            throw new ReplicationException("Starting replication client daemon but db_info has replication_slave = false");
        }

    }

    @Override
    protected SchemaInfo createSchemaInfo() {
        // Lazily creates one shared instance. The field has no initializer, so a value assigned
        // here while the superclass constructor runs is kept once this constructor continues.
        if (schemaInfo == null) {
            schemaInfo = new SchemaInfo();
        }
        return schemaInfo;
    }

    public void run(String dsn, String host, int port,
                    Timeouts timeouts, int maxPacketsToSend) {
        // Every pass that does not break ends with the 10-second pause. After a socket or IO error
        // the wait is therefore 70 seconds, and after any other Throwable only 10.
        do {
            Socket socket = null;
            try {
                LOG.info("Starting replication, master = " + host + ":" + port);
                socket = new Socket(host, port);
                ConnectionToMaster masterConnection = new ConnectionToMaster(dsn,
                        socket,
                        clientProgress,
                        maxPacketsToSend,
                        schemaInfo,
                        timeouts);
                masterConnection.run();
                if (shutdown) {
                    break;
                }
            } catch (SocketException e) {
                LOG.error("Error opening a socket to the master, will retry in one minute!", e);
                sleepSeconds(60);
            } catch (IOException e) {
                LOG.error("Error starting connection daemon, sleeping one minute!", e);
                sleepSeconds(60);
            } catch (Throwable e) {
                LOG.error("Exception", e);
            } finally {
                // The socket is closed on every pass, including after the single-run break.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        LOG.error("Unable to close socket!", e);
                    }
                }
            }
            // pocakaj malce pred ponovnim poskusom
            sleepSeconds(10);
        } while (true);
    }

    private void sleepSeconds(int secs) {
        try {
            // Converts to milliseconds, e.g. 60 becomes 60000; an interrupt just ends the wait
            // early.
            Thread.sleep(secs * 1000);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Main metoda demona -- evaluira argumente iz cmd vrstice in pozene demona
     */
    public static void main(String[] args) {
        // Logging is configured from the classpath file first, so the startup line and later
        // errors go through it.
        PropertyConfigurator
                .configure(ReplicationClientDaemon.class.getClassLoader().
                        getResource("log4j-replication.properties"));
        // Defaults when a flag is absent: port 0, host localhost, 100 packets, an empty timeouts
        // string, and a looping run with no GUI.
        int port = 0;
        String host = "localhost";
        String dsn = null;
        String timeouts = "";
        int maxPacketsToSend = 100;
        boolean singleRun = false;
        boolean showGui = false;
        // i is raised before each check, so args[i] is the token after the flag: for -p 5432, port
        // becomes 5432. The flags that take no value, -s and -g, ignore it.
        int i = 0;
        for (String arg : args) {
            i++;
            if (arg.equals("-d")) {
                dsn = args[i];
            } else if (arg.equals("-h")) {
                host = args[i];
            } else if (arg.equals("-s")) {
                singleRun = true;
            } else if (arg.equals("-p")) {
                port = Integer.valueOf(args[i]);
            } else if (arg.equals("-t")) {
                timeouts = args[i];
            } else if (arg.equals("-g")) {
                showGui = true;
            } else if (arg.equals("-g")) {
                showGui = true;
            } else if (arg.equals("-m")) {
                maxPacketsToSend = Integer.valueOf(args[i]);
            }
        }

        LOG.info("ReplicationClientDaemon started with: "
                + StringUtils.build(" ", args));
        try {
            ReplicationClientDaemon rcd = new ReplicationClientDaemon(dsn,
                    singleRun, showGui);
            // The same dsn goes to the superclass and to each ConnectionToMaster. run returns only
            // through the single-run break.
            rcd.run(dsn, host, port, getTimeouts(timeouts), maxPacketsToSend);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }
}
