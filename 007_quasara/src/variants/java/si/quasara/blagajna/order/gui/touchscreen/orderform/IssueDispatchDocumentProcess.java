/*
 * Issues a dispatch document for a sales order inside one Hibernate transaction and, when asked
 * to, closes the order in a second transaction. Subclasses hook in at start, before commit and at
 * end, and adjust the order through updateOrder before the document is created. After execute, the
 * issued document and the order are read back through the getters.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import org.hibernate.HibernateException;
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
        if (closeOrder) {
            closeOrder();
        }
        performAtEnd();
    }

    protected abstract void performAtStart();

    protected abstract void performAtEnd();

    /**
     * Runs only after the dispatch transaction has committed, so a failure here leaves the issued
     * document stored. The order's save hook is cleared before close and save.
     */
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
