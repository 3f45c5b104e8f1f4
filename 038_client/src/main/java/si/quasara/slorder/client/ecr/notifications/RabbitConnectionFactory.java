package si.quasara.slorder.client.ecr.notifications;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import si.quasara.slorder.client.Environment;

/**
 * Opens broker connections per environment. Every call creates a new connection, and the client
 * tries the listed addresses until one connects.
 */
public class RabbitConnectionFactory {

  public static final int DEFAULT_PORT = 5672;
  public static final int DEFAULT_TLS_PORT = 5671;
  public static final String AMQP_URI_PROPERTY = "slorder.amqp.uri";

  private static RabbitConnectionFactory instance;

  /**
   * Field initialisers run before the constructor body, so stagingFactory already exists when its
   * credentials are set.
   */
  private final ConnectionFactory stagingFactory = createBaseFactory();
  private final Address[] stagingAddresses;

  private final ConnectionFactory productionFactory;
  private final Address[] productionAddresses;

  private RabbitConnectionFactory() {
    stagingFactory.setUsername("queue_user");
    stagingFactory.setPassword("<staging-password>");

    stagingAddresses = new Address[]{
        new Address("rabbit-disk-staging.example", DEFAULT_PORT),
        new Address("rabbit-stats-staging.example", DEFAULT_PORT),
        new Address("rabbit-ram-staging.example", DEFAULT_PORT)};

    productionFactory = createBaseFactory();
    productionFactory.setUsername("queue_user");
    productionFactory.setPassword("<production-password>");

    productionAddresses = new Address[]{
        new Address("rabbit-disk.example", DEFAULT_PORT),
        new Address("rabbit-stats.example", DEFAULT_PORT)};
  }

  private ConnectionFactory createBaseFactory() {
    ConnectionFactory connectionFactory = new ConnectionFactory();
    // Recovery is disabled, so reconnection happens only through the consumer's shutdown listener
    // and retry.
    connectionFactory.setAutomaticRecoveryEnabled(false);
    // Requests a 10-second heartbeat, so a silent broker is noticed within a few missed beats.
    connectionFactory.setRequestedHeartbeat(10);

    return connectionFactory;
  }

  public static RabbitConnectionFactory getInstance() {
    if (instance == null) {
      instance = new RabbitConnectionFactory();
    }

    return instance;
  }

  public Connection getNewConnection(Environment environment) throws IOException, TimeoutException {
    // The system property slorder.amqp.uri (e.g. amqp://guest:guest@127.0.0.1:5672) points either
    // environment at another broker.
    String uri = System.getProperty(AMQP_URI_PROPERTY);
    if (uri != null) {
      ConnectionFactory factory = createBaseFactory();
      try {
        factory.setUri(uri);
      } catch (Exception e) {
        throw new IllegalArgumentException("Invalid " + AMQP_URI_PROPERTY + ": " + uri, e);
      }
      return factory.newConnection();
    }
    switch (environment) {
      case PRODUCTION:
        return productionFactory.newConnection(productionAddresses);
      case STAGING:
        return stagingFactory.newConnection(stagingAddresses);
      default:
        // Reached only by an Environment constant with no broker mapped. A null environment throws
        // NullPointerException at the switch instead.
        throw new RuntimeException("Not supported for " + environment);
    }
  }
}
