package si.quasara.rentlio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.rentlio.service.v1.dto.InvoiceItem;
import si.quasara.rentlio.service.v1.dto.ReservationListItem;
import si.quasara.rentlio.service.v1.dto.ReservationsAndFoliosList;
import si.quasara.rentlio.service.v1.dto.Tax;
import si.quasara.rentlio.service.v1.dto.YesNo;

public class RentlioServiceApiClientImplTest {

    private HttpServer server;
    private String request;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("apiKey") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = ("{\"reservations\":[{\"id\":7,\"unitName\":\"Room 12\",\"holder\":{\"name\":\"Ana Novak\"},"
                    + "\"arrivalDate\":1700000000}],\"folios\":[{\"id\":\"f1\",\"biller\":{\"name\":\"Hotel\"}}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("GET") ? 200 : 204, exchange.getRequestMethod().equals("GET") ? body.length : -1);
            if (exchange.getRequestMethod().equals("GET")) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty(RentlioServiceApiClientImpl.HOST_NAME_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(RentlioServiceApiClientImpl.HOST_NAME_PROPERTY);
    }

    @Test
    public void getsCurrentReservationsWithHolderAndArrival() throws Exception {
        ReservationsAndFoliosList list = new RentlioServiceApiClientImpl("k1").getCurrentReservations(3);
        assertTrue(request, request.startsWith("GET /v1/properties/3/reservations/today k1"));
        ReservationListItem reservation = list.getReservations().get(0);
        assertEquals("Room 12", reservation.getUnitName());
        assertEquals("Ana Novak", reservation.getHolder().getName());
        assertEquals(new Date(1700000000000L), reservation.getArrivalDate());
        assertEquals("Hotel", list.getFolios().get(0).getBiller().getName());
    }

    @Test
    public void sendsInvoiceItemsInOneBulkRequest() throws Exception {
        InvoiceItem item = new InvoiceItem();
        item.setDescription("Coffee");
        item.setPrice(new BigDecimal("1.80"));
        item.setQuantity(-2);
        item.setVatIncluded(YesNo.YES);
        item.setTaxes(Collections.singletonList(new Tax("DDV 22%", new BigDecimal("22"))));
        new RentlioServiceApiClientImpl("k1").sendInvoiceItems(7, Collections.singletonList(item));
        assertTrue(request, request.startsWith("POST /v1/reservations/7/invoices/items/bulk k1 [{"));
        assertTrue(request, request.contains("\"quantity\":-2") && request.contains("\"vatIncluded\":\"Y\"") && request.contains("\"rate\":22"));
    }
}
