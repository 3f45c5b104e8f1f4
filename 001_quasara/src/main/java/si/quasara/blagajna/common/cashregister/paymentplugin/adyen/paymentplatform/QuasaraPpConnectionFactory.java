package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;

/**
 * Creates RabbitMQ connections to the Payment Platform.
 * 
 */
public class QuasaraPpConnectionFactory {

	/**
	 * Standard AMQP ports: 5672 plain, 5671 TLS.
	 */
	public static final int DEFAULT_PORT = 5672;
	public static final int DEFAULT_TLS_PORT = 5671;

	private static QuasaraPpConnectionFactory instance;

	private final ConnectionFactory factory = new ConnectionFactory();

	private final Address[] addresses;

	private QuasaraPpConnectionFactory() {
		// Reconnection is done by the consumer's shutdown listener, which opens a new connection.
		factory.setAutomaticRecoveryEnabled(false);
		// A 10-second heartbeat lets a dead connection be detected, which fires the shutdown
		// listener.
		factory.setRequestedHeartbeat(10);

		// The system property payment.platform.amqp.uri (e.g. amqp://guest:guest@127.0.0.1:5672) points
		// the notifications at another broker. Otherwise development mode and the demo fiscalisation
		// party use the staging cluster; all others use production.
		String uri = System.getProperty("payment.platform.amqp.uri");
		if (uri != null) {
			try {
				factory.setUri(uri);
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid payment.platform.amqp.uri: " + uri, e);
			}
			addresses = new Address[]{new Address(factory.getHost(), factory.getPort())};
		} else if (Application.isDevelopmentMode() || Party.defaultParty().isDemoFiscalisationParty()) {
			factory.setUsername("pp_client");
			factory.setPassword("STAGING_PASSWORD_PLACEHOLDER");
			addresses = new Address[]{
				new Address("rabbit-disk-staging.pp.example", DEFAULT_PORT),
				new Address("rabbit-stats-staging.pp.example", DEFAULT_PORT),
				new Address("rabbit-ram-staging.pp.example", DEFAULT_PORT)};

		} else {
			factory.setUsername("pp_client");
			factory.setPassword("PRODUCTION_PASSWORD_PLACEHOLDER");
			addresses = new Address[]{
				new Address("rabbit-disk.pp.example", DEFAULT_PORT),
				new Address("rabbit-stats.pp.example", DEFAULT_PORT)};
		}

	}

	public static QuasaraPpConnectionFactory getInstance() {
		if (instance == null) {
			instance = new QuasaraPpConnectionFactory();
		}
		return instance;
	}

	public Connection getNewConnection() throws IOException, TimeoutException {
		// Each call opens a separate connection, which the caller owns. It fails if none of the
		// addresses can be reached.
		return factory.newConnection(addresses);
	}
}
