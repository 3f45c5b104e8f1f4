/*
 * Base class for the server link to Orderman handhelds. It starts the server and a command queue
 * that reads and sends commands through the abstract I/O methods. The create method and main
 * always use ExternalOrdermanServer. main loads the configuration, initializes the application and
 * locale in that order, then starts the server with a non-daemon queue.
 */
package si.quasara.mobile.orderman;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.i18n.LocaleManager;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.output.OutputCommand;
import si.quasara.mobile.orderman.driver.external.ExternalOrdermanServer;

public abstract class OrdermanServer {
    private static final Logger LOG = Logger.getLogger(OrdermanServer.class);

    /**
     * start() must come first because the queue is created with this server. asDaemon decides
     * whether the queue thread keeps the JVM alive.
     */
    public void startAndCreateCommandQueue(final boolean asDaemon) {
        start();
        final CommandQueue commandQueue = CommandQueue.createInstance(this);
        commandQueue.setDaemon(asDaemon);
        commandQueue.start();
    }

    protected abstract boolean start();

    public abstract void stop();

    public abstract boolean restart();

    public abstract boolean isShuttingDown();

    public static OrdermanServer create() {
        return new ExternalOrdermanServer();
    }

    public abstract Status getStatus();

    public abstract void closeInput() throws IOException;

    public abstract String readCommand() throws IOException;

    public abstract void sendCommand(final OutputCommand command, final String text) throws IOException;

    /**
     * Inner (non-static) class, so creating a Status needs an OrdermanServer instance.
     */
    public class Status {
        public int statusCode;
        public String statusText = "";
    }

    public static void main(final String[] args) throws IOException {
        String conf = null;
        // Arguments are read in pairs, so an unknown flag skips its following value; for example
        // "-conf orderman.properties" sets conf to "orderman.properties".
        for (int i = 0; i < args.length; i += 2) {
            final String param = args[i];
            if ("-conf".equals(param)) {
                if (i + 1 >= args.length) {
                    LOG.error("Missing value after -conf");
                    break;
                }
                conf = args[i + 1];
                LOG.info("Using conf file " + conf);
            }
        }
        // Without -conf nothing is initialized and main returns.
        if (conf == null) {
            LOG.error("No conf file given, use -conf <file>");
            return;
        }
        try {
            Application.loadProperties(new File(conf));
            Application.setRunning(true);
            Globals.setGlobalsProvider(OrdermanGlobalsProvider.getInstance());
            Application.initApplication(null);
            LocaleManager.setLocale(OrganizationUnitSettings.getInstance().getLocale(), false);
            // A non-daemon queue keeps the process running after main returns.
            new ExternalOrdermanServer().startAndCreateCommandQueue(false);
        } catch (IOException e) {
            LOG.error("Error reading conf file: " + conf, e);
        }
    }
    
}
