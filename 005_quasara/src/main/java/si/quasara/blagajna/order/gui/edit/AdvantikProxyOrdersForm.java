/*
 * Lists sales orders that are not closed, have no uncancelled invoice, and whose sales agent party
 * is one fixed party. The constructor hands a filter and a set of column providers to
 * SalesOrdersForm, then searches at once. The filter builds a single HQL query from separate
 * select, join and where pieces, binds the closed status and the party entity, and returns
 * SalesOrderSummary rows built by the query's constructor expression. The column providers then
 * map properties of those rows to table columns.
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

/**
 * This form displays open, not invoiced orders made by a special sales agent party that acts as a proxy.
 */
public class AdvantikProxyOrdersForm extends SalesOrdersForm {
    /**
     * This id must match ID of proxy sales agent party in database.
     */
    private static final long ADVANTIK_PROXY_SALES_AGENT_PARTY_ID = 106660000L;

    public AdvantikProxyOrdersForm() {
        super(createFilter(), getTableColumnProviders(), false, false, true, true);
        // The search runs inside the constructor, so the table is filled as soon as the form is
        // created.
        doSearch();
    }

    /**
     * Static because its result is an argument to the super constructor call, where no instance
     * method may be used yet.
     */
    private static JFilter createFilter() {
        return new AdvantikProxyOrdersFilter();
    }

    private static class AdvantikProxyOrdersFilter extends JFilter<SalesOrderSummary> {
        @Override
        protected Collection<? extends SalesOrderSummary> getList(Session session, Integer maxResults) {
            // The maxResults argument is not passed on, so every matching order is returned.
            return findOrders(session);
        }

        private Collection<? extends SalesOrderSummary> findOrders(Session session) {
            // The pieces share aliases: the joins define purchaser, p, go, sp and sc, and the
            // select list uses them. Renaming an alias in one piece means changing every piece
            // that uses it. The NOT EXISTS clause drops an order only if it has an invoice that is
            // not cancelled, so an order whose invoices are all cancelled is still listed.
            String queryString =
                    createSelectStatement() + "\n"

                    + "FROM SalesOrder o "
                    + createPartySummaryJoins() + " "
                    + createGroupOrderJoin() + " "
                    + createAdditionalJoins() + " "

                    + "LEFT JOIN o.salesChannel sc\n"

                    + "WHERE o.status != :closedStatus "
                    + "AND NOT EXISTS (SELECT 1 FROM Invoice i WHERE i.order = o AND i.cancelled = false)"
                    + "AND o.salesAgentParty = :salesAgentParty"
                    ;

            Query query = session.createQuery(queryString);
            // The query compares with !=, so an order in any status other than CLOSED passes this
            // test.
            query.setParameter("closedStatus", OrderStatus.CLOSED);
            // The party is loaded through the same session and bound as an entity, so the query
            // compares by entity identity and not by a raw id.
            query.setEntity("salesAgentParty", getAdvantikProxySalesAgentParty(session));

            return query.list();
        }

        private Object getAdvantikProxySalesAgentParty(Session session) {
            return PartyDAO.getInstance(session).findById(ADVANTIK_PROXY_SALES_AGENT_PARTY_ID, false);
        }

