/*
 * Defines the contract for plugins that hand orders and documents to an external invoicing system:
 * the sales-order button, dispatch document cancellation and restoration, document mirroring,
 * order comments and the Orderman class names. It gives defaults for the button, its privilege and
 * cancellation availability. It also implements cancellation and payment method lookup on top of
 * the abstract getPaymentMethodCode.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;

public abstract class ExternalInvoicingPlugin implements Plugin {

    protected abstract WidgetI18n getSalesOrderButtonI18n();

    public abstract void handleSalesOrderButtonAction(TouchScreenSalesOrderForm parent);

    public abstract void handleDispatchDocumentCancellation(DispatchDocument dispatchDocument, JPanel owner);

    /**
     * Off by default; subclasses that support cancellation return true.
     */
    public boolean isDispatchDocumentCancellationAvailable() {
        return false;
    }

    public abstract void handleDispatchDocumentRestoration(DispatchDocument dispatchDocument, JPanel owner);

    /**
     * Returns null when the subclass gives no i18n, so callers must handle a missing button;
     * otherwise the button carries the privilege from getSalesOrderButtonPrivilege and the action
     * command "ExternalInvoicingPluginAction".
     */
    public MgButton getSalesOrderButton() {
        WidgetI18n i18n = getSalesOrderButtonI18n();
        if (i18n != null) {
            return new MgButton(i18n, getSalesOrderButtonPrivilege(), "ExternalInvoicingPluginAction");
        }
        return null;
    }

    /**
     * Default privilege; AbstractRoomTransferPlugin overrides it with TRANSFER_ORDER_TO_ROOM.
     */
    protected Privilege getSalesOrderButtonPrivilege() {
        return Privilege.ISSUE_DISPATCH_DOCUMENT;
    }

    public void cancelDispatchDocument(DispatchDocument dispatchDocument) {
        Session session = HibernateUtils.createSession();
        try {
            // Reloads the document into the new session so it can be changed and saved there; the
            // parameter is rebound to the loaded copy.
            dispatchDocument = (DispatchDocument) HibernateUtils.loadInSession(session, dispatchDocument);
            Transaction tx = session.beginTransaction();
            // Cancellation and inventory recalculation share one transaction; if either throws,
            // commit is skipped and the session is still closed in finally.
            dispatchDocument.cancel();
            InventoryUtils.recalculateInventory(session);
            tx.commit();
        }
        finally {
            session.close();
        }

    }

    public PaymentMethod getPaymentMethod(Session session) {
        // Looks up the method in the given session by this plugin's code.
        return PaymentMethodDAO.getInstance(session).findByCode(getPaymentMethodCode());
    }

    public abstract String getPaymentMethodCode();

    public abstract String getOrdermanActionText();

    public abstract String getOrdermanStateClassName();

    public abstract String getOrdermanSolActionClassName();

    public abstract void handleDocumentMirroring(Document document, Session session, boolean finalizeOrdermanInvoice);

    public abstract void handleInternalDocumentsMirroring(SalesOrder salesOrder, Session session, boolean finalizeOrdermanOrder);

    public abstract MgButton getAddOrderCommentButton();

    public abstract void handleAddCommentToOrder(OrderLinesTableHeaderPanel headerPanel);
}
