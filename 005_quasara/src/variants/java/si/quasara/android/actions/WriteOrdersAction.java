/*
 * Writes open orders as CSV rows: all open orders when no user id was given, otherwise only that
 * user's. Each row holds id, service points, agent name, document and number, gross total,
 * comment, transfer target user id and service point ids. The VatChangeManager setting that forces
 * all open orders to be shown is passed to whichever query runs.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class WriteOrdersAction extends WriteAction {

	/**
	 * A null value selects every user's open orders, not one user's.
	 */
	private Long userId;
	private Map<String, String> attributes;

	public WriteOrdersAction(CsvWriter csv, Long userId, Map<String, String> attributes) {
		super(csv);
		this.userId = userId;
		this.attributes = attributes;
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {

			SalesOrderDAO salesOrderDAO = SalesOrderDAO.getInstance(session);
			UserDAO userDAO = UserDAO.getInstance(session);
			List<PosOrderTableEntry> openOrders;

			boolean forceShowAllOpenOrders = VatChangeManager.getInstance().forcePosToShowAllOpenOrders();

			if (userId == null) {
				openOrders = salesOrderDAO.findAllOpenOrders(forceShowAllOpenOrders);
			} else {
				// The user is looked up in the same session and cast to User before being passed
				// to the query.
				openOrders = salesOrderDAO.findOpenOrdersForUser((User) userDAO.findById(userId, false), forceShowAllOpenOrders);
			}

			for (PosOrderTableEntry orderPosEntry : openOrders) {
				csv.write(String.valueOf(orderPosEntry.getId()));
				csv.write(orderPosEntry.getServicePoints());
				csv.write(orderPosEntry.getSalesAgentName());
				csv.write(orderPosEntry.getDocumentAndNumber().toString());
				// A missing gross total is written as "0" (BigDecimal.ZERO), so the column is
				// never empty.
				csv.write(orderPosEntry.getGrossTotal() == null ? String.valueOf(BigDecimal.ZERO) : String.valueOf(orderPosEntry.getGrossTotal().getAmount()));
				csv.write(orderPosEntry.getComment());
				// A username lookup runs only for orders marked for transfer, and the target
				// user's id is written. Other orders get an empty column.
				csv.write(orderPosEntry.isMarkedForTransfer() ? String.valueOf(userDAO.findByUsername(orderPosEntry.getTransferTargetUsername()).getId()) : "");
				// The service point ids are built into one field using a comma as separator.
				csv.write(StringUtils.build(orderPosEntry.getServicePointIds(), ","));
				csv.endRecord();
			}

		} finally {
			session.close();
		}

	}

}
