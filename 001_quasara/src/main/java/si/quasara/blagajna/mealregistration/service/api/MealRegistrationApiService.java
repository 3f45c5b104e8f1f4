/*
 * Standalone entry point that starts the meal registration HTTP API. main resolves the
 * configuration file, initialises the application and starts the server. The server binds to the
 * current workstation's configured host and port and registers one handler per endpoint under the
 * versioned /api/v1 prefix. Only the XML consumers context gets an HTTP Basic authenticator at the
 * server level, checked against configured username and password properties. The other four
 * contexts are registered without an authenticator.
 */
package si.quasara.blagajna.mealregistration.service.api;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

import si.quasara.blagajna.StandaloneService;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.mealregistration.service.api.handlers.GetDailyOffersHandler;
import si.quasara.blagajna.mealregistration.service.api.handlers.LoginHandler;
import si.quasara.blagajna.mealregistration.service.api.handlers.PingHandler;
import si.quasara.blagajna.mealregistration.service.api.handlers.UpdateConsumersHandler;
import si.quasara.blagajna.mealregistration.service.api.handlers.UpdateDailyOfferHandler;
import si.quasara.common.util.StringUtils;

public class MealRegistrationApiService extends StandaloneService {

    private static final Logger LOG = Logger.getLogger(MealRegistrationApiService.class);
    private static final Charset CHARSET = Charset.forName("UTF-8");
    /**
     * Path segment shared by every context, so all routes carry the same version prefix.
     */
    private static final String version = "v1";


    public static void main(String[] args) throws Exception {
        String conf = getConfFile(LOG, args);
        if (StringUtils.isEmptyOrNull(conf)) {
            // Thrown before any initialisation when no configuration file can be determined from
            // the arguments.
            throw new AssertionError("Conf not set.");
        }

        try {
            initApplication(conf);
            new MealRegistrationApiService().startServer();
        } catch (IOException e) {
            LOG.error("Startup error. Service not started.", e);
            System.exit(0);
        }
    }

    public void startServer() throws IOException {
        // isConfigured requires a non-empty hostname. This check runs only when Java assertions
        // are enabled.
        assert isConfigured();

        String hostname = Workstation.currentWorkstation().getMealRegistrationApiServiceHostname();
        // The port falls back to 8688 when the workstation has none set, for example a null port
        // gives 8688.
        int port = (Workstation.currentWorkstation().getMealRegistrationApiServicePort() == null) ? 8688 : Workstation.currentWorkstation().getMealRegistrationApiServicePort().intValue();
        // A backlog of 0 leaves the length of the accept queue to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(hostname, port), 0);

        server.createContext("/api/" + version + "/dailyOffers", new GetDailyOffersHandler());
        server.createContext("/api/" + version + "/updateDailyOffer", new UpdateDailyOfferHandler());
        server.createContext("/api/" + version + "/ping", new PingHandler());
        server.createContext("/api/" + version + "/login", new LoginHandler());

        HttpContext consumersContext = server.createContext("/api/" + version + "/xml/consumers", new UpdateConsumersHandler());
        consumersContext.setAuthenticator(new BasicAuthenticator("Sample MealRegistration API") {
            @Override
            public boolean checkCredentials(String username, String password) {
                return username.equals(Configuration.getProperty("MealRegistrationApiService.Username", "API_USERNAME"))
                        && password.equals(Configuration.getProperty("MealRegistrationApiService.Password", "API_PASSWORD"));
            }
        });

        server.setExecutor(null); // creates a default executor
        server.start();
        LOG.info("MealRegistrationApiService started on " + hostname + ", port " + port);
    }

    public boolean isConfigured() {
        return !StringUtils.isEmptyOrNull(Workstation.currentWorkstation().getMealRegistrationApiServiceHostname());
    }
}
