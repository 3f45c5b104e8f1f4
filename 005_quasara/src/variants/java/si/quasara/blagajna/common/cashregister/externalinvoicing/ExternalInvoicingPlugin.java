/*
 * Defines the contract for plugins that connect sales orders and dispatch documents to an external
 * invoicing system. Subclasses supply the button text, click and cancellation/restoration
 * handlers, document mirroring, order comments, Orderman action and class names, and a payment
 * method code. The base class turns the button text and a privilege into a sales-order button. It
 * also cancels dispatch documents in its own transaction and looks up the payment method by the
 * subclass's code.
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

  public abstract void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner);

  public abstract void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner);

  /**
   * Returns null when the subclass supplies no button text, so callers must treat the button as
   * optional.
   */
  public MgButton getSalesOrderButton() {
    WidgetI18n salesOrderButtonI18n = getSalesOrderButtonI18n();
    if (salesOrderButtonI18n != null) {
      return new MgButton(salesOrderButtonI18n, getSalesOrderButtonPrivilege(), "ExternalInvoicingPluginAction");
    }
    return null;
  }

  /**
   * Default privilege for the button; subclasses can override it, as the room transfer base does.
   */
  protected Privilege getSalesOrderButtonPrivilege() {
    return Privilege.ISSUE_DISPATCH_DOCUMENT;
  }

  /**
   * The document is reloaded into a fresh session so that changes apply to a session-attached
   * instance. Cancelling and inventory recalculation then commit together in one transaction. If
   * either throws, nothing is committed, and the session is still closed.
   */
  public void cancelDispatchDocument(DispatchDocument dispatchDocument) {
    Session session = HibernateUtils.createSession();
    try {
      dispatchDocument = (DispatchDocument) HibernateUtils.loadInSession(session, dispatchDocument);
      Transaction tx = session.beginTransaction();
      dispatchDocument.cancel();
      InventoryUtils.recalculateInventory(session);
      tx.commit();
    } finally {
      session.close();
    }
  }

  /**
   * Uses the caller's session and returns whatever the DAO finds for this plugin's code.
   */
  public PaymentMethod getPaymentMethod(Session session) {
    return PaymentMethodDAO.getInstance(session).findByCode(getPaymentMethodCode());
  }

  public abstract String getPaymentMethodCode();

  public abstract String getOrdermanActionText();

  public abstract String getOrdermanStateClassName();

  public abstract String getOrdermanSolActionClassName();

  public abstract void handleDocumentMirroring(Document sourceDocument, Session session, boolean voidDocument);

  public abstract void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument);

  public abstract MgButton getAddOrderCommentButton();

  public abstract void handleAddCommentToOrder(OrderLinesTableHeaderPanel parent);
}
