package si.quasara.blagajna.common.cashregister.wolt;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.ordering.wolt.WoltEnvironment;

/**
 * The venue's notifications as the consumer takes them from the broker (the local RabbitMQ, with
 * the exchange wolt): one whose handling keeps failing is requeued only up to the consumer's limit.
 */
public class WoltNotificationConsumerTest {

    @Test
    public void aNotificationThatKeepsFailingIsRequeuedUpToTheLimitThenDropped() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer wolt = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wolt.createContext("/", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        wolt.start();
        System.setProperty(WoltEnvironment.HOST_NAME_PROPERTY, "http://127.0.0.1:" + wolt.getAddress().getPort());
        System.setProperty("wolt.amqp.uri", "amqp://guest:guest@127.0.0.1:5672");
        String venueId = "v" + System.currentTimeMillis();
        ProgramDatabase.start("t_wolt_" + venueId);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(System.getProperty("wolt.amqp.uri"));
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.exchangeDeclare("wolt", "direct", true);
            ProgramDatabase.onEventThread(() -> {
                Session session = HibernateUtils.createSession();
                Transaction tx = session.beginTransaction();
                OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
                settings.setWoltVenueId(venueId);
                settings.setWoltOrderApiKey("k1");
                settings.save(session);
                tx.commit();
                session.close();
                Globals.getInstance().refreshOrganizationUnitSettings();
                new WoltNotificationConsumer().subscribe();
            });
            channel.basicPublish("wolt", venueId, null, ("{\"id\":\"n1\",\"type\":\"order.notification\",\"order\":"
                    + "{\"id\":\"WO1\",\"venue_id\":\"" + venueId + "\",\"status\":\"PRODUCTION\"}}").getBytes(StandardCharsets.UTF_8));

            // Wolt's API keeps failing: the first delivery and 30 requeues, then the notification is dropped.
            for (long end = System.currentTimeMillis() + 15000; fetches.get() < 31 && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            Thread.sleep(2000);
            int fetched = fetches.get();
            channel.queueDelete(QueueNameProvider.getInstance().get(venueId));
            assertEquals(31, fetched);
        } finally {
            System.clearProperty(WoltEnvironment.HOST_NAME_PROPERTY);
            System.clearProperty("wolt.amqp.uri");
            wolt.stop(0);
            ProgramDatabase.drop();
        }
    }
}
