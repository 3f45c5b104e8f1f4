/*
 * Exports one sales order in two parts. Header fields go into the caller's attributes map, and
 * each order line becomes a CSV row. When the order is not found, only an "error" entry is added
 * and no rows are written. The session is closed in finally on both paths.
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
	/**
	 * The map is filled as an output, so it must accept put. After success it holds id, status,
	 * userId, servicePointIds, customerId, comment, number, discount and version.
	 */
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
			SalesOrder order = (SalesOrder) salesOrderDAO.findById(Long.valueOf(orderId), false, true);
			// This early return leaves the CSV untouched and reports the problem only through the
			// map.
			if (order == null) {
				attributes.put("error", "Order does not exist any more.");
				return;
			}

			attributes.put("id", String.valueOf(orderId));
			attributes.put("status", String.valueOf(order.getStatus()));
			// The chain from sales agent to party to user is dereferenced directly, so each link
			// must exist.
			attributes.put("userId", String.valueOf(order.getSalesAgent().getParty().getUser().getId()));
			String servicePoints = buildServicePointsString(order);
			attributes.put("servicePointIds", servicePoints);
			PartySummary purchaser = order.getPurchaser();
			// A missing purchaser gives an empty customerId, not an absent key.
			attributes.put("customerId", purchaser == null ? "" : String.valueOf(purchaser.getParty().getId()));
			attributes.put("comment", order.getComment());
			attributes.put("number", order.getNumber().toString());
			Discount discount = order.getDiscount();
			// An order without a discount stores "", and otherwise its percentage.
			attributes.put("discount", discount == null ? "" : String.valueOf(discount.getPercentage()));
			attributes.put("version", String.valueOf(order.getVersion()));

			// Each row holds line id, catalog product id, quantity amount, comment, course,
			// discount percentage or empty, line version and gross unit price amount.
			for (OrderLine orderLine : order.getOrderLines().getSrcList()) {
				csv.write(String.valueOf(orderLine.getId()));
				csv.write(String.valueOf(orderLine.getCatalogProduct().getId()));
				csv.write(String.valueOf(orderLine.getQuantity().getAmount()));
				csv.write(orderLine.getComment());
				csv.write(String.valueOf(getCourse(orderLine)));
				Discount orderLineDiscount = orderLine.getDiscount();
				csv.write(String.valueOf(orderLineDiscount == null ? "" : orderLineDiscount.getPercentage()));
				csv.write(String.valueOf(orderLine.getVersion()));
				csv.write(String.valueOf(orderLine.getGrossUnitPrice().getAmount()));
				csv.endRecord();
			}

		} finally {
			session.close();
		}

	}

	/**
	 * Returns ReceivedOrderLine.NO_COURSE when courses are off, and otherwise the line's own
	 * course. The setting is checked again on every call, not cached.
	 */
	private int getCourse(OrderLine orderLine) {
		if (!RestaurantUtils.isUsingCourses()) {
			return ReceivedOrderLine.NO_COURSE;
		}
		return orderLine.getCourse();
	}

}
