/*
 * Shows the sub orders of a group purchase order in a table paired with a purchase order edit
 * form. setOrder opens its own Hibernate session, loads order summaries through findSubOrders and
 * hands them to the table, then closes the session. findSubOrders selects summaries of orders
 * whose group order is the given one. It then fills each summary's gross total with a second query
 * keyed by order id.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;

public class PurchaseSubOrdersForm extends JTableAndEditForm<PurchaseOrderForm,PurchaseOrderSummary> {

    public static final Logger LOG = Logger.getLogger(PurchaseSubOrdersForm.class);

    public PurchaseSubOrdersForm() {
        super(I18n.i18n("SubPurchaseOrdersForm.Title","Sub orders"),
                new JSuperTable(getTableColumnProviders()),
                false,
                false,
                true,
                false);
    }

    @Override
    protected PurchaseOrderForm createEditForm() {
        return new PurchaseOrderForm();
    }

    /**
     * The "totalAmount" column reads the "grossTotal" property, which findSubOrders fills in with
     * its second query, and makeSummable marks this column for summing.
     */
    public static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(new AbstractTableColumnProvider[] {
                new PropertyPathTableColumnProvider("number",I18n.i18n("GroupOrdersForm.OrderNumberColumn","Number"),DocumentNumber.class, "number"),
                new PropertyPathTableColumnProvider("salesAgentName",I18n.i18n("GroupOrdersForm.PurchaseAgentNameColumn","Purchase Agent"),String.class, "salesAgentName"),
                new PropertyPathTableColumnProvider("createdTimestamp",I18n.i18n("GroupOrdersForm.CreatedDateColumn","Created date"),Date.class, "createdTimestamp"),
                new PropertyPathTableColumnProvider("totalAmount",I18n.i18n("GroupOrdersForm.AmountColumn","Amount"),Money.class, "grossTotal").makeSummable()})
                ;
    }

    public void setOrder(PurchaseOrder order) {
        Session session = HibernateUtils.createSession();
        try {
            List<PurchaseOrderSummary> groupOrders;
            // A null order or one that is not a group order leaves the table empty instead of
            // running a query.
            if (order!=null && order.isGroupOrder())
                groupOrders = findSubOrders(session,order);
            else groupOrders = new ArrayList<>();
            updateTable(groupOrders);
        } finally {
            // Runs in finally, so the session is closed even when the query or updateTable throws.
            session.close();
        }
    }

    /**
     * The caller owns the session and must close it. The result keeps the order of the summary
     * query and is an empty list when the group has no sub orders.
     */
    public static List<PurchaseOrderSummary> findSubOrders(Session session, PurchaseOrder order) {
        StringBuilder sbuf = new StringBuilder(new PurchaseOrderFilterForm().createSelectStatement());
        sbuf.append(" FROM PurchaseOrder o");
        sbuf.append(OrderFilterForm.createPartySummaryJoins()+" ");
        sbuf.append(" LEFT JOIN o.salesChannel sc");
        sbuf.append(" JOIN o.groupOrder go");
        sbuf.append(" WHERE go = :order");
        LOG.debug("query = "+sbuf);

        Query summaryQuery = session.createQuery(sbuf.toString()).setParameter("order",order);
        List<PurchaseOrderSummary> summaries = summaryQuery.list();

        // With no summaries there are no ids, so the gross total query is skipped rather than
        // built with an empty IN clause.
        if (!summaries.isEmpty()) {
            Map<Long,PurchaseOrderSummary> idToSummaryMap = new HashMap<>();
            for (PurchaseOrderSummary summary:summaries)
                idToSummaryMap.put(summary.getId(),summary);

            // For summaries with ids 7 and 9, this returns rows [7, total] and [9, total], and
            // each row is matched back to its summary through the map.
            Query grossTotalQuery = session.createQuery(
                    "SELECT o.id, o.grossTotal FROM PurchaseOrder o WHERE o.id IN "+
                            HqlUtils.buildInClause(idToSummaryMap.keySet()));
            for (Object o:grossTotalQuery.list()) {
                Object[] row = (Object[])o;
                idToSummaryMap.get(row[0]).setGrossTotal((Money)row[1]);
            }
        }
        return summaries;
    }
}
