package si.quasara.blagajna.replication_daemon;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import si.quasara.common.util.StringUtils;

public class ReplicationClientDaemon extends ReplicationDaemon {

    private ReplicationClientProgress clientProgress;

    private SchemaInfo schemaInfo;

    private static final Logger LOG = Logger.getLogger(ReplicationClientDaemon.class);

    public ReplicationClientDaemon(String dsn, boolean singleRun, boolean showGui) throws SQLException {
        super(dsn);
        // In single-run mode run() returns after the first completed master session. Failed
        // sessions are still retried.
        shutdown = singleRun;

        if (showGui) {
            ReplicationClientProgressGui replicationClientProgressGui = new ReplicationClientProgressGui();
            replicationClientProgressGui.start(); // starts the progress GUI
            clientProgress = replicationClientProgressGui;
        } else {
            clientProgress = new NoopReplicationClientProgress();
        }
        // Checked after the GUI has started, so a rejected start leaves the GUI already running.
        if (!schemaInfo.isReplicationSlave()) {
            // refuse to start the client daemon in a database that is not configured for slave replication
            throw new ReplicationException("Starting replication client daemon but db_info has replication_slave = false");
        }
    }

    @Override
    protected SchemaInfo createSchemaInfo() {
        // Creates the instance once; repeated calls return the same object used by run().
        if (schemaInfo == null) {
            schemaInfo = new SchemaInfo();
        }
        return schemaInfo;
    }

    /**
     * Try to connect to the given host and port, retrying every 10 seconds
     *
     * @param dsn              String data source name, "{test|realjavaprod}"
     * @param host             String host name of the master
     * @param port             int   port of the master
     * @param timeouts         Timeouts object
     * @param maxPacketsToSend how many packets to send at once
     */
    public void run(String dsn, String host, int port, Timeouts timeouts, int maxPacketsToSend) {
        while (true) {
            Socket socket = null;
            try {
                LOG.info("Starting replication, master = " + host + ":" + port);
                socket = new Socket(host, port);
                ConnectionToMaster masterConnection = new ConnectionToMaster(dsn, socket, clientProgress, maxPacketsToSend, schemaInfo, timeouts);
                masterConnection.run();
                // Checked only after a session ends normally. An exception skips this and the loop
                // reconnects even in single-run mode.
                if (shutdown) {
                    return;
                }
            } catch (SocketException e) {
                LOG.error("Error opening a socket to the master, will retry in one minute!", e);
                // Together with the 10 s pause below, a failed connect waits 70 s before retrying.
                sleepSeconds(60);
            } catch (IOException e) {
                LOG.error("Error starting connection daemon, sleeping one minute!", e);
                sleepSeconds(60);
            } catch (Throwable e) {
                // Catches everything, so a session failure never ends the loop. Only the 10 s
                // pause follows.
                LOG.error("Exception", e);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        LOG.error("Unable to close socket!", e);
                    }
                }
            }
            /* Connect was closed - try opening it again. */
            sleepSeconds(10);
        }
    }

    /**
     * Convenience method for Thread.sleep.
     */
    private void sleepSeconds(int secs) {
        try {
            // The int multiplication stays in range for waits under about 24 days.
            Thread.sleep(secs * 1000);
        } catch (InterruptedException ex) {
            /* Interruption is ignored. */
        }
    }

    /**
     * Replication client daemon entry point.
     *
     * @param args -d {dsn} -h {remote_host} -p {remote_port} -s (single run) -t {timeouts} -g (show progress GUI)
     *             -m {max_packets_to_send}
     */
    public static void main(String[] args) {
        PropertyConfigurator.configure(ReplicationClientDaemon.class.getClassLoader().getResource("log4j-replication.properties"));

        int port = 0;
        String host = "localhost";
        String dsn = null;
        String timeouts = "";
        int maxPacketsToSend = 100;
        boolean singleRun = false;
        boolean showGui = false;

        int i = 0;
        for (String arg : args) {
            // i now indexes the token after arg, so args[i] is the flag's value. A value-taking
            // flag given last throws ArrayIndexOutOfBoundsException here, outside the try.
            ++i;
            // Value tokens are also tested as flags, so "-d -s" sets dsn to "-s" and enables
            // single run.
            if (arg.equals("-d")) {
                dsn = args[i];
            } else if (arg.equals("-h")) {
                host = args[i];
            } else if (arg.equals("-s")) {
                singleRun = true;
            } else if (arg.equals("-p")) {
                // A non-numeric port throws NumberFormatException before the daemon starts. The
                // default port 0 applies when -p is absent.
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

        LOG.info("ReplicationClientDaemon started with: " + StringUtils.build(" ", args));
        try {
            ReplicationClientDaemon rcd = new ReplicationClientDaemon(dsn, singleRun, showGui);
            rcd.run(dsn, host, port, getTimeouts(timeouts), maxPacketsToSend);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }
    }

}
