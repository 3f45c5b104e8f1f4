/*
 * Lists, for one catalog product, each distinct order-line comment and how many lines used it, in
 * a read-only table with a close button. The constructor calls getHistoryRows, which lets
 * Hibernate build OrderLineCommentHistoryRow objects directly. Those rows are shown through the
 * "comment" and "count" columns from createTableColumnProviders. Listeners added through
 * addActionListener get the events that fireActionPerformed sends.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;

public class OrderLineCommentHistoryForm extends JPanel {

    public OrderLineCommentHistoryForm(CatalogProduct catalogProduct) {
        super(new BorderLayout(10, 10));
        JSuperTable table = new JSuperTable(createTableColumnProviders());
        // History is read once, during construction, for the product passed in.
        table.setListModel(new MutableListModelListImpl(getHistoryRows(catalogProduct)));
        add(table, BorderLayout.CENTER);
        JClose close = new JClose();
        add(new RightAlignedPanel(close), BorderLayout.SOUTH);
        close.addActionListener(new ForwardingActionListener(this));
    }

    private List<? extends TableColumnProvider> createTableColumnProviders() {
        // The property paths "comment" and "count" match the getComment() and getCount() getters
        // of OrderLineCommentHistoryRow.
        return new ArrayList<TableColumnProvider>(Arrays.asList(
                new PropertyPathTableColumnProvider("comment",
                        I18n.i18n("OrderLineCommentHistoryForm.CommentColumn", "Comment"),
                        String.class, "comment"),
                new PropertyPathTableColumnProvider("count",
                        I18n.i18n("OrderLineCommentHistoryForm.Count", "Count"),
                        Long.class, "count")
        ));
    }


    private List<OrderLineCommentHistoryRow> getHistoryRows(CatalogProduct catalogProduct) {
        Session session = HibernateUtils.createSession();
        try {
            // The HQL constructor expression names the nested class by its binary name with the $
            // separator. Renaming or moving OrderLineCommentHistoryRow, or changing its
            // constructor parameters, therefore breaks this string at run time, not at compile
            // time. Lines from all orders are counted with no date limit, and every distinct
            // comment value, including an empty one, forms its own group.
            Query q = session.createQuery("SELECT new si.quasara.blagajna.product.catalog.gui.OrderLineCommentHistoryForm$OrderLineCommentHistoryRow(ol.comment, count(*)) FROM OrderLine ol WHERE ol.catalogProduct = :catalogProduct GROUP BY ol.comment");
            q.setParameter("catalogProduct", catalogProduct);
            // The returned objects are not entities, so the list can still be used after the
            // session closes below.
            return q.list();
        } finally {
            session.close();
        }
    }

    /*
      EVENT HANDLING
     */

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        // Each registered listener receives the same event object, with this form as its source.
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        // Guaranteed to return a non-null array
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }


    /*
     INNER CLASSES
     */

    static class OrderLineCommentHistoryRow {

        /**
         * Holds one group's comment text and the number of order lines that carried it.
         */
        private final String comment;
        private final long count;

        /**
         * Invoked by Hibernate through the query's select new clause, so its parameter list must
         * match that clause.
         */
        public OrderLineCommentHistoryRow(String comment, long count) {
            this.comment = comment;
            this.count = count;
        }

        public String getComment() {
            return comment;
        }

        public long getCount() {
            return count;
        }
    }

}
