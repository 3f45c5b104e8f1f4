/*
 * Order link renderer for rows that reference an invoice: it opens the invoice's order and then
 * shows that invoice in the opened form. The subclass supplies the invoice, and each of the two
 * overrides fetches it separately. The invoice must not be null, and the edit form must be a
 * SalesOrderForm.
 */
package si.quasara.blagajna.common.gui.action;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.OrderLinkTableCellRenderer;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.edit.OrderForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderForm;

public abstract class InvoiceLinkTableCellRenderer<ROWDATA> extends OrderLinkTableCellRenderer<ROWDATA> {

  @Override
  protected void performAfterEditFormShown(AbstractStandaloneEditForm<? extends OrderForm, ?> standaloneEditForm, ROWDATA rowData, Session session ) {
    ((SalesOrderForm) standaloneEditForm.getEditForm()).showInvoice(getInvoice(rowData, session));
  }

  @Override
  protected Order getOrder(ROWDATA rowData, Session session) {
    return getInvoice(rowData, session).getOrder();
  }

  protected abstract Invoice getInvoice(ROWDATA rowData, Session session);
}
