package si.quasara.slorder.client.ecr.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import si.quasara.slorder.client.Environment;
import si.quasara.slorder.ecr.HmacUtils;
import si.quasara.slorder.ecr.notifications.OrderEvent;

public class OrderNotificationConsumerTest {

    private static final String KEY = "00112233445566778899aabbccddeeff";

    private final List<String> calls = new ArrayList<>();

    private boolean failAfterResult;

    private EventHandlerResult result = EventHandlerResult.SUCCESSFUL;

    private final Channel channel = (Channel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Channel.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + (method.getName().equals("basicNack") ? " requeue=" + args[2] : ""));
                return null;
            });

    private final OrderNotificationConsumer<String> consumer = new OrderNotificationConsumer<String>() {
        protected Environment getEnvironment() { return Environment.STAGING; }
        protected String getQueueName() { return "q"; }
        protected String getRoutingKey() { return "v1"; }
        protected String getConsumerTag() { return "t"; }
        protected void logInfo(String msg) { }
        protected void logError(String msg, Throwable th) { }
        protected String getHmacKey() { return KEY; }
    };

    private final OrderEventHandler<String> handler = new OrderEventHandler<String>() {
        public ResultData<String> handle(long deliveryTag, OrderEvent event) {
            calls.add("handle " + event.getOrderId());
            return new ResultData<>(result, null);
        }
        public void performBeforeProcessing() { }
        public void performAfterResultProcessed(ResultData<String> result) {
            if (failAfterResult) {
                throw new IllegalStateException("printer offline");
            }
        }
        public void performFinally() { }
    };

    @Test
    public void acksSignedOrderAndDeadLettersForgedOne() throws Exception {
        OrderEvent event = new OrderEvent("o1", "v1", "sp1", new Date());
        byte[] body = new ObjectMapper().writeValueAsString(event).getBytes(StandardCharsets.UTF_8);
        String hmac = new HmacUtils().calculate(event, KEY);

        consumer.handleMessageDelivery(handler, "t", 1, body, channel, hmac);
        assertEquals(List.of("handle o1", "basicAck"), calls);

        calls.clear();
        consumer.handleMessageDelivery(handler, "t", 2, body, channel, "forged");
        assertEquals(List.of("basicNack requeue=false"), calls);
    }

    @Test
    public void ackedOrderIsNotNackedWhenAfterResultCallbackFails() throws Exception {
        OrderEvent event = new OrderEvent("o1", "v1", "sp1", new Date());
        byte[] body = new ObjectMapper().writeValueAsString(event).getBytes(StandardCharsets.UTF_8);
        failAfterResult = true;

        consumer.handleMessageDelivery(handler, "t", 1, body, channel, new HmacUtils().calculate(event, KEY));
        assertEquals(List.of("handle o1", "basicAck"), calls);
    }

    @Test
    public void orderFailingOnEveryRedeliveryIsDeadLetteredAfterThirtyRequeues() throws Exception {
        OrderEvent event = new OrderEvent("o2", "v1", "sp1", new Date());
        byte[] body = new ObjectMapper().writeValueAsString(event).getBytes(StandardCharsets.UTF_8);
        result = EventHandlerResult.FAILED_WITH_REQUEUE_REQUIRED;

        // Each redelivery of the same order comes with a new delivery tag.
        for (long deliveryTag = 1; deliveryTag <= 31; deliveryTag++) {
            consumer.handleMessageDelivery(handler, "t", deliveryTag, body, channel, new HmacUtils().calculate(event, KEY));
        }
        assertEquals(30, Collections.frequency(calls, "basicNack requeue=true"));
        assertEquals("basicNack requeue=false", calls.get(calls.size() - 1));
    }

    @Test
    public void deadLettersOrderWithoutHmacHeaderOnceOnTheBroker() throws Exception {
        String uri = "amqp://guest:guest@127.0.0.1:5672";
        System.setProperty(RabbitConnectionFactory.AMQP_URI_PROPERTY, uri);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(uri);
        try (Connection connection = factory.newConnection()) {
            Channel broker = connection.createChannel();
            broker.exchangeDeclare("slorder-orders", "direct", true);
            broker.exchangeDeclare("slorder-orders-DLQ", "direct", true);
            String deadLetters = broker.queueDeclare().getQueue();
            broker.queueBind(deadLetters, "slorder-orders-DLQ", "v1");
            broker.queueDelete("q");
            consumer.subscribe(handler);

            broker.basicPublish("slorder-orders", "v1", null, "{}".getBytes(StandardCharsets.UTF_8));
            GetResponse deadLetter = null;
            for (int i = 0; i < 50 && deadLetter == null; i++) {
                Thread.sleep(100);
                deadLetter = broker.basicGet(deadLetters, true);
            }
            Thread.sleep(500);
            assertEquals("{}", new String(deadLetter.getBody(), StandardCharsets.UTF_8));
            assertNull(broker.basicGet(deadLetters, true));
            assertEquals(List.of(), calls);
            broker.queueDelete("q");
        }
    }
}
