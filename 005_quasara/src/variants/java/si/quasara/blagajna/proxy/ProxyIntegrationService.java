/*
 * Starts a standalone HTTP service. It reads the configuration path from the command line, loads
 * it and initializes application globals and locale, and installs a configured user as the current
 * user. It then opens an HTTP server with two handlers and starts a background updater.
 * Configuration and globals are prepared before the server starts, so properties and the current
 * user are already set when requests arrive.
 */
package si.quasara.blagajna.proxy;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.SingletonGlobalsProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.LocaleManager;

/**
 * HTTP service exchanging data (orders and products) between the online orders system and Advantik.
 */
public class ProxyIntegrationService {

    public static final Charset CHARSET = Charset.forName("UTF-8");

    protected static final Logger LOG = Logger.getLogger(ProxyIntegrationService.class);

    /**
     * An IOException raised anywhere during startup is logged and ends startup; other exceptions
     * leave main.
     */
    public static void main(String[] args) throws Exception {
        String conf = getConfFile(args);

        assert conf != null;

        try {
            Application.loadProperties(new File(conf));
            Application.setRunning(true);
            Globals.setGlobalsProvider(new SingletonGlobalsProvider());
            Application.initApplication(null);
            LocaleManager.setLocale(OrganizationUnitSettings.getInstance().getLocale(), false);

            // A short-lived session exists only to load the user, and it is closed in finally even
            // if the lookup fails.
            Session session = HibernateUtils.createSession();
            try {
                setUser(session);
            } finally {
                session.close();
            }

            startServer();

            QuasaraStrankeUpdaterService.getInstance().start();

        } catch (IOException e) {
            LOG.error("Startup error. Service not started.", e);
        }
    }

    @Nullable
    private static String getConfFile(String[] args) {
        // Arguments are read in pairs from index 0, so "-conf" must sit at an even position with
        // its value right after it. For example, {"-conf", "app.properties"} yields
        // "app.properties". A repeated flag keeps the last value, and without the flag null is
        // returned.
        String conf = null;
        for (int i = 0; i < args.length; i += 2) {
            String param = args[i];

            if ("-conf".equals(param)) {
                conf = args[i + 1];
                LOG.info("Using conf file " + conf);
            }
        }
        return conf;
    }

    private static void setUser(final Session session) {
        // The id is read as an int from ProxyIntegrationService.UserId, with a built-in default
        // when the property is absent, then widened to long for the lookup.
        User user = (User) UserDAO.getInstance(session).findById((long) Configuration.getIntProperty(
                "ProxyIntegrationService.UserId", 244550000), false);
        Globals.getInstance().setUser(user);
    }

    private static void startServer() throws IOException {
        String hostname = Configuration.getProperty("ProxyIntegrationService.Hostname", "localhost");
        int port = Configuration.getIntProperty("ProxyIntegrationService.Port", 8687);

        // Binds to the configured host and port, which default to localhost and 8687. A backlog of
        // 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(hostname, port), 0);
        server.createContext("/placeOrder", new PlaceOrderHandler());
        server.createContext("/products", new GetProductsHandler());
        // With no executor, requests are handled on the dispatch thread that start() creates.
        server.setExecutor(null); // creates a default executor
        server.start();
        LOG.info("Service started on " + hostname + ", port " + port);
    }

}
