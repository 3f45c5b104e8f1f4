/*
 * Lists the sub-orders of a group sales order in a table with an edit form, and keeps the sum of
 * their gross totals. setOrder opens a Hibernate session, loads summaries through findSubOrders
 * when the order is a group order, and passes them to updateTable. updateTable fills the table and
 * recomputes grossTotal, which getGrossTotal returns. findSubOrders builds its HQL from
 * SalesOrderFilterForm's select and join fragments, so its rows have the shape that select
 * produces.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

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

public class SubOrdersForm extends JTableAndEditForm<SalesOrderForm, SalesOrderSummary> {
    public static final Logger LOG = Logger.getLogger(SubOrdersForm.class);

    /**
     * Sum of row gross totals from the last updateTable call; null when that call got no rows.
     */
    private Money grossTotal;

    public SubOrdersForm() {
        // Column providers are built once, here, so the vendor column and the waiter or sales
        // agent header follow the party, user and settings in effect when the form is constructed.
        super(I18n.i18n("GroupOrdersForm.Title", "Group orders"),
                new JSuperTable(getTableColumnProviders()), false, false, true, false);
    }

    @Override
    protected SalesOrderForm createEditForm() {
        return new SalesOrderForm();
    }

    /**
     * The vendor entry is null unless the default party has several organization units and the
     * current user has more than one, so the list can hold a null element. The amount column reads
     * the grossTotal property and is marked summable.
     */
    public static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(new AbstractTableColumnProvider[]{
                new PropertyPathTableColumnProvider("number",
                        I18n.i18n("GroupOrdersForm.OrderNumberColumn", "Number"), DocumentNumber.class, "number"),
                new PropertyPathTableColumnProvider("dispatchDocumentNumber",
                        I18n.i18n("SalesOrdersForm.DispatchDocumentNumberColumn", "Dispatch Document Number"),
                        DocumentNumber.class, "dispatchDocumentNumber"),
                new PropertyPathTableColumnProvider("servicePoints",
                        I18n.i18n("SalesOrdersForm.ServicePointsColumn", "Service points"),
                        String.class, "servicePoints"),
                Party.defaultParty().hasMultipleOrganizationUnits() && User.currentUser().hasMoreThanOneOrganizationUnit() ?
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.VendorColumn", "Vendor"),
                        String.class, "vendorName", true) : null,
                new PropertyPathTableColumnProvider("salesAgentName",
                        OrganizationUnitSettings.getInstance().isRestaurant() ?
                        I18n.i18n("GroupOrdersForm.WaiterNameColumn", "Waiter") :
                        I18n.i18n("GroupOrdersForm.SalesAgentNameColumn", "Sales Agent"),
                        String.class, "salesAgentName"),
                new PropertyPathTableColumnProvider("deliveryReceiverName",
                        I18n.i18n("GroupOrdersForm.DeliveryReceiverNameColumn", "Delivery receiver"),
                        String.class, "deliveryReceiverName"),
                new PropertyPathTableColumnProvider("createdTimestamp",
                        I18n.i18n("GroupOrdersForm.CreatedDateColumn", "Created date"), Date.class, "createdTimestamp"),
                new PropertyPathTableColumnProvider("totalAmount",
                        I18n.i18n("GroupOrdersForm.AmountColumn", "Amount"), Money.class, "grossTotal").makeSummable()
        });
    }

    public void setOrder(SalesOrder order) {
        // The session is closed in finally even if the query throws, and only after updateTable
        // has used the results.
        Session session = HibernateUtils.createSession();
        try {
            final List<SalesOrderSummary> subOrders;
            // A null order or a non-group order yields an empty list, which clears the table and
            // sets grossTotal to null.
            if (order != null && order.isGroupOrder()) {
                subOrders = findSubOrders(session, order);
            } else {
                subOrders = new ArrayList<SalesOrderSummary>();
            }
            updateTable(subOrders);
        } finally {
            session.close();
        }
    }

    @Override
    public void updateTable(final Collection<SalesOrderSummary> subOrders) {
        super.updateTable(subOrders);

        // Reset first so an earlier total never carries over. For rows of 10.00 and 5.50 the loop
        // takes 10.00, then adds 5.50 for 15.50.
        grossTotal = null;
        for (SalesOrderSummary subOrder : subOrders) {
            if (grossTotal == null) {
                grossTotal = subOrder.getGrossTotal();
            } else {
                grossTotal = grossTotal.add(subOrder.getGrossTotal());
            }
        }
    }

    public Money getGrossTotal() {
        return grossTotal;
    }

    public static List<SalesOrderSummary> findSubOrders(Session session, final SalesOrder order) {
        StringBuilder sbuf = new StringBuilder(new SalesOrderFilterForm().createSelectStatement());
        sbuf.append(" FROM SalesOrder o");
        sbuf.append(SalesOrderFilterForm.createPartySummaryJoins());
        sbuf.append(SalesOrderFilterForm.createServicePointJoin());
        // The aliases o, sc and go must match those the select and join fragments use. Only orders
        // whose groupOrder equals the bound order are returned.
        sbuf.append(" LEFT JOIN o.salesChannel sc JOIN o.groupOrder go WHERE go = :order");

        LOG.debug("query = " + sbuf);
        Query query = session.createQuery(sbuf.toString()).setParameter("order", order);

        // The raw list is returned as SalesOrderSummary rows, relying on the select statement to
        // build that type.
        List<SalesOrderSummary> summaries = query.list();
        return summaries;
    }
}
