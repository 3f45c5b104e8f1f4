/*
 * Loads one sales order by id in its own Hibernate session and reports it in two ways. Order-level
 * fields go into the caller's attribute map, and each order line becomes one CSV record on the
 * inherited writer. If the order no longer exists, only an "error" entry is set and no CSV rows
 * are written. The session is closed in a finally block, so every lazy association the output
 * needs must be read inside execute.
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

    /**
     * Id of the order to load. The attribute map belongs to the caller, and execute fills it in
     * place as the header of the response.
     */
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
            SalesOrderDAO salesOrderDAO = SalesOrderDAO.getInstance(session);
            // Returns null when no order has this id, and that case is handled just below.
            SalesOrder order = salesOrderDAO.findById(this.orderId, false, true);

            if (order == null) {
                this.attributes.put("error", "Order does not exist any more.");
                return;
            }

            // Order-level fields are written as strings. customerId and discount become "" when
            // the purchaser or discount is absent, so for a found order these keys are always put.
            this.attributes.put("id", String.valueOf(this.orderId));
            this.attributes.put("status", String.valueOf(order.getStatus()));
            this.attributes.put("userId", String.valueOf(order.getSalesAgent().getParty().getUser().getId()));

            String servicePoints = buildServicePointsString(order);
            this.attributes.put("servicePointIds", servicePoints);

            PartySummary purchaser = order.getPurchaser();
            this.attributes.put("customerId", purchaser == null ? "" : String.valueOf(purchaser.getParty().getId()));
            this.attributes.put("comment", order.getComment());
            this.attributes.put("number", order.getNumber().toString());
            Discount discount = order.getDiscount();
            this.attributes.put("discount", discount == null ? "" : String.valueOf(discount.getPercentage()));
            this.attributes.put("version", String.valueOf(order.getVersion()));

            // Each line is written with these columns in order: id, product id, quantity, comment,
            // course, discount percent or "", version, gross unit price, and creation time in
            // epoch milliseconds. The reader must use the same order.
            for (OrderLine orderLine : order.getOrderLines().getSrcList()) {
                this.csv.write(String.valueOf(orderLine.getId()));
                this.csv.write(String.valueOf(orderLine.getCatalogProduct().getId()));
                this.csv.write(String.valueOf(orderLine.getQuantity().getAmount()));
                // The true flag keeps leading and trailing spaces in the comment, which CsvWriter
                // would otherwise trim.
                this.csv.write(orderLine.getComment(), true);
                this.csv.write(String.valueOf(getCourse(orderLine)), true);
                Discount orderLineDiscount = orderLine.getDiscount();
                this.csv.write(String.valueOf(orderLineDiscount == null ? "" : orderLineDiscount.getPercentage()));
                this.csv.write(String.valueOf(orderLine.getVersion()));
                this.csv.write(String.valueOf(orderLine.getGrossUnitPrice().getAmount()));
                this.csv.write(String.valueOf(orderLine.getCreatedTimestamp().getTime()));
                this.csv.endRecord();
            }

        } finally {
            session.close();
        }
    }

    /**
     * Gives NO_COURSE when courses are switched off, so a course stored on the line is not sent in
     * that mode.
     */
    private int getCourse(OrderLine orderLine) {
        if (!RestaurantUtils.isUsingCourses()) {
            return ReceivedOrderLine.NO_COURSE;
        }

        return orderLine.getCourse();
    }

}