        /**
         * The argument order must match a SalesOrderSummary constructor exactly. DISTINCT folds
         * the duplicate rows that the joins can produce. The subqueries declare their own alias p
         * for Payment, which hides the outer p inside them. The plain p.description still refers
         * to the purchaser's party joined outside.
         */
        protected String createSelectStatement() {
            return "SELECT DISTINCT new si.quasara.blagajna.order.gui.edit.SalesOrderSummary("
                    + "o.id, o.number, o.salesOrderType, o.status, o.termsAndConditions, o.vendor.name, o.salesAgent.name, o.paymentReceiver.name, o.orderInitiator.name, "
                    + "purchaser.name, "
                    + "o.deliveryReceiver.name, "
                    + "o.createdTimestamp, sc.name, o.comment, o.description, "
                    + "o.grossTotal, o.netTotal, o.paidTotalAmount, o.discount, "
                    + "o.dateReceived, o.customerPurchaseOrderReference, (SELECT MAX(dd.number) FROM DispatchDocument dd JOIN dd.dispatchEvent de WHERE dd.cancelled = false AND de.order = o), "
                    + "go.number, "
                    + "(SELECT concat_func(sp.name, aggr_concat(asp.name)) FROM ServicePoint asp WHERE asp.id IN ELEMENTS(o.additionalServicePoints)), "
                    + "(SELECT aggr_concat_distinct(pm.name) FROM Payment p JOIN p.paymentMethod pm WHERE p.order = o), "
                    + "(SELECT MIN(iv.paymentDueDate) FROM Invoice iv WHERE iv.order = o), "
                    + "o.dispatchFromConsigneesInventory, "
                    + "p.description, "
                    + "now(), "
                    + "(SELECT MAX(p.timestamp) FROM Payment p WHERE p.order = o)"
                    + ")";
        }

        /**
         * Each field name doubles as its alias; for example, a field named purchaser yields " LEFT
         * JOIN o.purchaser purchaser". The final join relies on that alias, so
         * Order.PARTY_SUMMARY_FIELDS must include purchaser.
         */
        public static String createPartySummaryJoins() {
            String joins = "";
            for (String partySummary : Order.PARTY_SUMMARY_FIELDS) {
                joins += " LEFT JOIN o." + partySummary + " " + partySummary + "\n";
            }
            joins += "LEFT JOIN purchaser.party p \n";

            return joins;
        }

        protected String createGroupOrderJoin() {
            return "LEFT JOIN o.groupOrder go\n";
        }

        private String createAdditionalJoins() {
            return " LEFT JOIN o.servicePoint sp ";
        }
    }

    /**
     * Labels are resolved once, when this is called. The sales agent column reads Waiter or Sales
     * Agent depending on whether the organization unit is a restaurant. The net and gross total
     * columns can be summed, and the purchaser description column starts hidden. Each property
     * name must exist on SalesOrderSummary.
     */
    protected static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(new AbstractTableColumnProvider[]{
                new PropertyPathTableColumnProvider(
                        I18n.i18n("SalesOrdersForm.NumberColumn", "Number"),
                        DocumentNumber.class, "number"),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.StatusColumn", "Status"),
                        OrderStatus.class, "status"),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DateCreatedColumn", "Date/time Created"),
                        Date.class, "createdTimestamp", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD)), false),
                new PropertyPathTableColumnProvider(
                        I18n.i18n("SalesOrdersForm.DateReceivedColumn", "Date Received"),
                        Date.class, "dateReceived", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider(OrganizationUnitSettings.getInstance().isRestaurant()
                        ? I18n.i18n("SalesOrdersForm.WaiterColumn", "Waiter")
                        : I18n.i18n("SalesOrdersForm.SalesAgentColumn", "Sales Agent"),
                        String.class, "salesAgentName", false),
                new PropertyPathTableColumnProvider(
                        I18n.i18n("SalesOrdersForm.OrderInitiatorColumn", "Order Initiator"),
                        String.class, "orderInitiatorName", false),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PurchaserColumn", "Purchaser"),
                        String.class,
                        "purchaserName"),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.PurchaserDescriptionColumn", "Purchaser description"),
                        String.class,
                        "purchaserDescription").makeInvisibleByDefault(),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.DeliveryReceiverColumn", "Delivery Receiver"),
                        String.class,"deliveryReceiverName", false),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.TotalNetAmountColumn", "Net Total"),
                        Money.class,
                        "netTotal").makeSummable(),
                new PropertyPathTableColumnProvider(I18n.i18n("SalesOrdersForm.TotalAmountColumn", "Gross Total"),
                        Money.class,
                        "grossTotal").makeSummable()
        });
    }
}
