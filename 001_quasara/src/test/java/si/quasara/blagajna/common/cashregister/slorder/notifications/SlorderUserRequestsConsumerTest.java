package si.quasara.blagajna.common.cashregister.slorder.notifications;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.slorder.client.ecr.notifications.OrderEventDeserializer;
import si.quasara.slorder.client.ecr.notifications.OrderEventHandler;
import si.quasara.slorder.client.ecr.notifications.ResultData;
import si.quasara.slorder.client.ecr.notifications.UserRequestEventDeserializer;
import si.quasara.slorder.client.ecr.notifications.UserRequestEventHandler;

/**
 * Slorder messages taken one after another on the consumer's thread, as the broker hands them
 * over; each is checked with the venue's key first.
 */
public class SlorderUserRequestsConsumerTest {

    private long tableId;

    @Before
    public void startWithATable() throws Exception {
        ProgramDatabase.start("t_slorder_" + System.currentTimeMillis());
        ProgramDatabase.onEventThread(() -> {
            Session session = HibernateUtils.createSession();
            Transaction tx = session.beginTransaction();
            OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
            settings.setSlorderVenueId("V1");
            settings.setSlorderHmacKey("00112233445566778899aabbccddeeff");
            settings.save(session);
            ServiceArea area = new ServiceArea("T", "Terasa", Party.currentOrganizationUnit());
            area.save(session);
            ServicePoint table = new ServicePoint(area, "5", "Miza 5", "");
            table.save(session);
            tx.commit();
            tableId = table.getId();
            session.close();
            // the program's own settings, as read at its next start
            OrganizationUnitSettings.getInstance().setSlorderHmacKey(settings.getSlorderHmacKey());
        });
    }

    @After
    public void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void waiterCallsAreEachAnsweredAndAnUnknownTableIsNotRequeued() throws Exception {
        List<UserRequestEventHandler<UserRequestResultData>> handlers = new ArrayList<>();
        SlorderUserRequestsConsumer consumer = new SlorderUserRequestsConsumer() {
            @Override
            public void subscribe(UserRequestEventHandler<UserRequestResultData> eventHandler) {
                handlers.add(eventHandler);
            }
        };
        consumer.subscribe();
        List<String> answers = new ArrayList<>();
        for (long servicePointId : new long[] {99999, tableId, tableId}) {
            consumer.getHmacKey();
            byte[] request = ("{\"id\":\"r" + servicePointId + "\",\"venueId\":\"V1\",\"type\":\"WAITER\",\"servicePointPosId\":\"" + servicePointId
                    + "\",\"createdTimestamp\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8);
            UserRequestEventHandler<UserRequestResultData> handler = handlers.get(0);
            handler.performBeforeProcessing();
            try {
                answers.add(handler.handle(1, UserRequestEventDeserializer.getInstance().deserialize(request)).getResult().name());
            } finally {
                handler.performFinally();
            }
        }
        assertEquals(List.of("FAILED", "SUCCESSFUL", "SUCCESSFUL"), answers);
    }

    @Test
    public void anOrderForAnUnknownTableIsNotRequeuedAndTheNextOneIsTaken() throws Exception {
        List<OrderEventHandler<SalesOrder>> handlers = new ArrayList<>();
        SlorderOrdersConsumer consumer = new SlorderOrdersConsumer() {
            @Override
            public void subscribe(OrderEventHandler<SalesOrder> eventHandler) {
                handlers.add(eventHandler);
            }
        };
        consumer.subscribe();
        List<String> answers = new ArrayList<>();
        for (String orderId : new String[] {"o1", "o2"}) {
            consumer.getHmacKey();
            byte[] event = ("{\"orderId\":\"" + orderId + "\",\"venueId\":\"V1\",\"servicePointPosId\":\"99999\",\"createdTimestamp\":"
                    + System.currentTimeMillis() + ",\"items\":[]}").getBytes(StandardCharsets.UTF_8);
            OrderEventHandler<SalesOrder> handler = handlers.get(0);
            handler.performBeforeProcessing();
            try {
                ResultData<SalesOrder> result = handler.handle(1, OrderEventDeserializer.getInstance().deserialize(event));
                answers.add(result.getResult().name());
            } finally {
                handler.performFinally();
            }
        }
        assertEquals(List.of("FAILED", "FAILED"), answers);
    }

    @Test
    public void anItemOfAProductUnknownHereKeepsItsNameOnTheOrderLine() throws Exception {
        List<OrderEventHandler<SalesOrder>> handlers = new ArrayList<>();
        SlorderOrdersConsumer consumer = new SlorderOrdersConsumer() {
            @Override
            public void subscribe(OrderEventHandler<SalesOrder> eventHandler) {
                handlers.add(eventHandler);
            }
        };
        consumer.subscribe();
        consumer.getHmacKey();
        byte[] event = ("{\"orderId\":\"o3\",\"venueId\":\"V1\",\"servicePointPosId\":\"" + tableId + "\",\"createdTimestamp\":"
                + System.currentTimeMillis() + ",\"items\":[{\"id\":\"1\",\"productPosId\":\"999999\",\"productName\":\"Pizza\","
                + "\"unitPrice\":8,\"quantity\":1,\"mandatoryLabels\":[],\"optionalLabels\":[]}]}").getBytes(StandardCharsets.UTF_8);
        OrderEventHandler<SalesOrder> handler = handlers.get(0);
        handler.performBeforeProcessing();
        try {
            ResultData<SalesOrder> result = handler.handle(1, OrderEventDeserializer.getInstance().deserialize(event));
            assertEquals("Pizza", result.getData().getOrderLines().get(0).getComment());
        } finally {
            handler.performFinally();
        }
    }
}
