package si.quasara.blagajna.common.cashregister.wolt;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.ordering.wolt.WoltEnvironment;

/**
 * Wolt orders taken one after another on the consumer's thread, as the broker hands them over:
 * each one fetched from Wolt's API becomes an order, the first before anyone has begun selling.
 */
public class ProductionNotificationHandlerTest {

    @Test
    public void ordersNotifiedOnOneThreadEachBecomeAnOrder() throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = iso.format(new Date());
        HttpServer wolt = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wolt.createContext("/", exchange -> {
            String id = exchange.getRequestURI().getPath().replace("/v2/orders/", "");
            byte[] body = ("{\"id\":\"" + id + "\",\"order_number\":\"" + id + "\",\"order_status\":\"production\",\"type\":\"instant\","
                    + "\"created_at\":\"" + now + "\",\"pickup_eta\":\"" + now + "\",\"consumer_name\":\"Ana\","
                    + "\"venue\":{\"id\":\"V1\",\"name\":\"Bar\"},\"basket_price\":{\"total\":{\"amount\":800,\"currency\":\"EUR\"}},"
                    + "\"fees\":{\"total\":{\"amount\":0,\"currency\":\"EUR\"},\"parts\":[]},\"delivery\":{\"type\":\"takeaway\"},"
                    + "\"items\":[{\"name\":\"Pizza\",\"count\":1,\"item_price\":{\"unit_price\":{\"amount\":800,\"currency\":\"EUR\"}},\"options\":[]}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        wolt.start();
        System.setProperty(WoltEnvironment.HOST_NAME_PROPERTY, "http://127.0.0.1:" + wolt.getAddress().getPort());
        ProgramDatabase.start("t_wolt_" + System.currentTimeMillis());
        try {
            // The venue's settings, and the products and service points that the consumer's start makes.
            ProgramDatabase.onEventThread(() -> {
                Session session = HibernateUtils.createSession();
                Transaction tx = session.beginTransaction();
                OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
                settings.setWoltVenueId("V1");
                settings.setWoltOrderApiKey("k1");
                settings.save(session);
                tx.commit();
                Globals.getInstance().refreshOrganizationUnitSettings();
                UnknownWoltProductProvider.getInstance().initProduct(session);
                WoltServicePointProvider.getInstance().initServicePoints(session);
                session.close();
            });

            // A new database, where no one has begun selling: the first order begins it.
            List<String> answers = new ArrayList<>();
            for (String orderId : new String[] {"WO1", "WO2"}) {
                byte[] notification = ("{\"id\":\"n" + orderId + "\",\"type\":\"order.notification\",\"created_at\":\"" + now + "\","
                        + "\"order\":{\"id\":\"" + orderId + "\",\"venue_id\":\"V1\",\"status\":\"PRODUCTION\"}}").getBytes(StandardCharsets.UTF_8);
                new ProductionNotificationHandler(NotificationDeserializer.getInstance().deserialize(notification)) {
                    void ack() {
                        answers.add("ack " + orderId);
                    }

                    void nack(boolean requeue) {
                        answers.add("nack " + orderId);
                    }
                }.handle();
            }
            assertEquals(List.of("ack WO1", "ack WO2"), answers);
        } finally {
            System.clearProperty(WoltEnvironment.HOST_NAME_PROPERTY);
            wolt.stop(0);
            ProgramDatabase.drop();
        }
    }
}
