/*
 * Shows, for each catalog product, how many order lines in a date interval carry a comment, as a
 * read-only table with a close button. The constructor runs the query in getAnalyticsRows once and
 * turns each result into a CommentAnalyticsRow. It hands that list to a JSuperTable whose columns
 * come from createTableColumnProviders. Listeners registered with addActionListener receive the
 * events that fireActionPerformed sends.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import si.quasara.common.data.DateInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.importexport.excel.data.Percentage;

public class CommentAnalyticsForm extends JPanel {

    public CommentAnalyticsForm(DateInterval dateInterval) {
        // The 10-pixel gaps separate the table in the center from the close-button strip in the
        // south.
        super(new BorderLayout(10, 10));
        JSuperTable table = new JSuperTable(createTableColumnProviders());
        // Rows are read from the database only here, during construction, for the interval passed
        // in.
        table.setListModel(new MutableListModelListImpl(getAnalyticsRows(dateInterval)));
        add(table, BorderLayout.CENTER);
        JClose close = new JClose();
        add(new RightAlignedPanel(close), BorderLayout.SOUTH);
        close.addActionListener(new ForwardingActionListener(this));
    }

    private List<? extends TableColumnProvider> createTableColumnProviders() {
        // Each provider's last argument names the CommentAnalyticsRow property it shows, e.g.
        // "lineCount" for getLineCount(), so renaming a getter means changing the matching path.
        List<TableColumnProvider> list = new ArrayList<TableColumnProvider>(Arrays.asList(
                new PropertyPathTableColumnProvider("product",
                        I18n.i18n("CommentAnalyticsForm.ProductColumn", "Product"),
                        String.class, "product"),
                new PropertyPathTableColumnProvider("lineCount",
                        I18n.i18n("CommentAnalyticsForm.LineCountColumn", "Order lines count"),
                        Long.class, "lineCount"),
                new PropertyPathTableColumnProvider("lineWithCommentCount",
                        I18n.i18n("CommentAnalyticsForm.LineWithCommentCountColumn", "Order lines with comment count"),
                        Long.class, "lineWithCommentCount"),
                new PropertyPathTableColumnProvider("lineWithCommentPercentage",
                        I18n.i18n("CommentAnalyticsForm.lineWithCommentPercentageColumn", "Comment percentage"),
                        Percentage.class, "lineWithCommentPercentage")
        ));
        return list;
    }


    private List<CommentAnalyticsRow> getAnalyticsRows(DateInterval dateInterval) {
        Session session = HibernateUtils.createSession();
        try {
            // One result per product name: element 0 is the name, and element 1 counts that
            // product's order lines whose order was created within the interval, with both bounds
            // inclusive. Element 2 is the SUM of a CASE that adds 1 for each such line whose
            // comment is not the empty string.
            Query q = session.createQuery("SELECT cp.name, COUNT(*), SUM(CASE WHEN ol.comment = '' THEN 0 ELSE 1 END) "
                    + "FROM OrderLine ol JOIN ol.catalogProduct cp JOIN ol.order o "
                    + "WHERE o.createdTimestamp >= :fromDate AND o.createdTimestamp <= :toDate "
                    + "GROUP BY ol.catalogProduct.name");
            q.setParameter("fromDate", dateInterval.getFromDate());
            q.setParameter("toDate", dateInterval.getToDate());
            List<CommentAnalyticsRow> rows = new ArrayList<CommentAnalyticsRow>();
            // q.list() is untyped, and each element is an Object[] in SELECT order.
            for (Object[] row : (List<Object[]>) q.list()) {
                // Products with no commented lines are left out, so a product sold on 40 lines
                // without any comment gets no row at all.
                if ((Long) row[2] > 0) {
                    // The share is a fraction rounded to two decimals, not a whole percentage: 1
                    // commented line of 3 gives 0.333…, rounded HALF_UP to 0.33, and 2 of 3 gives
                    // 0.67. row[1] cannot be zero because every group holds at least one line.
                    Percentage percentage = new Percentage(new BigDecimal((Long) row[2])
                            .divide(new BigDecimal((Long) row[1]), 2, RoundingMode.HALF_UP));
                    rows.add(new CommentAnalyticsRow((String) row[0],
                            (Long) row[1],
                            (Long) row[2], percentage)
                    );
                }
            }
            // The rows are plain objects, not entities, so they stay usable after the session is
            // closed in the finally block.
            return rows;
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

    /**
     * Builds one event with this form as its source and the given command, then delivers it to
     * every registered listener in the order getListeners returns them.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        // Guaranteed to return a non-null array
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }


    /*
     INNER CLASSES
     */

    static class CommentAnalyticsRow {

        /**
         * Immutable row for one product; the four fields back the four table columns by property
         * name.
         */
        private final String product;
        private final long lineCount;
        private final long lineWithCommentCount;
        private final Percentage lineWithCommentPercentage;

        public CommentAnalyticsRow(String product, long lineCount, long lineWithCommentCount, Percentage lineWithCommentPercentage) {
            this.product = product;
            this.lineCount = lineCount;
            this.lineWithCommentCount = lineWithCommentCount;
            this.lineWithCommentPercentage = lineWithCommentPercentage;
        }

        public String getProduct() {
            return product;
        }

        public long getLineCount() {
            return lineCount;
        }

        public long getLineWithCommentCount() {
            return lineWithCommentCount;
        }

        public Percentage getLineWithCommentPercentage() {
            return lineWithCommentPercentage;
        }
    }

}
