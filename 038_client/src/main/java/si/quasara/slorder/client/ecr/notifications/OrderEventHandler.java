package si.quasara.slorder.client.ecr.notifications;

import si.quasara.slorder.ecr.notifications.OrderEvent;

/**
 * Handler base type for order events, accepted by OrderNotificationConsumer.subscribe.
 */
public abstract class OrderEventHandler<RESULT_DATA> implements
    EventHandler<OrderEvent, RESULT_DATA> {

}
