/*
 * Sends one sales order to the client. Header fields go into the attributes map, and each order
 * line becomes one CSV record with a fixed column order. If the order cannot be found, only an
 * "error" entry is set and no records are written.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteOrderAction extends WriteAction {

    private long orderId;
    private Map<String, String> attributes;

    public WriteOrderAction(CsvWriter csv, long orderId, Map<String, String> attributes) throws IOException {
        super(csv);
        this.orderId = orderId;
        this.attributes = attributes;
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {

            SalesOrderDAO dao = SalesOrderDAO.getInstance(session);
            // The DAO result is cast to SalesOrder; a null result falls through to the check
            // below.
            SalesOrder order = (SalesOrder) dao.findById(orderId, false, true);

            if (order == null) {
                attributes.put("error", "Order does not exist any more.");
                return; 
            }
            
            attributes.put("id", String.valueOf(orderId));
            attributes.put("status", String.valueOf(order.getStatus()));
            // The id is reached through the sales agent's party to its user, so each link in the
            // chain must be present.
            attributes.put("userId", String.valueOf(order.getSalesAgent().getParty().getUser().getId()));
            String serviceAreaIds = buildServicePointsString(order);
            attributes.put("servicePointIds", serviceAreaIds);
            PartySummary purchaser = order.getPurchaser();
            attributes.put("customerId", purchaser == null ? "" : String.valueOf(purchaser.getParty().getId()));
            attributes.put("comment", order.getComment());
            // The order number is expected to be set; its toString becomes the value.
            attributes.put("number", order.getNumber().toString());

            Discount discount = order.getDiscount();
            // Without an order discount the value is an empty string; otherwise it is the
            // percentage.
            attributes.put("discount", discount == null ? "" : String.valueOf(discount.getPercentage()));
            attributes.put("version", String.valueOf(order.getVersion()));
            attributes.put("nextCourse", String.valueOf(order.getNextCourse()));
            
            // One record per order line, in the order of the line list.
            for (OrderLine orderLine : order.getOrderLines().getSrcList()) {
                csv.write(String.valueOf(orderLine.getId()));
                csv.write(String.valueOf(orderLine.getCatalogProduct().getId()));
                csv.write(String.valueOf(orderLine.getQuantity().getAmount()));
                csv.write(orderLine.getComment(), true);
                csv.write(String.valueOf(getCourse(orderLine)), true);
                Discount od = orderLine.getDiscount();
                // The cast to Object lets the ternary mix an empty string with the percentage; a
                // line without a discount gets an empty column.
                csv.write(String.valueOf(od == null ? "" : (Object) od.getPercentage()));
                csv.write(String.valueOf(orderLine.getVersion()));
                csv.write(String.valueOf(orderLine.getGrossUnitPrice().getAmount()));
                // The creation time is sent as milliseconds since the epoch.
                csv.write(String.valueOf(orderLine.getCreatedTimestamp().getTime()));
                csv.endRecord();
            }
        } finally {
            session.close();
        }
    }

    /**
     * The course setting is checked on every call; when courses are off, every line reports
     * NO_COURSE.
     */
    private int getCourse(OrderLine orderLine) {
        if (!RestaurantUtils.isUsingCourses()) return ReceivedOrderLine.NO_COURSE;
        return orderLine.getCourse();
    }

}
