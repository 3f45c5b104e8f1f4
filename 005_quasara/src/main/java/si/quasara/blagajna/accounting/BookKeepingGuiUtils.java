/*
 * Runs order-line bookkeeping changes from the GUI. One method rewrites the bookkeeping account of
 * matching order lines with a bulk HQL update inside a long-running task, whose run stores the row
 * count in a field that performAfterCompletion later shows in a dialog. The other checks with a
 * one-row query whether any order line uses a product type.
 */
package si.quasara.blagajna.accounting;

import javax.swing.JComponent;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public class BookKeepingGuiUtils
{
    /**
     * Sets the bookkeeping account on order lines of the given product type whose received invoice
     * document timestamp lies within the given interval.
     * @param parent parent component
     * @param session current hibernate session
     * @param data product type of the order lines to update
     * @param bookKeepingAccount new bookkeeping account
     * @param dateInterval interval of the received invoice document timestamps
     */
    public static void applyProductTypeBookKeepingPlanChange(final JComponent parent,
                                                             final Session session,
                                                             final ProductType data,
                                                             final BookKeepingAccount bookKeepingAccount,
                                                             final DateInterval dateInterval)
    {
        LongRunningTaskUtils.runTask(parent, new LongRunningTask()
        {
            // Written by run and read by performAfterCompletion; stays 0 if run does not reach
            // executeUpdate.
            private int updatedRowCount;

            @Override
            public void run(ProgressCallBack progressCallBack)
            {
                progressCallBack.updateProgress(null);

                // The correlated subquery ties each outer line to a received invoice of its order
                // through ol1.id = ol.id, and the appended interval condition starts with AND so
                // it extends that subquery's WHERE clause.
                Query orderLineUpdateQuery = session.createQuery("UPDATE OrderLine ol " +
                        "SET ol.bookKeepingAccount = :newAccount " +
                        "WHERE ol.productType = :pt " +
                        "AND EXISTS (SELECT 1 FROM ReceivedInvoice ri JOIN ri.order o JOIN o.orderLines ol1 " +
                        "WHERE ol1.id = ol.id " + DateTimeInterval.Hql.createDateIntervalCondition("AND", new DateTimeInterval(dateInterval), "ri.documentTimestamp") + ")");
                // Binds the parameters named in the interval condition, using an interval built
                // from the same dateInterval as the query text.
                DateTimeInterval.Hql.setQueryParameters(orderLineUpdateQuery, new DateTimeInterval(dateInterval));
                orderLineUpdateQuery.setParameter("pt", data);
                orderLineUpdateQuery.setParameter("newAccount", bookKeepingAccount);
                // The bulk update bypasses objects already loaded in the session and returns the
                // number of rows changed.
                updatedRowCount = orderLineUpdateQuery.executeUpdate();

                session.flush();
                // Clearing detaches entities loaded before the update, which would otherwise still
                // hold the old account in this shared session.
                session.clear();
            }

            @Override
            public String getTitle()
            {
                return I18n.i18n("BookKeepingUtils.ChangingPlansTitle");
            }

            @Override
            public String getMajorText()
            {
                return I18n.i18n("BookKeepingUtils.ChangingBookKeepingPlansInOrderLinesMessage", "Bookkeeping plans in order lines are being changed, please wait...");
            }

            @Override
            public String getMinorText()
            {
                return null;
            }

            @Override
            public boolean isMinorTextVisible()
            {
                return false;
            }

            @Override
            public void performAfterCompletion()
            {
                // Shows the count saved by run, with fixed text instead of an I18n lookup.
                MgOptionPane.showConfirmDialog(parent, "Število spremenjenih vrstic: " + updatedRowCount, "Postopek zaključen",
                        MgOptionPane.OptionType.OK_OPTION);
            }
        });
    }
    public static boolean orderLinesWithProductTypeExist(ProductType data)
    {
        // A transient product type cannot be referenced by stored order lines, so no query is run.
        if (!HibernateUtils.isPersistent(data))
            return false;

        Session session = HibernateUtils.createSession();
        try
        {
            Query existsQuery = session.createQuery("SELECT 1 FROM OrderLine ol WHERE ol.productType = :pt").setParameter("pt", data);
            // One row is enough to answer, and the limit keeps uniqueResult from failing when many
            // lines match.
            existsQuery.setMaxResults(1);
            Integer hasOrderLine = (Integer) existsQuery.uniqueResult();
            // uniqueResult gives null when no row matches, which yields false.
            return (hasOrderLine != null && hasOrderLine == 1);
        } finally
        {
            // The method opened this session itself, so it closes it on every exit path.
            session.close();
        }
    }
}
