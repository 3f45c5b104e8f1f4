package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.payment.platform.ecr.dto.v1.notification.FundTransferStatusUpdate;

/**
 * RabbitMQ consumer subscribing to Payment Platform notifications.
 * 
 */
public class FundTransferNotificationConsumer {

	private static final Logger LOG = Logger.getLogger(FundTransferNotificationConsumer.class);

	private static final String EXCHANGE_NAME = "pp-fund-transfer-status";
	private static final String DLQ_EXCHANGE_NAME = "pp-fund-transfer-status-DLQ";

	public static final String ROUTING_KEY = "quasara";
	public static final String QUEUE_NAME = "quasara-advantik";

	public void subscribe() {

		// Only the Quasara default party subscribes; for any other party no connection is
		// opened.
		if (!Party.defaultParty().isQuasara()) {
			return;
		}

		Connection openedConnection = null;
		try {
			LOG.info("Opening new RabbitMQ connection");
			Connection connection = QuasaraPpConnectionFactory.getInstance().getNewConnection();
			openedConnection = connection;
			final Channel channel = connection.createChannel();

			LOG.info("Declaring RabbitMQ queue with name " + QUEUE_NAME
					+ " on " + connection.getAddress());
			HashMap<String, Object> queueArguments = new HashMap<>();
			// These arguments must match any existing queue of this name, or queueDeclare fails
			// with a channel error.
			queueArguments.put("x-queue-type", "quorum");
			// Messages nacked without requeue are dead-lettered to this exchange.
			queueArguments.put("x-dead-letter-exchange", DLQ_EXCHANGE_NAME);

			channel.queueDeclare(
					QUEUE_NAME,
					true, // durable
					false, // exclusive
					false, // non-autodelete
					queueArguments);

			LOG.info("Binding " + QUEUE_NAME + " to exchange " + EXCHANGE_NAME
					+ " and routing key " + ROUTING_KEY);
			channel.queueBind(QUEUE_NAME, EXCHANGE_NAME, ROUTING_KEY);

			// The workstation code in the tag shows which workstation consumes the queue.
			final String consumerTag = "MgAdvantik-" + Workstation.currentWorkstation().getCode();

			// At most one unacknowledged message is in flight, so notifications are handled one at
			// a time.
			channel.basicQos(1);

			channel.basicConsume(
					QUEUE_NAME,
					false, // manual ack
					consumerTag,
					new DefaultConsumer(channel) {

						@Override
						public void handleDelivery(
								String consumerTag,
								Envelope envelope,
								AMQP.BasicProperties properties,
								byte[] body) throws IOException {

							long deliveryTag = envelope.getDeliveryTag();
							try {
								FundTransferStatusUpdate statusUpdate = NotificationDeserializer.getInstance().deserialize(body);
								LOG.info("FundTransfer statusUpate received: " + statusUpdate);
								new FundTransferNotificationHandler(statusUpdate) {

									@Override
									void ack() throws IOException {
										LOG.info("FundTransferNotificationHandler acking with delivery tag "
												+ deliveryTag + " statusUpate for fund transfer "
												+ statusUpdate.getFundTransferId());
										channel.basicAck(deliveryTag, false);
										LOG.info("FundTransferNotificationHandler acked "
												+ statusUpdate.getFundTransferId());
									}

									@Override
									void nack() throws IOException {
										LOG.info("FundTransferNotificationHandler NACKING message with delivery tag "
												+ deliveryTag + " statusUpate " + statusUpdate);
										// Requeued, so the same update is delivered again later.
										channel.basicNack(deliveryTag, false, true);
										LOG.info("FundTransferNotificationHandler NACKED "
												+ statusUpdate.getFundTransferId());
									}
								}.handle();
							} catch (JsonMappingException | JsonParseException e) {
								LOG.error("Unrecoverable deserialization fund transfer status message "
										+ deliveryTag + " with payload: " + new String(body, StandardCharsets.UTF_8), e);
								// A payload that cannot be parsed will never succeed, so it is not
								// requeued and goes to the dead-letter exchange.
								channel.basicNack(deliveryTag, false, false);

							} catch (Exception e) {
								LOG.error("Unexpected exception for fund transfer status message "
										+ deliveryTag + " with payload: " + new String(body, StandardCharsets.UTF_8), e);
								// Other failures are treated as transient, and the message is
								// requeued.
								channel.basicNack(deliveryTag, false, true);
							}
						}
					});
			// The factory disables automatic recovery, so this listener is the only reconnection
			// path. Every channel shutdown leads to a fresh subscribe(). On a soft (channel-only)
			// error the connection is still open and is closed first, so it is not left behind.
			channel.addShutdownListener(cause -> {
				LOG.error("Channel with consumer tag " + consumerTag
						+ " closed. Hard error: " + cause.isHardError(), cause);
				if (!cause.isHardError() && connection.isOpen()) {
					try {
						LOG.info("Manually closing RabbitMQ connection.");
						connection.close();
					} catch (Exception e) {
						LOG.error("Error closing connection to RabbitMQ.", e);
					}
				}
				subscribe();
			});
			LOG.info("Connected to RabbitMQ " + QUEUE_NAME);

		} catch (IOException | TimeoutException e) {
			LOG.error("FundTransfer consumer error. Notifications will not be delivered.", e);
			if (openedConnection != null && openedConnection.isOpen()) {
				try {
					openedConnection.close();
				} catch (Exception closeEx) {
					LOG.error("Error closing connection to RabbitMQ.", closeEx);
				}
			}
			try {
				// Waits 180000 ms (three minutes) and retries, blocking the calling thread. If
				// interrupted, it stops retrying.
				Thread.sleep(180000);
				subscribe();
			} catch (InterruptedException ex) {
				LOG.error("Can not sleep.", ex);
			}
		} catch (Throwable th) {
			// Any other error is only logged, and no retry follows.
			LOG.error("Unexpected error in FundTransfer consumer", th);
		}
	}
}
