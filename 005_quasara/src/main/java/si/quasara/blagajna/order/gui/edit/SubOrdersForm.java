/*
 * Shows the sub-orders of a group sales order in a table whose rows open a SalesOrderForm editor,
 * and keeps the summed gross total of the rows shown. setOrder opens its own Hibernate session and
 * calls findSubOrders only for a group order. It passes the result, or an empty list, to
 * updateTable, which refreshes the table and recomputes the total. findSubOrders builds the row
 * summaries with the select clause and joins shared with SalesOrderFilterForm. It then fills each
 * summary's gross total with a second query keyed by order id.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;

public class SubOrdersForm extends JTableAndEditForm<SalesOrderForm, SalesOrderSummary>
{
    /**
     * Logs the HQL text built in findSubOrders at debug level.
     */
    public static final Logger LOG = Logger.getLogger(SubOrdersForm.class);

    /**
     * Sum of the gross totals of the rows last passed to updateTable; it is null, not zero, when
     * that collection was empty.
     */
    private Money grossTotal;

    public SubOrdersForm()
    {
        // The column list is built here from the current default party, current user and
        // workstation settings, so these must already be available when the form is constructed.
        super(I18n.i18n("GroupOrdersForm.Title", "Group orders"), new JSuperTable(getTableColumnProviders()), false, false, true, false);
    }

    @Override
    protected SalesOrderForm createEditForm()
    {
        return new SalesOrderForm();
    }

    public static List<? extends TableColumnProvider> getTableColumnProviders()
    {
        // The vendor entry is null unless the default party has several organization units and the
        // current user belongs to more than one, so the array can hold a null slot. The summable
        // amount column reads the grossTotal property that findSubOrders fills in.
        return Arrays.asList(new AbstractTableColumnProvider[] {
            new PropertyPathTableColumnProvider("number",                  I18n.i18n("GroupOrdersForm.OrderNumberColumn", "Number"),                                         DocumentNumber.class, "number"),
            new PropertyPathTableColumnProvider("dispatchDocumentNumber",  I18n.i18n("SalesOrdersForm.DispatchDocumentNumberColumn",   "Dispatch Document Number"),          DocumentNumber.class, "dispatchDocumentNumber"),
            new PropertyPathTableColumnProvider("servicePoints",           I18n.i18n("SalesOrdersForm.ServicePointsColumn",            "Service points"),                    String.class,         "servicePoints"),
            Party.defaultParty().hasMultipleOrganizationUnits() && User.currentUser().hasMoreThanOneOrganizationUnit() ? new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.VendorColumn", "Vendor"), String.class,         "vendorName", true) : null,
            new PropertyPathTableColumnProvider("salesAgentName",          OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("GroupOrdersForm.WaiterNameColumn", "Waiter") : I18n.i18n("GroupOrdersForm.SalesAgentNameColumn", "Sales Agent"), String.class, "salesAgentName"),
            new PropertyPathTableColumnProvider("deliveryReceiverName",    I18n.i18n("GroupOrdersForm.DeliveryReceiverNameColumn", "Delivery receiver"),                     String.class,         "deliveryReceiverName"),
            new PropertyPathTableColumnProvider("createdTimestamp",        I18n.i18n("GroupOrdersForm.CreatedDateColumn", "Created date"),                                   Date.class,           "createdTimestamp"),
            new PropertyPathTableColumnProvider("totalAmount",             I18n.i18n("GroupOrdersForm.AmountColumn", "Amount"),                                              Money.class,          "grossTotal").makeSummable()
        });
    }

    /**
     * A null order, or one that is not a group order, clears the table. The session is closed in
     * finally, even when the query throws.
     */
    public void setOrder(SalesOrder order)
    {
        Session session = HibernateUtils.createSession();
        try
        {
            if (order != null && order.isGroupOrder())
            {
                List<SalesOrderSummary> subOrders = findSubOrders(session, order);
                updateTable(subOrders);
            }
            else
            {
                updateTable(new ArrayList<SalesOrderSummary>());
            }
        }
        finally
        {
            session.close();
        }
    }

    @Override
    public void updateTable(Collection<SalesOrderSummary> subOrders)
    {
        super.updateTable(subOrders);
        // Reset before summing so the previous order's total is not carried over. For rows of
        // 10.00 and 5.50, the first row's Money is taken as is (10.00) and the second is added to
        // it (15.50).
        grossTotal = null;
        for (SalesOrderSummary subOrder : subOrders)
        {
            if (grossTotal == null)
            {
                grossTotal = subOrder.getGrossTotal();
            }
            else
            {
                grossTotal = grossTotal.add(subOrder.getGrossTotal());
            }
        }
    }

    public Money getGrossTotal()
    {
        return grossTotal;
    }

    /**
     * Returns one summary per sales order whose groupOrder is the given order, with each summary's
     * gross total set by the second query.
     */
    public static List<SalesOrderSummary> findSubOrders(Session session, SalesOrder order)
    {
        StringBuilder sbuf = new StringBuilder(new SalesOrderFilterForm().createSelectStatement());
        sbuf.append(" FROM SalesOrder o");
        sbuf.append(SalesOrderFilterForm.createPartySummaryJoins());
        sbuf.append(SalesOrderFilterForm.createServicePointJoin());
        // The LEFT JOIN keeps orders that have no sales channel. The inner join on groupOrder,
        // compared with the :order parameter, limits the rows to this group's children.
        sbuf.append(" LEFT JOIN o.salesChannel sc JOIN o.groupOrder go WHERE go = :order");
        LOG.debug("query = " + sbuf);
        Query query1 = session.createQuery(sbuf.toString()).setParameter("order", order);
        // The unchecked list relies on the select clause from SalesOrderFilterForm producing
        // SalesOrderSummary objects.
        List<SalesOrderSummary> summaries = query1.list();
        // With no rows the second query is skipped, so no IN clause is built from an empty id set.
        if (!summaries.isEmpty())
        {
            // Keyed by id so each row of the second query can find its summary; if two summaries
            // share an id, only the last one is kept and updated.
            Map<Long, SalesOrderSummary> idToSummaryMap = new HashMap<Long, SalesOrderSummary>();
            for (SalesOrderSummary summary : summaries)
            {
                idToSummaryMap.put(summary.getId(), summary);
            }
            // Each result row is an Object array holding the id and then the grossTotal of one of
            // the collected orders.
            Query query2 = session.createQuery("SELECT o.id, o.grossTotal FROM SalesOrder o WHERE o.id IN " + HqlUtils.buildInClause(idToSummaryMap.keySet()));
            for (Object o : query2.list())
            {
                Object[] row = (Object[]) o;
                Money totalAmount = (Money)row[1];
                // row[0] is the boxed Long id, so it matches the map's Long keys.
                idToSummaryMap.get(row[0]).setGrossTotal(totalAmount);
            }
        }
        return summaries;
    }

}
