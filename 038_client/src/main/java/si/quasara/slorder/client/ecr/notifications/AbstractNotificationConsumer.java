package si.quasara.slorder.client.ecr.notifications;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.LongString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import si.quasara.slorder.client.Environment;
import si.quasara.slorder.ecr.HmacUtils;

/**
 * Declares a quorum queue bound to one exchange and consumes it one message at a time with manual
 * acks. It resubscribes after a channel shutdown or a connection failure.
 */
public abstract class AbstractNotificationConsumer<EVENT, RESULT_DATA> {

  /**
   * A message may be requeued while its count is below this limit. After the 30th requeue, the
   * next nack sends the message to the dead-letter exchange.
   */
  private static final Integer REQUEUE_LIMIT = 30;

  /**
   * Requeue counts keyed by the message body, which a redelivery keeps while its delivery tag
   * changes. The map is static, so all instances of every subclass share it.
   */
  private static Map<String, Integer> requeuedMessages = Collections.synchronizedMap(new HashMap<>());

  protected HmacUtils hmacUtils = new HmacUtils();

  public void subscribe(EventHandler<EVENT, RESULT_DATA> eventHandler) {
    subscribe(getRoutingKey(), eventHandler);
  }

  private void subscribe(String routingKey,
      EventHandler<EVENT, RESULT_DATA> eventHandler) {
    Connection openedConnection = null;
    try {
      String queueName = getQueueName();

      logInfo("Opening new RabbitMQ connection for Slorder");
      Connection connection = RabbitConnectionFactory.getInstance()
          .getNewConnection(getEnvironment());
      openedConnection = connection;
      Channel channel = connection.createChannel();

      logInfo("Declaring Slorder RabbitMQ queue with name " + queueName);
      final HashMap<String, Object> queueArguments = new HashMap<>();
      // Quorum queue with dead-lettering, so any message nacked without requeue goes to the DLQ
      // exchange.
      queueArguments.put("x-queue-type", "quorum");
      queueArguments.put("x-dead-letter-exchange",
          getDlqExchangeName());

      // Declared durable, non-exclusive and not auto-deleted. Redeclaring an existing queue with
      // different arguments makes the broker close the channel.
      channel.queueDeclare(
          queueName,
          true,
          false,
          false,
          queueArguments);

      logInfo(
          "Binding " + queueName + " to exchange " + getExchangeName()
              + " and routing key "
              + routingKey);

      channel.queueBind(queueName, getExchangeName(),
          routingKey);

      String consumerTag = getConsumerTag();

      // Prefetch of one: the next delivery arrives only after the current one is acked or nacked.
      channel.basicQos(1);

      // autoAck is false, so every delivery stays unacknowledged until handleMessageDelivery acks
      // or nacks it.
      channel.basicConsume(queueName, false, consumerTag, new DefaultConsumer(channel) {
        @Override
        public void handleDelivery(String consumerTag,
            Envelope envelope,
            AMQP.BasicProperties properties,
            byte[] body) throws IOException {
          long deliveryTag = envelope.getDeliveryTag();
          // The HMAC_VALUE header must be present and a LongString. If the header or the headers
          // map is absent, the message is dead-lettered without reaching handleMessageDelivery.
          final Object hmacValue = properties.getHeaders() == null ? null
              : properties.getHeaders().get("HMAC_VALUE");
          if (hmacValue == null) {
            nackInternal(false, deliveryTag, body, channel, "no HMAC_VALUE header");
            return;
          }
          final LongString hmacHeader = (LongString) hmacValue;
          final String hmacHash = new String(hmacHeader.getBytes(), StandardCharsets.UTF_8);

          handleMessageDelivery(eventHandler, consumerTag, deliveryTag, body,
              channel, hmacHash);
        }
      });

      // On channel shutdown, close the connection if still open and subscribe again
      channel.addShutdownListener(cause -> {
        logError(
            "Slorder Channel with consumer tag " + consumerTag + " closed. Hard error: " + cause
                .isHardError(),
            cause);

        // A hard error means the connection is already closing. Only on a channel-level error is
        // the still-open connection closed here, before a new one is opened.
        if (!cause.isHardError() && connection.isOpen()) {
          try {
            logInfo(
                "Manually closing Slorder RabbitMQ connection.");
            connection.close();
          } catch (Exception e1) {
            logError("Error closing connection to RabbitMQ.", e1);
          }
        }

        // Resubscribes on a fresh connection and channel. Automatic recovery is disabled in
        // RabbitConnectionFactory, so the client library will not reconnect by itself.
        subscribe(routingKey, eventHandler);
      });

      logInfo("Connected to Slorder RabbitMQ queue " + queueName);
    } catch (IOException | TimeoutException e) {
      logError("Slorder " + getExchangeName()
              + " consumer error. Notifications will not be delivered.",
          e);
      if (openedConnection != null && openedConnection.isOpen()) {
        try {
          openedConnection.close();
        } catch (Exception closeEx) {
          logError("Error closing connection to RabbitMQ.", closeEx);
        }
      }
      try {
        // Waits 3 * 60 * 1000 = 180000 ms, then retries on the same thread, blocking the caller.
        // An interrupt ends the retries.
        Thread.sleep(3 * 60 * 1000);
        subscribe(getRoutingKey(), eventHandler);
      } catch (InterruptedException ex) {
        logError("Can not sleep.", ex);
      }

    } catch (Throwable th) {
      // Any other failure is only logged and no retry follows.
      logError("Unexpected error in Slorder " + getExchangeName() + " consumer", th);
    }
  }

  protected void nackInternal(boolean requeue, long deliveryTag, byte[] body, Channel channel,
      String messageIdent) throws IOException {
    final String message = new String(body, StandardCharsets.UTF_8);
    // Requeue is honoured only while this message has fewer than REQUEUE_LIMIT recorded requeues.
    // A message with 30 recorded requeues is dead-lettered even when a requeue is requested.
    requeue = requeue && (!requeuedMessages.containsKey(message)
        || requeuedMessages.get(message) < REQUEUE_LIMIT);

    logInfo("Nacking (requeue = " + requeue + ") message with delivery tag "
        + deliveryTag + " (" + messageIdent + ")");

    channel.basicNack(deliveryTag, false, requeue);

    // Only real requeues are counted; dead-lettered messages are not recorded.
    if (requeue) {
      if (requeuedMessages.containsKey(message)) {
        requeuedMessages.put(message, requeuedMessages.get(message) + 1);
      } else {
        requeuedMessages.put(message, 1);
      }
    }

    logInfo(
        "Message with delivery tag " + deliveryTag + " nacked (requeue = " + requeue + ") ("
            + messageIdent + ")");
  }

  /**
   * Implementations must ack or nack deliveryTag on the given channel, since consumption uses
   * manual acks with prefetch 1.
   */
  protected abstract void handleMessageDelivery(
      EventHandler<EVENT, RESULT_DATA> eventHandler, String consumerTag, long deliveryTag,
      byte[] body, Channel channel, String hmacHash) throws IOException;

  protected abstract String getExchangeName();

  protected abstract Environment getEnvironment();

  protected abstract String getQueueName();

  protected abstract String getDlqExchangeName();

  protected abstract String getRoutingKey();

  protected abstract String getConsumerTag();

  protected abstract void logInfo(String msg);

  protected abstract void logError(String msg, Throwable th);

  protected abstract String getHmacKey();
}
