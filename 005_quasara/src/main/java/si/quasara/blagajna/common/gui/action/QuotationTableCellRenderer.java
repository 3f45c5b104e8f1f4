/*
 * Order link renderer for rows that reference a quotation: it opens the quotation's order and then
 * shows that quotation in the opened form. The subclass supplies the quotation, and each of the
 * two overrides fetches it separately. The quotation must not be null, and the edit form must be a
 * SalesOrderForm.
 */
package si.quasara.blagajna.common.gui.action;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.OrderLinkTableCellRenderer;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.gui.edit.OrderForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderForm;

public abstract class QuotationTableCellRenderer<ROWDATA> extends OrderLinkTableCellRenderer<ROWDATA> {

  @Override
  protected void performAfterEditFormShown(AbstractStandaloneEditForm<? extends OrderForm, ?> standaloneEditForm, ROWDATA rowData, Session session ) {
    ((SalesOrderForm) standaloneEditForm.getEditForm()).showQuotation(getQuotation(rowData, session));
  }

  @Override
  protected Order getOrder(ROWDATA rowData, Session session) {
    return getQuotation(rowData, session).getOrder();
  }

  protected abstract Quotation getQuotation(ROWDATA rowData, Session session);
}
