package si.quasara.slorder.client.ecr.notifications;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import si.quasara.slorder.ecr.InvalidHmacException;
import si.quasara.slorder.ecr.notifications.OrderEvent;

/**
 * Consumes events from the slorder-orders exchange. Subclasses supply the queue, routing key,
 * environment, consumer tag, logging and HMAC key.
 */
public abstract class OrderNotificationConsumer<RESULT_DATA> extends
    AbstractNotificationConsumer<OrderEvent, RESULT_DATA> {

  private static final String EXCHANGE_NAME = "slorder-orders";

  private static final String DLQ_EXCHANGE_NAME = "slorder-orders-DLQ";

  public void subscribe(
      OrderEventHandler<RESULT_DATA> eventHandler) {
    super.subscribe(eventHandler);
  }

  @Override
  protected String getExchangeName() {
    return EXCHANGE_NAME;
  }

  @Override
  protected String getDlqExchangeName() {
    return DLQ_EXCHANGE_NAME;
  }

  @Override
  protected void handleMessageDelivery(
      EventHandler<OrderEvent, RESULT_DATA> eventHandler,
      String consumerTag, long deliveryTag, byte[] body,
      Channel channel, String hmacHash) throws IOException {

    try {
      logInfo(
          "Order event received: " + new String(body));
      OrderEvent event = OrderEventDeserializer.getInstance()
          .deserialize(body);

      // Checked after parsing and before any handler callback, so an event with an invalid HMAC
      // never reaches performBeforeProcessing.
      hmacUtils.validate(event, hmacHash, getHmacKey());

      // Runs outside the inner try, so an exception here skips both the nack and performFinally.
      eventHandler.performBeforeProcessing();

      boolean settled = false;
      try {
        ResultData<RESULT_DATA> result = eventHandler.handle(deliveryTag, event);
        EventHandlerResult resultCode = result.getResult();

        try {
          String messageIdent = "OrderEvent.id=" + event.getOrderId();

          switch (resultCode) {
            case SUCCESSFUL:
              logInfo("Acking OrderEvent with delivery tag " + deliveryTag + ", event "
                  + event.getOrderId());
              channel.basicAck(deliveryTag, false);
              settled = true;
              logInfo("OrderEvent with id " + event.getOrderId() + " acked");
              break;
            case FAILED:
              nackInternal(false, deliveryTag, body, channel, messageIdent);
              settled = true;
              break;
            case FAILED_WITH_REQUEUE_REQUIRED:
              nackInternal(true, deliveryTag, body, channel, messageIdent);
              settled = true;
              break;
            default:
              throw new RuntimeException("Not supported for " + resultCode);
          }
        } finally {
          // Runs after the ack or nack, whether that call succeeded or threw.
          eventHandler.performAfterResultProcessed(result);
        }
      } catch (Exception e) {
        // An exception from handle, the result switch or performAfterResultProcessed leads to a
        // requeue nack, unless the message was already acked or nacked, still capped by
        // REQUEUE_LIMIT.
        logError("Unexpected exception for OrderEvent " + deliveryTag, e);
        if (!settled) {
          nackInternal(true, deliveryTag, body, channel, "OrderEvent");
        }
      } finally {
        eventHandler.performFinally();
      }

    } catch (JsonMappingException | JsonParseException e) {
      logError("Unrecoverable deserialization of OrderEvent " + deliveryTag, e);
      // Unparseable payloads are rejected without requeue, so they are dead-lettered and never
      // enter the requeue count.
      channel.basicNack(deliveryTag, false, false);
    } catch (InvalidHmacException e) {
      logError("Invalid HMAC hash for OrderEvent " + deliveryTag, e);
      // An invalid HMAC is never requeued and the message is dead-lettered.
      nackInternal(false, deliveryTag, body, channel, "OrderEvent");
    }
  }
}
