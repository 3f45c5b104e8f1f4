/*
 * Lists sales orders that are not CLOSED, have no invoice that is not cancelled, and whose sales
 * agent party is one fixed party, in a sales-orders table with its own column set. A nested filter
 * builds an HQL query whose select clause builds SalesOrderSummary rows. Helper methods supply the
 * joins that define the aliases the select uses (purchaser, p, go, sp, sc). The constructor hands
 * the filter and columns to SalesOrdersForm and then runs the search at once, so the table is
 * filled as soon as the form exists.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class AdvantikProxyOrdersForm extends SalesOrdersForm {

    /**
     * Database id of the party that the query requires as sales agent party; it is looked up again
     * on every search.
     */
    private static final long ADVANTIK_PROXY_SALES_AGENT_PARTY_ID = 106660000L;

    public AdvantikProxyOrdersForm() {
        // The filter and columns come from static methods because an argument to a super
        // constructor cannot use instance members.
        super(createFilter(), getTableColumnProviders(), false, false, true, true);
        // Runs the query straight away, so the list is already filled when the form is shown.
        doSearch();
    }

    private static JFilter createFilter() {
        return new AdvantikProxyOrdersFilter();
    }

    private static class AdvantikProxyOrdersFilter extends JFilter<SalesOrderSummary> {

        @Override
        protected Collection<? extends SalesOrderSummary> getList(Session session, Integer maxResults) {
            return findOrders(session);
        }

        private Collection<? extends SalesOrderSummary> findOrders(Session session) {
            // Clause order matters: each join defines an alias (purchaser, p, go, sp, sc) that
            // createSelectStatement refers to, so dropping or renaming a join breaks the select.
            String queryString =
                    createSelectStatement() + "\n"
                    + "FROM SalesOrder o " + createPartySummaryJoins() + " " + createGroupOrderJoin() + " " + createAdditionalJoins()
                    + " LEFT JOIN o.salesChannel sc" + "\n"
                    + "WHERE " +
                    "o.status != :closedStatus AND " +
                    "NOT EXISTS (SELECT 1 FROM Invoice i WHERE i.order = o AND i.cancelled = false)" + // neizstavljeni računi
                    "AND o.salesAgentParty = :salesAgentParty";

            Query query = session.createQuery(queryString);
            query.setParameter("closedStatus", OrderStatus.CLOSED);
            // setEntity binds the loaded party object, so the comparison is made on the party's
            // identity rather than on a raw id value.
            query.setEntity("salesAgentParty", getAdvantikProxySalesAgentParty(session));
            // Each element is a SalesOrderSummary built by the constructor expression in the
            // select.
            return query.list();
        }

        private Object getAdvantikProxySalesAgentParty(Session session) {
            return PartyDAO.getInstance(session).findById(ADVANTIK_PROXY_SALES_AGENT_PARTY_ID, false);
        }

        protected String createSelectStatement() {
            // Arguments are passed to a SalesOrderSummary constructor in this exact order, so
            // adding, removing or moving one needs a matching constructor. The correlated
            // subqueries add the highest number of a non-cancelled dispatch document for the
            // order, the service point name joined with the additional service point names, the
            // distinct payment method names, the earliest invoice due date and the latest payment
            // time. now() adds the time the query ran.
            return "SELECT DISTINCT new si.quasara.blagajna.order.gui.edit.SalesOrderSummary("
                    + "o.id, "
                    + "o.number, "
                    + "o.salesOrderType, "
                    + "o.status, "
                    + "o.termsAndConditions, "
                    + "o.vendor.name, "
                    + "o.salesAgent.name, "
                    + "o.paymentReceiver.name, "
                    + "o.orderInitiator.name, "
                    + "purchaser.name, "
                    + "o.deliveryReceiver.name, "
                    + "o.createdTimestamp, "
                    + "sc.name, "
                    + "o.comment, "
                    + "o.description, "
                    + "o.grossTotal, "
                    + "o.netTotal, "
                    + "o.paidTotalAmount, "
                    + "o.discount, "
                    + "o.dateReceived, "
                    + "o.customerPurchaseOrderReference, "
                    + "(SELECT MAX(dd.number) FROM DispatchDocument dd JOIN dd.dispatchEvent de WHERE dd.cancelled = false AND de.order = o), "
                    + "go.number, "
                    + "(SELECT concat_func(sp.name, aggr_concat(asp.name)) FROM ServicePoint asp WHERE asp.id IN ELEMENTS(o.additionalServicePoints)), "
                    + "(SELECT aggr_concat_distinct(pm.name) FROM Payment p JOIN p.paymentMethod pm WHERE p.order = o), "
                    + "(SELECT MIN(iv.paymentDueDate) FROM Invoice iv WHERE iv.order = o), "
                    + "o.dispatchFromConsigneesInventory, "
                    + "p.description, "
                    + "now(), "
                    + "(SELECT MAX(p.timestamp) FROM Payment p WHERE p.order = o))";
        }

        /**
         * Builds one LEFT JOIN per name in Order.PARTY_SUMMARY_FIELDS, each aliased by the field
         * name itself, and then joins the purchaser's party as p. For a list holding only
         * "purchaser", the result is " LEFT JOIN o.purchaser purchaser\nLEFT JOIN purchaser.party
         * p \n". The last join uses the alias purchaser, so it depends on that name being in the
         * list.
         */
        public static String createPartySummaryJoins() {
            String joins = "";
            for (String partySummary : Order.PARTY_SUMMARY_FIELDS) {
                joins = joins + " LEFT JOIN o." + partySummary + " " + partySummary + "\n";
            }
            joins = joins + "LEFT JOIN purchaser.party p \n";
            return joins;
        }

        /**
         * A left join keeps orders without a group order; go.number is then null in the row.
         */
        protected String createGroupOrderJoin() {
            return "LEFT JOIN o.groupOrder go\n";
        }

        /**
         * A left join keeps orders without a service point; sp.name is then null for the
         * concatenation subquery.
         */
        private String createAdditionalJoins() {
            return " LEFT JOIN o.servicePoint sp ";
        }
    }

    /**
     * Columns appear in this order, and each property path names a property of the row objects, so
     * it must match a value that the select fills. The header of the sales agent column is chosen
     * from the restaurant setting each time this list is built. Both totals are summable, and the
     * purchaser description column starts hidden.
     */
    protected static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(new AbstractTableColumnProvider[] {
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.NumberColumn", "Number"), DocumentNumber.class, "number"),
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.StatusColumn", "Status"), OrderStatus.class, "status"),
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DateCreatedColumn", "Date/time Created"), Date.class,
                                                      "createdTimestamp", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD)),
                                                      false),
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DateReceivedColumn", "Date Received"), Date.class, "dateReceived",
                                                      new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                  new PropertyPathTableColumnProvider(OrganizationUnitSettings.getInstance().isRestaurant() ?
                                                      I18n.i18n("SalesOrdersForm.WaiterColumn", "Waiter") :
                                                      I18n.i18n("SalesOrdersForm.SalesAgentColumn", "Sales Agent"), String.class, "salesAgentName",
                                                      false),
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.OrderInitiatorColumn", "Order Initiator"), String.class,
                                                      "orderInitiatorName", false),
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PurchaserColumn", "Purchaser"), String.class, "purchaserName"),
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PurchaserDescriptionColumn", "Purchaser description"), String.class,
                                                      "purchaserDescription").makeInvisibleByDefault(),
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DeliveryReceiverColumn", "Delivery Receiver"),
                                                      String.class, "deliveryReceiverName", false),
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.TotalNetAmountColumn", "Net Total"), Money.class,
                                                      "netTotal").makeSummable(),
                  new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.TotalAmountColumn", "Gross Total"), Money.class,
                                                      "grossTotal").makeSummable()
                  });
    }
}
