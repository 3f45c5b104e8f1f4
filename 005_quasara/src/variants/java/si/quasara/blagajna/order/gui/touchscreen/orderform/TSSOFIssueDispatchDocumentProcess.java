/*
 * Issues a dispatch document for the touch-screen form's order, optionally closing the order, then
 * prints the document and notifies the form. `execute` blocks the application, checks the dispatch
 * allowance, and commits the order update and document issue in one transaction. It closes the
 * order in a second transaction, then prints, records the document as the last one issued, and
 * fires "DispatchDocumentIssued". Subclasses can override `updateOrder`, `performBeforeCommit` and
 * `performAtEnd`.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import javax.swing.JComponent;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.DocumentType;

public class TSSOFIssueDispatchDocumentProcess {

	private Session session;
	private SalesOrder order;
	private DispatchDocument document;
	private boolean closeOrder;
	private JComponent parent;
	private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

	/**
	 * The session and order are read from the form once, at construction, and used by every later
	 * step.
	 */
	public TSSOFIssueDispatchDocumentProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm, boolean closeOrder) {
		this.parent = touchScreenSalesOrderForm;
		this.session = touchScreenSalesOrderForm.getSession();
		this.order = touchScreenSalesOrderForm.getOrder();
		this.closeOrder = closeOrder;
		this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
	}

	protected void updateOrder() {
		touchScreenSalesOrderForm.updateOrder(DocumentType.DISPATCH_DOCUMENT);
	}

	public final void execute() {
		ApplicationBlockedDialog.showFullyBlocked(parent);
		// The allowance check runs before the transaction begins, so a failing assertion aborts
		// before the order is changed.
		checkAllowance();

		Transaction tx = session.beginTransaction();

		try {
			// Inventory triggers are disabled inside the transaction before the order is updated
			// and the document issued.
			InventoryUtils.disableInventoryTriggers(session);

			updateOrder();
			order.changeSalesAgentToCurrentUser();
			document = order.issueDispatchDocument(session);
			// Runs inside the open transaction, so a subclass's changes commit or roll back
			// together with the document.
			performBeforeCommit();

			tx.commit();
		} catch (RuntimeException ex) {
			// The transaction is rolled back and the same exception rethrown, so the caller still
			// sees the failure.
			tx.rollback();

			throw ex;
		}

		// Closing happens only after the first commit. If closing fails, the dispatch document
		// stays committed, and printing and notification are skipped.
		if (closeOrder) {
			closeOrder();
		}

		performAtEnd();

		OrderPrintUtils.printDocumentInPOSMode(parent, document);
		OrderPreparationPrintUtils.printPreparationEvents(order);
		touchScreenSalesOrderForm.setLastIssuedDocument(document);
		touchScreenSalesOrderForm.fireActionPerformed("DispatchDocumentIssued");
	}

	protected void performAtEnd() {
	}

	/**
	 * Closes the order in its own transaction; the save hook is cleared before the close and save.
	 */
	private void closeOrder() {
		Transaction tx;

		tx = session.beginTransaction();

		try {
			InventoryUtils.disableInventoryTriggers(session);

			order.setOnSaveHook(null);
			order.close();
			order.save(session);

			tx.commit();
		} catch (HibernateException ex) {
			tx.rollback();

			throw ex;
		}
	}

	protected void performBeforeCommit() {
	}

	/**
	 * The delivery receiver and the purchaser are each checked against the same order total, and
	 * either one is skipped when not set.
	 */
	private void checkAllowance() {
		if (touchScreenSalesOrderForm.getDeliveryReceiver() != null) {
			touchScreenSalesOrderForm.getDeliveryReceiver().getParty()
					.assertPartyHasEnoughDispatchAllowance(touchScreenSalesOrderForm.getTotal().getAmount());
		}

		if (touchScreenSalesOrderForm.getPurchaser() != null) {
			touchScreenSalesOrderForm.getPurchaser().getParty()
					.assertPartyHasEnoughDispatchAllowance(touchScreenSalesOrderForm.getTotal().getAmount());
		}
	}

	/**
	 * Null until execute has issued the document.
	 */
	public DispatchDocument getDispatchDocument() {
		return document;
	}
}
