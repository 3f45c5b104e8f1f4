/*
 * Subscribes to the message broker once per venue ID and routes each incoming notification. Order
 * notifications for a known venue in PRODUCTION status go to ProductionNotificationHandler, other
 * readable messages are acked, and messages that cannot be parsed are dropped. subscribe() first
 * runs init(), then opens a connection, a channel and a durable queue for each venue, bound to the
 * exchange with the venue ID as routing key. Each channel holds at most one unacked message and
 * acks by hand, and failed messages are requeued through nackInternal up to a count shared in
 * requeuedMessages. A closed channel or a failed setup leads to a fresh subscription for that
 * venue.
 */
package si.quasara.blagajna.common.cashregister.wolt;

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
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.wolt.dto.WoltNotification;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.hibernate.HibernateUtils;

public class WoltNotificationConsumer {

    private final static Logger LOG = Logger.getLogger(WoltNotificationConsumer.class);

    /**
     * Every venue queue is bound to this exchange, using the venue ID as its routing key.
     */
    private static final String EXCHANGE_NAME = "wolt";

    /**
     * Caps how often nackInternal requeues one message. Once a message has been counted 30 times,
     * further nacks go out without requeue.
     */
    private static final Integer REQUEUE_LIMIT = 30;

    /**
     * Static, so requeue counts are shared by every instance and every venue subscription. Keyed by
     * the message body, which a redelivery keeps while its delivery tag changes.
     */
    private static Map<String, Integer> requeuedMessages = new HashMap<>();

    public WoltNotificationConsumer() {

    }

    /**
     * Runs init() once, then subscribes each venue returned by VenueIdProvider. A venue whose
     * setup fails retries on this same thread after a sleep, so later venues in the loop wait
     * until it succeeds or the thread is interrupted. An exception from init() leaves the method
     * before any venue is subscribed.
     */
    public void subscribe() {
        init();
        for (String venueId : VenueIdProvider.getInstance().get()) {
            subscribe(venueId);
        }
    }

    private void subscribe(String venueId) {
        Connection openedConnection = null;
        try {
            final String queueName = QueueNameProvider.getInstance().get(venueId);
            final String routingKey = venueId;

            LOG.info("Opening new RabbitMQ connection");
            final Connection connection = WoltConnectionFactory.getInstance().getNewConnection();
            // Kept outside the try so the catch block can close a connection whose later setup
            // steps (channel, declare, bind) failed.
            openedConnection = connection;
            final Channel channel = connection.createChannel();

            LOG.info("Declaring RabbitMQ queue with name " + queueName);
            // The queue is durable, not exclusive and not auto-deleted, so it and its messages
            // outlive this connection. Declaring it again with the same arguments on a resubscribe
            // is accepted by the broker.
            channel.queueDeclare(queueName, true, false, false, null);

            LOG.info("Binding " + queueName + " to exchange " + EXCHANGE_NAME + " and routing key " + routingKey);
            channel.queueBind(queueName, EXCHANGE_NAME, routingKey);

            // The tag depends only on the workstation, so every venue subscription on this
            // workstation uses the same one, each on its own channel.
            final String consumerTag = "Advantik-" + Workstation.currentWorkstation().getCode();

            // With a prefetch of 1 the broker sends the next delivery on this channel only after
            // the current one is acked or nacked.
            channel.basicQos(1);
            // autoAck is false, so every branch of handleDelivery must end in an ack or a nack.
            // The PRODUCTION branch leaves this to the handler's ack and nack overrides. A branch
            // that did neither would stall the channel under the prefetch of 1.
            channel.basicConsume(queueName, false, consumerTag, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    final long deliveryTag = envelope.getDeliveryTag();
                    try {
                        final WoltNotification notification = NotificationDeserializer.getInstance().deserialize(body);
                        LOG.info("Wolt notification received: " + notification);

                        // A null type makes this comparison throw, and the generic catch below
                        // requeues the message.
                        if (notification.getType().equals("order.notification")) {
                            if (!isMine(notification)) {
                                // not mine
                                LOG.warn("Venue ID miss match for notification " + deliveryTag + " notification " + notification);
                                // Nacked without requeue and with no dead-letter arguments on the
                                // queue, so the broker discards it.
                                channel.basicNack(deliveryTag, false, false);
                            } else {
                                // PRODUCTION is the only status that gets processing; every other
                                // status is acked and dropped.
                                switch (notification.getOrder().getStatus()) {
                                    case PRODUCTION:
                                        // The anonymous subclass ties ack and nack to this
                                        // delivery's tag and channel, and handle() decides which
                                        // of them to call.
                                        new ProductionNotificationHandler(notification) {
                                            @Override
                                            void ack() throws IOException {
                                                LOG.info("ProductionNotificationHandler acking with delivery tag " + deliveryTag + " notification " + notification);
                                                channel.basicAck(deliveryTag, false);
                                                LOG.info("ProductionNotificationHandler acked " + notification);
                                            }

                                            @Override
                                            void nack(boolean requeue) throws IOException {
                                                LOG.info("ProductionNotificationHandler NACKING (requeue: " + requeue + ") message with delivery tag " + deliveryTag + " notification " + notification);
                                                // Routed through nackInternal so that a requeue
                                                // asked for by the handler is still capped by
                                                // REQUEUE_LIMIT.
                                                nackInternal(requeue, deliveryTag, body);
                                                LOG.info("ProductionNotificationHandler NACKED " + notification);
                                            }
                                        }.handle();
                                        break;
                                    default:
                                        channel.basicAck(deliveryTag, false);
                                        LOG.info("Default ack");
                                        break;
                                }
                            }
                        } else {
                            channel.basicAck(deliveryTag, false);
                            LOG.info("Non order.notification acked");
                        }
                    } catch (JsonMappingException | JsonParseException e) {
                        LOG.error("Unrecoverable deserialization Wolt message " + deliveryTag + " with payload: " + new String(body, StandardCharsets.UTF_8), e);
                        // A body that fails to parse will fail again on redelivery, so it is
                        // dropped without requeue and does not touch the requeue count.
                        channel.basicNack(deliveryTag, false, false);
                    } catch (Exception e) {
                        LOG.error("Unexpected exception for Wolt message " + deliveryTag + " with payload: " + new String(body, StandardCharsets.UTF_8), e);
                        // Any other failure, including one thrown from the handler, is treated as
                        // transient and requeued until the cap is reached.
                        nackInternal(true, deliveryTag, body);
                    }
                }

                // Requeues only while the message's count is below REQUEUE_LIMIT. The count grows on
                // every call, even when requeue is false. Example: nacks 1 to 30 of a message
                // requeue, and the 31st, finding 30, does not.
                private void nackInternal(boolean requeue, long deliveryTag, byte[] body) throws IOException {
                    final String message = new String(body, StandardCharsets.UTF_8);
                    // Locks the static map because all instances and channels share it and HashMap
                    // is not thread-safe.
                    synchronized (requeuedMessages) {
                        boolean shouldRequeue = requeue &&
                            (!requeuedMessages.containsKey(message) || requeuedMessages.get(message) < REQUEUE_LIMIT);
                        if (shouldRequeue) {
                            LOG.info("ProductionNotificationHandler message with delivery tag " + deliveryTag + " requeued.");
                        }
                        channel.basicNack(deliveryTag, false, shouldRequeue);
                        // The count is raised after the nack whether or not it requeued. A later
                        // message with identical content continues the count that earlier copies
                        // left behind.
                        int requeueCount = requeuedMessages.containsKey(message) ? requeuedMessages.get(message) + 1 : 1;
                        requeuedMessages.put(message, requeueCount);
                    }
                }
            });

