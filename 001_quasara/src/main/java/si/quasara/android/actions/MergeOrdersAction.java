/*
 * Merges two or more open sales orders into the first one listed, for a request from the Android
 * service. The XML payload is parsed into request attributes with helpers inherited from
 * AndroidServiceAction; these give the order ids and the user id. Problems go back to the caller
 * as an "error" entry in the shared attributes map rather than as exceptions. One Hibernate
 * session serves the whole action and is closed in the finally block, whatever the outcome.
 */
package si.quasara.android.actions;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.AndroidServiceImpl;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

public class MergeOrdersAction extends AndroidServiceAction {


    private String payload;
    private Map<String, String> attributes;


    public MergeOrdersAction(String payload, Map<String, String> attributes) throws IOException {
        this.payload = payload;
        this.attributes = attributes;
    }

    @Override
    public void execute() throws IOException {
        Session s = HibernateUtils.createSession();
        try {
            StringReader reader = new StringReader(payload);
            Map<String, String> requestAttributes = parseAttributes(getRootElement(reader));

            List<Long> orderIds = getOrderIds(requestAttributes);

            // The id count is checked before the user is looked up, so a request with fewer than
            // two usable ids never touches the user or the orders.
            if (orderIds.size() < 2) {
                attributes.put("error", I18n.i18n("AndroidService.MinimumTwoOrders", "You must select at least 2 orders"));
                return;
            }

            User user = AndroidServiceImpl.getAndSetUserToGlobals(Long.valueOf(requestAttributes.get("userId")), s);

            if (!checkUserClockedIn(s, user, attributes)) {
                return;
            }

            Transaction transaction = s.beginTransaction();

            List<SalesOrder> salesOrders = new ArrayList<>();

            // Every order is loaded and checked before any merge starts, so one closed or missing
            // order anywhere in the list stops the action before anything is merged.
            for (long orderId : orderIds) {
                SalesOrder salesOrder = SalesOrderDAO.getInstance(s).findById(orderId, false, true);

                if (salesOrder == null || !salesOrder.getStatus().equals(OrderStatus.OPEN)) {

                    attributes.put("error", I18n.i18n("AndroidService.OrderIsClosed", "Action is not possible because order is closed"));
                    return;
                }

                salesOrders.add(salesOrder);
            }

            // The first id in the request is the target; for ids 7,3,9, orders 3 and 9 are merged
            // in turn into order 7.
            SalesOrder firstOrder = salesOrders.get(0);
            for (int i = 1; i < salesOrders.size(); i++) {
                ServerIntegration.mergeOrders(firstOrder, salesOrders.get(i));
            }

            transaction.commit();
        } finally {
            s.close();
        }
    }

    /**
     * Splits the "orders" attribute on commas and silently drops entries that Long.parseLong
     * rejects. An empty value gives an empty list. Entries are not trimmed, so "12,abc,15" gives
     * [12, 15] but "12, 15" gives only [12].
     */
    private List<Long> getOrderIds(Map<String, String> requestAttributes) {
        List<Long> orderIds = new ArrayList<>();
        String[] orderIdStrings = requestAttributes.get("orders").isEmpty() ? new String[]{} : requestAttributes.get("orders").split(",");

        for (String orderId : orderIdStrings) {
            try {
                orderIds.add(Long.parseLong(orderId));
            } catch (NumberFormatException e) {
                // skip ids that are not numbers
            }
        }
        return orderIds;
    }

}
