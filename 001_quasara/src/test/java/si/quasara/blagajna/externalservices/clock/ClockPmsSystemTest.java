/*
 * Runs a stub PMS on a local HttpServer for the whole class and records the body of the
 * bulk-charges request. It then checks that a dispatched sale of three coffees is sent with the
 * unit price and the quantity. The server's address is set as a system property before the
 * database starts. The account settings are then set on the started program's organization unit
 * settings.
 */
package si.quasara.blagajna.externalservices.clock;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.integration.ServerIntegration;

/**
 * A room charge sent to a Clock PMS served on this machine, for the organization unit's Clock account.
 */
public class ClockPmsSystemTest {

    private static HttpServer server;
    /**
     * Written by the server's handler when the bulk-charges request arrives, and read by the test
     * after the transfer call returns.
     */
    private static String charges;

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the bulk-charges body is recorded; requests to any other path just get a reply.
            if (path.endsWith("/charges/bulk")) {
                charges = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            // No charge templates, and the booking's default folio.
            byte[] body = (path.endsWith("/charge_templates") ? "[]" : "{\"id\":5}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port chosen at random for the server goes into the host property.
        System.setProperty("quasara.clock.hostname", "http://127.0.0.1:" + server.getAddress().getPort());
        ProgramDatabase.start("t_clock_" + System.currentTimeMillis());
        OrganizationUnitSettings settings = OrganizationUnitSettings.getInstance();
        settings.setClockApiUser("user");
        settings.setClockApiKey("key");
        settings.setClockSubscriptionId("1");
        settings.setClockAccountId("2");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop(0);
        ProgramDatabase.drop();
    }

    @Test
    public void threeCoffeesAreChargedAtTheUnitPrice() {
        Session session = Globals.getInstance().getSession();
        // A new user is logged in in the program's session before the order is made.
        ProgramDatabase.logInNewUser(session, "ana", "secret");
        CatalogProduct coffee = ProgramDatabase.addCatalogProduct(session, "Coffee", "2.50");
        SalesOrder order = ServerIntegration.createSalesOrder(session, null);
        order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), new BigDecimal("3")));
        ClockPmsSystem.getInstance().transferDispatchDocument(order.dispatchAndCreateDocument(), 7L);
        // The raw JSON text is searched: 2.50 has to appear as 2.5 and the quantity as 3. The
        // recorded body is the failure message.
        assertTrue(charges, charges.contains("\"price\":2.5") && charges.contains("\"quantity\":3"));
    }
}
