/*
 * Renders a table cell as a link to an order and, when the link is clicked, opens that order in a
 * standalone edit dialog over the table. actionPerformed asks the subclass for the order through
 * getOrder using a short-lived Hibernate session. It then builds a purchase or sales order form
 * with createStandaloneEditForm and shows it. When the dialog reports that it is open,
 * performAfterEditFormShown runs so a subclass can act on the form, for example by filling row
 * values. The loading session is closed before actionPerformed returns, so later work goes through
 * the edit form's own session.
 */
package si.quasara.blagajna.common.gui;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.edit.OrderForm;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderForm;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderSummary;
import si.quasara.blagajna.order.gui.edit.SalesOrderForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderSummary;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.gui.MgDialogAdapter;
import si.quasara.common.gui.MgDialogEvent;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Tabelni renderer, ki v celici izpise link na nalog. Ko se kliknne na link, se odpre dialog z naslogom, kjer je mozno tudi spreminjati vrsticno vrednost....
 */
public abstract class OrderLinkTableCellRenderer<ROWDATA> extends HyperlinkTableCellRenderer<ROWDATA> {

    @Override
    public void actionPerformed(JSuperTable superTable, final ROWDATA value, int row, int col, Object valueAt) {
        // Opened only to load the order; the finally block closes it on every path, including the
        // early return when no order is found.
        Session session = HibernateUtils.createSession();

        try {
            Order order = getOrder(value, session);
            if (order == null) {
                return;
            }

            final AbstractStandaloneEditForm<? extends OrderForm,?> standaloneEditForm = createStandaloneEditForm(order);

            MgDialogAdapter dialogListener = new MgDialogAdapter() {
                @Override
                public void dialogOpened(MgDialogEvent e) {
                    // Passes the edit form's own session, not the loading session, which
                    // actionPerformed closes in its finally block.
                    performAfterEditFormShown(standaloneEditForm, value, standaloneEditForm.getEditForm().getSession());
                }
            };

            standaloneEditForm.showDialog(superTable, false, dialogListener);

        } finally {
            session.close();
        }

    }

    /**
     * Po prikazu dialoga se izvede ta metoda. Lahko se npr. ovrednost nekaj vrstičnih vrednosti na podlagi namenskih gumbov naloga....
     */
    protected void performAfterEditFormShown(AbstractStandaloneEditForm<? extends OrderForm,?> standaloneEditForm, ROWDATA value, Session session) {
        // do nothing by default
    }

    private AbstractStandaloneEditForm<? extends OrderForm, ?> createStandaloneEditForm(Order order) {
        // A null sales order type marks a purchase order, which gets a PurchaseOrderForm; any
        // other order gets a SalesOrderForm, each wrapped in its matching summary.
        if (order.getSalesOrderType() == null) { // purchase order
            final PurchaseOrderSummary orderSummary = new PurchaseOrderSummary(order);
            return new AbstractStandaloneEditForm<PurchaseOrderForm, PurchaseOrderSummary>(orderSummary, true) {
                @Override
                protected PurchaseOrderForm createForm() {
                    return new PurchaseOrderForm();
                }
            };
        } else {
            final SalesOrderSummary orderSummary = new SalesOrderSummary(order);
            return new AbstractStandaloneEditForm<SalesOrderForm, SalesOrderSummary>(orderSummary, true) {
                @Override
                protected SalesOrderForm createForm() {
                    return new SalesOrderForm();
                }
            };
        }
    }

    /**
     * Vrne prikazani nalog.
     */
    protected abstract Order getOrder(ROWDATA value, Session session);
}
