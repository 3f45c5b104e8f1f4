/*
 * Starts the online-order proxy service through its main against a database of its own, then talks
 * to it over HTTP. Setup adds a user, an organization with tax number SI12345678 and a coffee, and
 * appends the service's host, port and user id to the conf file before main reads it. The test
 * checks that the products feed lists the coffee only once it is marked, that an order for the
 * known tax number becomes a sales order at the catalog price, and that an unknown tax number gets
 * a 500.
 */
package si.quasara.blagajna.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;

/**
 * The online-order proxy's service as its main starts it, with its host, port and user from the conf
 * file: the products feed answers, a customer known by its tax number places an order that becomes a
 * sales order of the program, and an unknown tax number is refused.
 */
public class ProxyIntegrationServiceTest {

    /**
     * These fields are static because the static setup fills them from inside a lambda, which
     * cannot assign local variables.
     */
    private static String url;
    private static long coffeeId;
    private static long userId;

    @BeforeClass
    public static void startService() throws Exception {
        File conf = ServiceTestProgram.createDatabase("proxy");
        ServiceTestProgram.start(conf);
        ServiceTestProgram.inTransaction(session -> {
            userId = ServiceTestProgram.addUser(session, "ana").getId();
            new Organization("BUY", "Buyer d.o.o.", "", VatLiableType.YES, "SI12345678").save(session);
            coffeeId = ServiceTestProgram.addCoffee(session, "COF").getId();
        });
        int port = ServiceTestProgram.freePort();
        // The file is opened for appending, so the lines createDatabase wrote stay and the
        // service's three keys follow them.
        try (FileWriter out = new FileWriter(conf, true)) {
            out.write("ProxyIntegrationService.Hostname=127.0.0.1\nProxyIntegrationService.Port=" + port
                    + "\nProxyIntegrationService.UserId=" + userId + "\n");
        }
        ProxyIntegrationService.main(new String[] { "-conf", conf.getPath() });
        url = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopService() throws Exception {
        ServiceTestProgram.stop();
    }

    @Test
    public void knownCustomerPlacesAnOrderAndAnUnknownTaxNumberIsRefused() throws Exception {
        // Before the coffee is marked, the feed for the known tax number is an empty list.
        assertEquals("200 []", ServiceTestProgram.request("GET", url + "/products/SI12345678", null, null));
        // Marked for the store (zzLong1), with no store multiplier.
        ServiceTestProgram.inTransaction(session -> session.createSQLQuery("UPDATE catalog_entries SET zz_long1 = 1 WHERE id = :id")
                .setParameter("id", coffeeId).executeUpdate());
        String products = ServiceTestProgram.request("GET", url + "/products/SI12345678", null, null);
        assertTrue(products, products.startsWith("200 [") && products.contains("\"name\":\"Coffee\""));

        String order = "{\"vatId\":\"%s\",\"orgUnitName\":\"Shop\",\"initiator\":\"Bojan\",\"lines\":[{\"product\":{\"catalogProductId\":"
                + coffeeId + ",\"netUnitPriceAmount\":2.00},\"quantity\":{\"amount\":3}}]}";
        String placed = ServiceTestProgram.request("POST", url + "/placeOrder", null, String.format(order, "SI12345678"));
        assertTrue(placed, placed.startsWith("200 "));
        // Pulls the digits after salesOrderId out of the body; (?s) lets the dot span line breaks,
        // so a body such as {"id":5,"salesOrderId": 42} gives 42.
        long salesOrderId = Long.parseLong(placed.replaceAll("(?s).*\"salesOrderId\"\\s*:\\s*(\\d+).*", "$1"));
        ServiceTestProgram.inTransaction(session -> {
            SalesOrder salesOrder = SalesOrderDAO.getInstance(session).findById(salesOrderId, false);
            assertEquals("Buyer d.o.o.", salesOrder.getPurchaser().getName());
            assertEquals(1, salesOrder.getOrderLines().size());
            // At the catalog's gross price (2.40), not at the net unit price the client posted.
            assertEquals(0, salesOrder.getOrderLines().get(0).getGrossUnitPrice().compareTo(new Money("2.40")));
        });

        String refused = ServiceTestProgram.request("POST", url + "/placeOrder", null, String.format(order, "SI99999999"));
        // The refusal comes back as status 500 with the unknown number in its body.
        assertTrue(refused, refused.startsWith("500 ") && refused.contains("99999999"));
    }
}