            // Runs when the channel shuts down for any reason, and always ends by subscribing this
            // venue again with a new connection.
            channel.addShutdownListener(cause -> {
                LOG.error("Channel with consumer tag " + consumerTag + " closed. Hard error: " + cause.isHardError(), cause);

                // isHardError() is false when only the channel was closed. The connection would
                // then stay open and unused, so it is closed before a replacement is opened.
                if (!cause.isHardError()) {
                    // closed connection instead of channel
                    if (connection.isOpen()) {
                        try {
                            LOG.info("Manually closing RabbitMQ connection.");
                            connection.close();
                        } catch (Exception e) {
                            LOG.error("Error closing connection to RabbitMQ.", e);
                        }
                    }
                }

                // Resubscribes at once, with no delay, unlike the setup-failure path below.
                subscribe(venueId);
            });

            LOG.info("Connected to RabbitMQ " + queueName);

        } catch (IOException | TimeoutException e) {
            LOG.error("Wolt consumer error. Notifications will not be delivered.", e);
            // Closes any connection left open by a partly finished setup before the retry opens a
            // new one.
            if (openedConnection != null && openedConnection.isOpen()) {
                try {
                    openedConnection.close();
                } catch (Exception closeEx) {
                    LOG.error("Error closing connection to RabbitMQ.", closeEx);
                }
            }
            try {
                // 1000 * 60 * 3 = 180,000 ms, so a retry comes three minutes after each failed
                // setup. Each retry is a recursive call on the same thread.
                Thread.sleep(1000 * 60 * 3);
                subscribe(venueId);
            } catch (InterruptedException ex) {
                // An interrupt during the wait ends the retries for this venue.
                LOG.error("Can not sleep.", ex);
            }

        } catch (Throwable th) {
            // Any other Throwable is only logged, and the venue is not retried.
            LOG.error("Unexpected error in Wolt consumer", th);
        }
    }

    /**
     * Returns true when the order's venue ID equals any configured venue ID, so an order is
     * accepted on any of this workstation's venue queues. A notification with a null order throws
     * here and is requeued by the generic catch.
     */
    private boolean isMine(WoltNotification notification) {
        for (String myVenueId : VenueIdProvider.getInstance().get()) {
            if (myVenueId.equals(notification.getOrder().getVenueId())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Uses one session for all provider initialisation and closes it even if a provider throws.
     * Such an exception propagates out of subscribe().
     */
    private void init() {
        final Session session = HibernateUtils.createSession();
        try {
            UnknownWoltProductProvider.getInstance().initProduct(session);
            DeliveryAndFeeLoVatWoltProductProvider.getInstance().initProduct(session);
            DeliveryAndFeeHiVatWoltProductProvider.getInstance().initProduct(session);
            WoltDiscountProductProvider.getInstance().initProduct(session);
            WoltServicePointProvider.getInstance().initServicePoints(session);
        }
        finally {
            session.close();
        }

    }

}
