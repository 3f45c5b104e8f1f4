/*
 * Starts a standalone service that serves order placement and product listing over HTTP and
 * schedules a periodic sync of customer workstations. main reads the configuration path,
 * initialises the application from it, loads the acting user in a short-lived Hibernate session
 * and stores it globally, and only then starts the HTTP server and the updater timer. An
 * IOException during startup is logged and not rethrown.
 */
package si.quasara.blagajna.proxy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.StandaloneService;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class ProxyIntegrationService extends StandaloneService {

    public static final Charset CHARSET = Charset.forName("UTF-8");

    protected static final Logger LOG = Logger.getLogger(ProxyIntegrationService.class);

    public static void main(String[] args) throws Exception {

        String conf = getConfFile(LOG, args);
        // A missing or empty configuration path stops startup with an AssertionError before any
        // initialisation happens.
        if (StringUtils.isEmptyOrNull(conf)) {
            throw new AssertionError("Conf not set.");
        }

        try {
            initApplication(conf);

            Session session = HibernateUtils.createSession();
            // The session is needed only for the user lookup and is closed in finally even if the
            // lookup throws.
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

    private static void setUser(Session session) {
        // The user id comes from configuration and defaults to 244550000 when the property is
        // absent; the int value is widened to long for the DAO lookup.
        User user = UserDAO.getInstance(session).findById((long) Configuration.getIntProperty("ProxyIntegrationService.UserId", 244550000), false);
        Globals.getInstance().setUser(user);
    }

    private static void startServer() throws IOException {
        String hostname = Configuration.getProperty("ProxyIntegrationService.Hostname", "localhost");
        int port = Configuration.getIntProperty("ProxyIntegrationService.Port", 8687);
        // A backlog of 0 lets the server use the system default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress(hostname, port), 0);
        server.createContext("/placeOrder", new PlaceOrderHandler());
        server.createContext("/products", new GetProductsHandler());
        server.setExecutor(null); // creates a default executor
        server.start();
        LOG.info("ProxyIntegrationService started on " + hostname + ", port " + port);
    }
}
