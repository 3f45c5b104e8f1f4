package si.quasara.blagajna.common.cashregister.wolt;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;

/**
 * Creates connections to the RabbitMQ servers used for Wolt notifications.
 */
public class WoltConnectionFactory {

    public static final int DEFAULT_PORT = 5672;
    public static final int DEFAULT_TLS_PORT = 5671;
    private static WoltConnectionFactory instance;

    private final ConnectionFactory factory = new ConnectionFactory();
    private final Address[] addresses;

    private WoltConnectionFactory() {
        // With recovery off, a dropped connection stays closed, so callers must obtain a new one
        // through getNewConnection. The heartbeat is 10 seconds.
        factory.setAutomaticRecoveryEnabled(false);
        factory.setRequestedHeartbeat(10);

        // The system property wolt.amqp.uri (e.g. amqp://guest:guest@127.0.0.1:5672) points the
        // notifications at another broker. Otherwise staging servers are used in development mode
        // or for the demo fiscalisation party, matching WoltApiClientFactory.
        String uri = System.getProperty("wolt.amqp.uri");
        if (uri != null) {
            try {
                factory.setUri(uri);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid wolt.amqp.uri: " + uri, e);
            }
            addresses = new Address[] {new Address(factory.getHost(), factory.getPort())};
        } else if (Application.isDevelopmentMode() || Party.defaultParty().isDemoFiscalisationParty()) {
            factory.setUsername("wolt_rabbit");
            factory.setPassword("<STAGING_RABBIT_PASSWORD>");
            addresses = new Address[] {
                    new Address("rabbit-disk-staging.example", DEFAULT_PORT),
                    new Address("rabbit-stats-staging.example", DEFAULT_PORT),
                    new Address("rabbit-ram-staging.example", DEFAULT_PORT)
            };
        } else {
            factory.setUsername("wolt_rabbit");
            factory.setPassword("<PRODUCTION_RABBIT_PASSWORD>");
            addresses = new Address[] {
                    new Address("rabbit-disk.example", DEFAULT_PORT),
                    new Address("rabbit-stats.example", DEFAULT_PORT)
            };
        }
    }

    public static WoltConnectionFactory getInstance() {
        if (instance == null) {
            instance = new WoltConnectionFactory();
        }
        return instance;
    }

    public Connection getNewConnection() throws IOException, TimeoutException {
        // Each call opens a fresh connection, trying the listed addresses until one accepts.
        return factory.newConnection(addresses);
    }
}
