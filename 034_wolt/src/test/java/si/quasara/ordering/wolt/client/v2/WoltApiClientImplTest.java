/*
 * Runs WoltApiClientImpl against a local HTTP server to check how an order is fetched and mapped.
 * Before each test the server starts on a free port and a system property points the client at it;
 * after each test both are undone. The handler records the path and API-key header of the last
 * request. It answers paths ending in /o1 with a fixed order JSON, and all other paths with 404
 * and an empty object.
 */
package si.quasara.ordering.wolt.client.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.ordering.wolt.WoltEnvironment;
import si.quasara.ordering.wolt.exception.WoltApiException;
import si.quasara.ordering.wolt.order.v2.dto.DeliveryType;
import si.quasara.ordering.wolt.order.v2.dto.Order;
import si.quasara.ordering.wolt.order.v2.dto.OrderStatus;

public class WoltApiClientImplTest {

    /**
     * The status some-new-status matches no known value and must come back as OrderStatus.UNKNOWN;
     * the amounts 1250 and 625 are minor units that read back as 12.50 and 6.25.
     */
    private static final String ORDER = "{\"id\":\"o1\",\"order_number\":\"42\",\"order_status\":\"some-new-status\","
            + "\"venue\":{\"id\":\"v1\",\"name\":\"Bar\"},\"basket_price\":{\"total\":{\"amount\":1250,\"currency\":\"EUR\"}},"
            + "\"delivery\":{\"type\":\"takeaway\"},"
            + "\"items\":[{\"name\":\"Burger\",\"count\":2,\"pos_id\":\"17\",\"item_price\":{\"unit_price\":{\"amount\":625,\"currency\":\"EUR\"}},"
            + "\"options\":[{\"name\":\"Size\",\"value\":\"Big\",\"value_pos_id\":\"GA18\",\"count\":1}]}]}";

    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test after getOrder returns.
     */
    private String request;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the host
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("WOLT-API-KEY");
            // Matching only the end of the path leaves the prefix to the client; the first test
            // pins it as /v2/orders.
            boolean found = exchange.getRequestURI().getPath().endsWith("/o1");
            byte[] body = (found ? ORDER : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length must equal the body's byte count; the 404 case still sends {} as
            // its body.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The client finds the server through this system property rather than through a
        // constructor argument.
        System.setProperty(WoltEnvironment.HOST_NAME_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the property keeps a leftover host from reaching other tests in the same JVM.
        System.clearProperty(WoltEnvironment.HOST_NAME_PROPERTY);
    }

    @Test
    public void getsOrderWithApiKey() throws Exception {
        Order order = new WoltApiClientImpl(WoltEnvironment.TEST, "key1").getOrder("o1");
        // Checks both the versioned path and that the key given to the constructor is sent in the
        // WOLT-API-KEY header.
        assertEquals("/v2/orders/o1 key1", request);
        assertEquals("42", order.getOrderNumber());
        assertEquals(OrderStatus.UNKNOWN, order.getOrderStatus());
        assertEquals("Bar", order.getVenue().getName());
        assertEquals(DeliveryType.TAKEAWAY, order.getDelivery().getType());
        // Passes only because Money keeps scale two, as BigDecimal.equals compares scale as well
        // as value.
        assertEquals(new BigDecimal("12.50"), order.getBasketPrice().getTotal().getAmount());
        assertEquals(new BigDecimal("6.25"), order.getItems().get(0).getItemPrice().getUnitPrice().getAmount());
        // Shows that the option's value_pos_id is mapped through Item's options list.
        assertEquals("GA18", order.getItems().get(0).getOptions().get(0).getValuePosId());
    }

    @Test
    public void missingOrderKeepsHttpStatus() {
        try {
            new WoltApiClientImpl(WoltEnvironment.TEST, "key1").getOrder("gone");
            // Reached only if getOrder returns normally for the 404 instead of throwing.
            fail();
        } catch (WoltApiException e) {
            // The exception must carry the HTTP status as an Integer, here 404.
            assertEquals(Integer.valueOf(404), e.getStatus());
        }
    }
}
