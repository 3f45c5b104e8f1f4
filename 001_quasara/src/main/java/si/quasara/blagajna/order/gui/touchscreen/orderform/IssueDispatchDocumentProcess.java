/*
 * Template for issuing a dispatch document from a sales order. execute runs the start hook, then,
 * in one transaction with inventory triggers disabled, lets the subclass update the order, makes
 * the current user the sales agent, issues the document and runs the before-commit hook. If a
 * document exists and closing was requested, the order is closed and saved in a second transaction
 * before the end hook runs. A failure in either transaction rolls it back and is rethrown.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.SalesOrder;

public abstract class IssueDispatchDocumentProcess {

	private Session session;
	private SalesOrder order;
	private boolean closeOrder;
	private DispatchDocument document;

	public IssueDispatchDocumentProcess(Session session, SalesOrder order, boolean closeOrder) {
		this.session = session;
		this.order = order;
		this.closeOrder = closeOrder;
	}

	protected abstract void updateOrder();

	/**
	 * Lets a subclass cancel the result: with no document and closeOrder false, the closing step
	 * is skipped.
	 */
	protected void removeDocument() {
		document = null;
		closeOrder = false;
	}

	public final void execute() {
		performAtStart();
		Transaction tx = session.beginTransaction();
		try {
			InventoryUtils.disableInventoryTriggers(session);
			updateOrder();
			order.changeSalesAgentToCurrentUser();
			document = order.issueDispatchDocument(session);
			performBeforeCommit();
			tx.commit();
		} catch (RuntimeException ex) {
			tx.rollback();
			throw ex;
		}
		if (closeOrder && document != null) {
			closeOrder();
		}
		performAtEnd();
	}

	protected abstract void performAtStart();

	protected abstract void performAtEnd();

	private void closeOrder() {
		Transaction tx = session.beginTransaction();
		try {
			InventoryUtils.disableInventoryTriggers(session);
			order.setOnSaveHook(null);
			order.close();
			order.save(session);
			tx.commit();
		} catch (RuntimeException ex) {
			tx.rollback();
			throw ex;
		}
	}

	protected abstract void performBeforeCommit();

	public DispatchDocument getDispatchDocument() {
		return document;
	}

	public SalesOrder getOrder() {
		return order;
	}
}
