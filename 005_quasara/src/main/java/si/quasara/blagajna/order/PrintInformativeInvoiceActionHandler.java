/*
 * Base for an informative-invoice print action that can be limited to one print per order. When
 * the global limit setting is on, an order already marked printed is rejected with a translated
 * UserException before performAction runs. After performAction returns, the order is marked
 * printed in a new transaction on the given session. If performAction throws, the mark is not set.
 */
package si.quasara.blagajna.order;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.common.UserException;

public abstract class PrintInformativeInvoiceActionHandler {

	private Order order;

	private Session session;


	public PrintInformativeInvoiceActionHandler(Order order, Session session) {
		this.order = order;
		this.session = session;
	}

	public void execute() {
		boolean limitOrderPrinting = GlobalSettings.getInstance(session).isLimitOrderPrinting();

		if (limitOrderPrinting && order.isAlreadyPrinted()) {
			throw new UserException(I18n.i18n("PrintSalesOrderAction.OrderAlreadyPrinted",
					"This sales order was already printed. Print is limited to 1."));
		}

		performAction();

		if (limitOrderPrinting) {
			Transaction tx = session.beginTransaction();
			order.setAlreadyPrinted();
			tx.commit();
		}
	}

	protected abstract void performAction();
}
