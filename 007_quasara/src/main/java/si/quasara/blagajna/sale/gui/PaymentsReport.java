/*
 * Builds the data for a Jasper payments report: accepted payments summed over the chosen date
 * intervals, optionally split by organization unit, date, sales agent, order initiator, purchaser,
 * payment method and product type, with optional invoice net and gross totals and a delta price
 * for each group. getParameters supplies labels and flags to the template. getDataSource creates a
 * fresh MyDataSource. When invoice amounts are requested, it first runs the invoice and
 * delta-price HQL queries into hash maps keyed by GroupingKey, then opens the payments query that
 * Jasper walks through with next and getFieldValue. Each payment row finds its group's sums
 * through the same key, so the grouping id columns must line up across all three queries.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.MaintenanceContractType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Holds every report option as a field fixed at construction. The inner data source reads these
 * fields both to assemble its HQL and to decode the result rows, so changing an option after
 * getDataSource has been called has no effect on that data source.
 */
public class PaymentsReport extends AbstractReportData {
    /**
     * A sorted copy of the intervals passed in. It feeds the date conditions and bound parameters
     * of every query, and the printed interval list.
     */
    private List<DateTimeInterval> dateIntervals;
    /**
     * Bound as the :orgUnits list only when showOrgUnits is set; it is also printed as the list of
     * units in the header.
     */
    private Set<Party> organizationUnits;
    private boolean specifyByOrderInitiators;
    private boolean specifyBySalesAgents;
    private boolean groupByDates;
    private boolean showPurchasers;
    private boolean showInvoicesAmountsAndDeltaPrices;
    private boolean showPaymentMethods;
    private boolean showOrgUnits;
    private boolean useInvoiceDate;
    private boolean showProductTypes;
    private boolean filterContractTypes;
    /**
     * Only used when purchasers are shown as well; see filterContractTypes.
     */
    private MaintenanceContractType contractType;

    public PaymentsReport(DateTimeInterval dateInterval, boolean specifyByOrderInitiators,
                          boolean specifyBySalesAgents, boolean groupByDates, boolean showPurchasers,
                          MaintenanceContractType contractType, boolean showInvoicesAmountsAndDeltaPrices,
                          boolean showPaymentMethods, boolean showOrgUnits, Set<Party> orgUnits,
                          boolean useInvoiceDate, boolean showProductTypes) {
        // Wraps the single interval in a one-element set, so both constructors follow one path
        // through the private constructor.
        this(Collections.singleton(dateInterval), specifyByOrderInitiators, specifyBySalesAgents, groupByDates,
                showPurchasers, contractType, showInvoicesAmountsAndDeltaPrices, showPaymentMethods, showOrgUnits,
                orgUnits, useInvoiceDate, showProductTypes);
    }

    private PaymentsReport(Collection<DateTimeInterval> dateIntervals, boolean specifyByOrderInitiators,
                          boolean specifyBySalesAgents, boolean groupByDates, boolean showPurchasers,
                          MaintenanceContractType contractType, boolean showInvoicesAmountsAndDeltaPrices,
                          boolean showPaymentMethods, boolean showOrgUnits, Set<Party> orgUnits,
                          boolean useInvoiceDate, boolean showProductTypes) {
        super("/si/quasara/blagajna/sale/report/PaymentsReport.jasper",
                I18n.i18n("PaymentsReport.Title", "Payments report"), dateIntervals);
        // The collection is copied before sorting, so the caller's collection keeps its own order.
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.specifyByOrderInitiators = specifyByOrderInitiators;
        this.specifyBySalesAgents = specifyBySalesAgents;
        this.groupByDates = groupByDates;
        this.showPurchasers = showPurchasers;
        this.showInvoicesAmountsAndDeltaPrices = showInvoicesAmountsAndDeltaPrices;
        this.showPaymentMethods = showPaymentMethods;
        this.organizationUnits = orgUnits;
        this.showOrgUnits = showOrgUnits;
        this.useInvoiceDate = useInvoiceDate;
        this.showProductTypes = showProductTypes;
        this.contractType = contractType;
        // The contract filter needs purchasers shown, because its EXISTS clause refers to the
        // purchaserp alias, which the payments query joins only when showPurchasers is set. A
        // contract type given without purchasers is therefore ignored.
        this.filterContractTypes = showPurchasers && contractType != null;
    }

    @Override
    public Map<String, Object> getParameters() {
        // A new map is built on each call. The print date is formatted at that moment, so two
        // calls can differ.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("specifyByOrderInitiators", specifyByOrderInitiators);
        parameters.put("specifyBySalesAgents", specifyBySalesAgents);
        parameters.put("groupByDates", groupByDates);
        // The order-initiator column and its sum label switch to delivery-dispatcher wording when
        // the deliveries checkouts module is enabled. The same test is used in
        // getNoOrderInitiatorText, so headers and empty-name fallbacks stay consistent.
        parameters.put("orderInitiatorLabel", GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS)
                ? I18n.i18n("PaymentsReport.DeliveryDispatcher", "Delivery dispatcher")
                : I18n.i18n("PaymentsReport.StaticText-26", "Order initiator"));
        parameters.put("showPurchasers", showPurchasers);
        parameters.put("showInvoicesAmountsAndDeltaPrices", showInvoicesAmountsAndDeltaPrices);
        parameters.put("showPaymentMethods", showPaymentMethods);
        parameters.put("showProductTypes", showProductTypes);
        parameters.put("sumForOrderInitiatorLabel", GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS)
                ? I18n.i18n("PaymentsReport.DeliveryDispatcherSum", "Sum for delivery dispatcher:")
                : I18n.i18n("PaymentsReport.staticText-29", "Order initiator:"));
        // Restaurant organization units get waiter wording for the sales-agent column, its sum and
        // its empty-name fallback.
        parameters.put("salesAgentLabel", OrganizationUnitSettings.getInstance().isRestaurant()
                ? I18n.i18n("PaymentsReport.Waiter", "Waiter")
                : I18n.i18n("PaymentsReport.SalesAgent", "Sales Agent"));
        parameters.put("sumForSalesAgentLabel", OrganizationUnitSettings.getInstance().isRestaurant()
                ? I18n.i18n("PaymentsReport.SumForWaiter", "Sum for waiter:")
                : I18n.i18n("PaymentsReport.SumForSalesAgent", "Sum for sales agent:"));
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // Each call returns a new data source, which runs its queries in its constructor, so every
        // report fill reads the database again.
        return new MyDataSource();
    }

    /**
     * Feeds Jasper one payments-query row per next call. The invoice and delta-price maps are
     * filled once, before the first row is read. The row and the current money fields are the
     * state shared between next and getFieldValue.
     */
    private class MyDataSource implements JRDataSource {
        /**
         * Lazily iterates the rows of the payments query; row holds the array last returned, which
         * getFieldValue decodes by position.
         */
        private Iterator iterator;
        private Object[] row;
        /**
         * Both maps stay empty when showInvoicesAmountsAndDeltaPrices is off, and next never
         * consults them then.
         */
        private Map<GroupingKey, InvoicesRow> invoicesMap = new HashMap<GroupingKey, InvoicesRow>();
        private Map<GroupingKey, Money> deltaPricesMap = new HashMap<GroupingKey, Money>();

        /**
         * Recomputed for every row in next. These stay null when invoice amounts are off or the
         * row's group has no invoice entry, and getFieldValue then returns null.
         */
        private Money currentInvoicesNetMoney;
        private Money currentInvoicesGrossMoney;
        private Money currentDeltaPriceMoney;
        private Money currentPaidDeltaPriceMoney;
        private Money currentPaidAmount;

        public MyDataSource() {
            // The two maps must be complete before the payments iterator is consumed, because next
            // looks them up for each row.
            if (showInvoicesAmountsAndDeltaPrices) {
                executeInvoicesQuery(getSession());
                executeDeltaPricesQuery(getSession());
            }

            this.iterator = createPaymentsIterator(getSession());
        }

        /**
         * Sums dispatched inventory amounts and their accounting value for orders whose
         * uncancelled invoice has a payment in the intervals. Result columns: 0 quantity, 1 value,
         * 2 currency, then id and name pairs at 3, 5, 7, 9 and 11 for purchaser, sales agent,
         * initiator, org unit and product type. Disabled dimensions are filled with ''
         * placeholders, so these positions never shift.
         */
        private void executeDeltaPricesQuery(Session session) {
            Query query = session.createQuery(
                "SELECT SUM(ie.amount), \n" +
                "SUM(ie2.unitValue.amount * ie.amount), \n" +
                "ie2.totalInventoryValue.currency, \n" +
                (showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "'', '',") +
                (specifyBySalesAgents ? "sap.id, sap.name,\n" : "'', '',") +
                (specifyByOrderInitiators ? "initiatorp.id, initiatorp.name, \n" : "'', '', \n") +
                (showOrgUnits ? "ou.id, ou.name, \n" : "'', '', \n") +
                (showProductTypes ? "pt.id, pt.name \n" : "'', '' \n") +
                "FROM InventoryEvent ie\n" +
                "JOIN ie.orderEvent pe \n" +
                "JOIN pe.order o \n" +
                "JOIN ie.productType pt \n" +
                "LEFT OUTER JOIN pt.productTypeGroup ptg, \n" +
                "Invoice i, " +
                "InventoryEvent ie2 \n" +
                (showOrgUnits ? "LEFT JOIN o.vendorParty ou \n" : "") +
                (showPurchasers ? "LEFT JOIN o.purchaserParty purchaserp \n" : "") +
                (specifyBySalesAgents ? "LEFT JOIN o.salesAgentParty sap\n" : "") +
                (specifyByOrderInitiators ? "LEFT JOIN o.orderInitiatorParty initiatorp\n" : "")  +
                "WHERE ie.inventoryRevision IS NULL \n" +
                "AND i IN (SELECT ape.invoice FROM AcceptedPayment ape " +
                DateTimeInterval.Hql.createDateIntervalsCondition("WHERE", dateIntervals, "ape.timestamp") + ") \n" +
                "AND pe.class = DispatchEvent\n" +
                "AND ie2.id = " + ProductType.Hql.findAccountingInventoryEventIdQuery("pt", "ie.timestamp") + "\n" +
                "AND o.status <> 'CANCELLED' \n" +
                "AND o = i.order AND i.cancelled = false " +
                (showOrgUnits ? "AND ou IN (:orgUnits) " : "") +
                "GROUP BY \n" +
                (showOrgUnits ? "ou.id, ou.name, " : "") +
                (showProductTypes ? "pt.id, pt.name, " : "") +
                (specifyBySalesAgents ? "sap.id, sap.name,\n" : "") +
                (specifyByOrderInitiators ? "initiatorp.id, initiatorp.name,\n" : "") +
                (showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "") +
                "ie2.totalInventoryValue.currency");

            // Must come after the HQL is built, since the date parameters belong to the condition
            // generated from the same intervals.
            setDateIntervalAndOrgUnitParameters(query);

            Iterator deltaPricesIterator = query.iterate();
            while (deltaPricesIterator.hasNext()) {
                Object[] queryRow = (Object[]) deltaPricesIterator.next();
                // Column 1 is the value sum. A group whose SUM yields null is skipped, so no Money
                // is built with a null amount.
                BigDecimal amount = (BigDecimal) queryRow[1];
                if (amount != null) {
                    Currency currency = (Currency) queryRow[2];
                    // The flags are checked before casting, because a disabled dimension's column
                    // holds the '' placeholder rather than a Long.
                    Long purchaserId = showPurchasers ? (Long) queryRow[3] : null;
                    Long salesAgentId = specifyBySalesAgents ? (Long) queryRow[5] : null;
                    Long orderInitiatorId = specifyByOrderInitiators ? (Long) queryRow[7] : null;
                    Long orgUnitId = showOrgUnits ? (Long) queryRow[9] : null;
                    Long productTypeId = showProductTypes ? (Long) queryRow[11] : null;

                    GroupingKey key = new GroupingKey(purchaserId, salesAgentId,
                            orderInitiatorId, orgUnitId, currency, productTypeId);
                    Money deltaPrice = new Money(amount, currency);

                    // A repeated key is added onto the earlier sum rather than overwriting it.
                    Money oldDeltaPrice = deltaPricesMap.get(key);
                    Money newDeltaPrice = oldDeltaPrice == null ? deltaPrice :
                            oldDeltaPrice.add(deltaPrice);
                    deltaPricesMap.put(key, newDeltaPrice);
                }
            }
        }

        /**
         * Shared by all three queries. Each one embeds the date condition for dateIntervals, and
         * adds the :orgUnits clause only under showOrgUnits, so the list is bound only under that
         * same flag.
         */
        private void setDateIntervalAndOrgUnitParameters(Query query) {
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            if (showOrgUnits) {
                query.setParameterList("orgUnits", organizationUnits);
            }
        }

        /**
         * Totals net and gross invoice line amounts, with both discounts applied, for uncancelled
         * invoices that have any accepted payment in the intervals. The IN subquery counts an
         * invoice once, however many payments it has. GROUP BY always ends with pt.id, so without
         * product types one group can still come back as several rows. The loop adds them up: two
         * product types with net 50 and 30 in one group give a single InvoicesRow with net 80.
         */
        private void executeInvoicesQuery(Session session) {
            Query query = session.createQuery(
                "SELECT ol.grossUnitPrice.currency, \n" +
                Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n" +
                Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", \n" +
                (showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "'', '',") +
                (specifyBySalesAgents ? "sap.id, sap.name,\n" : "'', '',") +
                (specifyByOrderInitiators ? "initiatorp.id, initiatorp.name, " : "'', '', \n") +
                (showOrgUnits ? "ou.id, ou.name, \n" : "'', '', \n") +
                (showProductTypes ? "pt.id, pt.name \n" : "'', '' \n") +
                "FROM Invoice i \n" +
                "JOIN i.order o \n" +
                "JOIN i.orderLines ol \n" +
                "JOIN ol.productType pt \n" +
                (showOrgUnits ? "LEFT JOIN o.vendorParty ou \n" : "") +
                (showPurchasers ? "LEFT JOIN o.purchaserParty purchaserp \n" : "") +
                (specifyBySalesAgents ? "LEFT JOIN o.salesAgentParty sap\n" : "") +
                (specifyByOrderInitiators ? "LEFT JOIN o.orderInitiatorParty initiatorp\n" : "")  +
                "WHERE i.cancelled = false \n" +
                "AND i IN (SELECT ape.invoice FROM AcceptedPayment ape " +
                    DateTimeInterval.Hql.createDateIntervalsCondition("WHERE", dateIntervals, "ape.timestamp") + ") \n" +
                (showOrgUnits ? "AND ou IN (:orgUnits) " : "") +
                "GROUP BY \n" +
                (showOrgUnits ? "ou.id, ou.name, " : "") +
                (specifyBySalesAgents ? "sap.id, sap.name,\n" : "") +
                (specifyByOrderInitiators ? "initiatorp.id, initiatorp.name,\n" : "") +
                (showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "") +
                (showProductTypes ? "pt.id, pt.name,\n" : "") +
                "ol.grossUnitPrice.currency, pt.id");

            setDateIntervalAndOrgUnitParameters(query);

            // Columns: 0 currency, 1 net, 2 gross, then the same id positions as the delta-price
            // query (3, 5, 7, 9, 11), so both maps use identical keys.
            Iterator<Object[]> iterator = query.iterate();
            while (iterator.hasNext()) {
                Object[] queryRow = iterator.next();
                Currency currency = (Currency) queryRow[0];
                Long purchaserId = showPurchasers ? (Long) queryRow[3] : null;
                Long salesAgentId = specifyBySalesAgents ? (Long) queryRow[5] : null;
                Long orderInitiatorId = specifyByOrderInitiators ? (Long) queryRow[7] : null;
                Long orgUnitId = showOrgUnits ? (Long) queryRow[9] : null;
                Long productTypeId = showProductTypes ? (Long) queryRow[11] : null;

                GroupingKey key = new GroupingKey(purchaserId, salesAgentId,
                        orderInitiatorId, orgUnitId, currency, productTypeId);

                // The first row for a key creates the entry; later rows for that key are added to
                // it.
                InvoicesRow row = invoicesMap.get(key);
                if (row == null) {
                    row = new InvoicesRow();
                    invoicesMap.put(key, row);
                }

                BigDecimal netAmount = (BigDecimal) queryRow[1];
                BigDecimal grossAmount = (BigDecimal) queryRow[2];
                row.addNetAmount(new Money(netAmount, currency));
                row.addGrossAmount(new Money(grossAmount, currency));
            }
        }

        /**
         * Result columns: 0 paid sum, 1 currency, 2-3 payment method, 4 date (a single column),
         * 5-6 purchaser, 7-8 sales agent, 9-10 initiator, 11-12 org unit, 13-14 product type, with
         * '' placeholders for disabled parts. WHERE 1=1 lets every optional condition begin with
         * AND. With useInvoiceDate the intervals filter on the invoice's document timestamp
         * instead of the payment time. The drp alias is joined only when the contract filter adds
         * the clause that uses it.
         */
        private Iterator createPaymentsIterator(Session session) {
            // With product types, each payment is scaled by the line's share of the invoice gross
            // total. For example, a payment of 100 on an invoice of 120 with a 30 line gives 25. A
            // zero invoice total uses factor 1 to avoid dividing by zero. The invoice alias i is
            // joined only when the invoice date or product types are used.
            // Every non-aggregated term of the share expression is listed in GROUP BY, so
            // product-type rows come out per order line. ORDER BY follows the report's grouping
            // order, because Jasper groups break whenever the value changes between rows.
            Query query = session.createQuery(
                "SELECT SUM(ape.moneyPaidInOrderCurrency.amount) " +
                    (showProductTypes ? "* (CASE WHEN i.grossTotal.amount = 0 THEN 1 " +
                        "ELSE (" + OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") + " / i.grossTotal.amount) END)" : "") + ", " +
                    "ape.moneyPaidInOrderCurrency.currency,\n" +
                    (showPaymentMethods ? "pm.id, pm.name,\n" : "'', '', ") +
                    (groupByDates ? "cast(ape.timestamp as date),\n" : "'', ") +
                    (showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "'', '', ") +
                    (specifyBySalesAgents ? "sap.id, sap.name,\n" : "'', '', ") +
                    (specifyByOrderInitiators ? "initiatorp.id, initiatorp.name,\n" : "'', '', ") +
                    (showOrgUnits ? "ou.id, ou.name, " : "'', '', ") +
                    (showProductTypes ? "pt.id, pt.name " : "'', '' ") +
                "FROM AcceptedPayment ape \n" +
                "JOIN ape.order o \n" +
                (!(useInvoiceDate || showProductTypes) ? "" : "JOIN ape.invoice i \n") +
                (showProductTypes ? "JOIN i.orderLines ol \n JOIN ol.productType pt \n" : "") +
                (showPaymentMethods ? "JOIN ape.paymentMethod pm \n" : "") +
                (showOrgUnits ? "LEFT JOIN o.vendorParty ou \n" : "") +
                (showPurchasers ? "LEFT JOIN o.purchaserParty purchaserp \n" : "") +
                (specifyBySalesAgents ? "LEFT JOIN o.salesAgentParty sap\n" : "") +
                (filterContractTypes ? "LEFT JOIN o.deliveryReceiverParty drp\n" : "") +
                (specifyByOrderInitiators ? "LEFT JOIN o.orderInitiatorParty initiatorp\n" : "")  +
                "WHERE 1=1 " +
                DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals,
                    useInvoiceDate ? "i.documentTimestamp" : "ape.timestamp") +
                (showOrgUnits ? "AND ou IN (:orgUnits) " : "") +
                setContractTypeCondition() +
                "GROUP BY \n" +
                (showOrgUnits ? "ou.id, ou.name, " : "") +
                (groupByDates ? "cast(ape.timestamp as date),\n" : "") +
                (specifyBySalesAgents ? "sap.id, sap.name,\n" : "") +
                (specifyByOrderInitiators ? "initiatorp.id, initiatorp.name,\n" : "") +
                (showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "") +
                (showPaymentMethods ? "pm.id, pm.name,\n" : "") +
                (showProductTypes ? "i.grossTotal.amount, ol.id, ol.grossUnitPrice.amount, " +
                    "ol.quantity.amount, ol.discount.percentage, o.discount.percentage, " : "") +
                (showProductTypes && !showPaymentMethods ? "i, pt.id, pt.name, " : "") +
                "ape.moneyPaidInOrderCurrency.currency " +
                "ORDER BY " +
                (showOrgUnits ? "ou.id, ou.name, " : "") +
                (groupByDates ? "cast(ape.timestamp as date),\n" : "") +
                (specifyBySalesAgents ? "sap.name,\n" : "") +
                (specifyByOrderInitiators ? "initiatorp.name,\n" : "") +
                (showPurchasers ? "purchaserp.name,\n" : "") +
                (showPaymentMethods ? "pm.name,\n" : "") +
                "ape.moneyPaidInOrderCurrency.currency");

            // Contract parameters are bound only when setContractTypeCondition has put
            // :contractType and :today into the HQL.
            setDateIntervalAndOrgUnitParameters(query);
            if (filterContractTypes) {
                query.setParameter("contractType", contractType);
                query.setParameter("today", DateUtils.today());
            }

            return query.iterate();
        }

        /**
         * Keeps only orders whose delivery receiver or purchaser is a customer holding a contract
         * of the chosen type that covers today. Coverage means either today lies between fromDate
         * and toDate, or today is on or after fromDate and toDate is compared with null. Returns
         * an empty string when the filter is off.
         */
        private String setContractTypeCondition() {
            return filterContractTypes ?
                "AND EXISTS (SELECT 1 FROM QuasaraCustomer mc " +
                    "JOIN mc.maintenanceContracts contract " +
                    "WHERE (mc.party = drp OR mc.party = purchaserp) AND contract.type = :contractType " +
                    "AND ((:today BETWEEN contract.validityDateInterval.fromDate " +
                        "AND contract.validityDateInterval.toDate) " +
                        "OR (:today >= contract.validityDateInterval.fromDate " +
                        "AND contract.validityDateInterval.toDate = null)))"
                : "";
        }

        @Override
        public boolean next() throws JRException {
            // Returning false ends the report's detail band.
            if (!this.iterator.hasNext()) {
                return false;
            }

            row = (Object[]) iterator.next();
            // The amount is already scaled by the line share when product types are shown.
            currentPaidAmount = new Money((BigDecimal) row[0], (Currency) row[1]);

            if (showInvoicesAmountsAndDeltaPrices) {
                // Reset first, so a row whose group has no invoice entry prints empty invoice
                // columns instead of the previous row's values.
                currentInvoicesNetMoney = null;
                currentInvoicesGrossMoney = null;
                currentDeltaPriceMoney = null;
                currentPaidDeltaPriceMoney = null;
                // Payment-row offsets sit two higher than in the other queries, because payment
                // method and date come first, but they name the same dimensions. Date and payment
                // method are not part of the key, so each payment row in a group sees that whole
                // group's invoice totals.
                GroupingKey currentGroupingKey = new GroupingKey(
                        showPurchasers ? (Long) row[5] : null,
                        specifyBySalesAgents ? (Long) row[7] : null,
                        specifyByOrderInitiators ? (Long) row[9] : null,
                        showOrgUnits ? (Long) row[11] : null,
                        (Currency) row[1],
                        showProductTypes ? (Long) row[13] : null
                );
                if (invoicesMap.containsKey(currentGroupingKey)) {
                    currentInvoicesNetMoney = invoicesMap.get(currentGroupingKey).getNetAmount();
                    currentInvoicesGrossMoney = invoicesMap.get(currentGroupingKey).getGrossAmount();
                    if (deltaPricesMap.containsKey(currentGroupingKey)) {
                        // Delta price is the invoice net total plus the summed inventory value,
                        // rounded to 2 places. For example, net 100 with a delta sum of -40 gives
                        // 60.00. Without a delta entry it is simply the net total.
                        currentDeltaPriceMoney =  invoicesMap.get(currentGroupingKey).getNetAmount().add(
                                deltaPricesMap.get(currentGroupingKey)).round(2);
                    } else {
                        currentDeltaPriceMoney = invoicesMap.get(currentGroupingKey).getNetAmount();
                    }
                    BigDecimal paidPercent;
                    // A zero gross total gives a paid share of zero rather than a division by
                    // zero.
                    if (currentInvoicesGrossMoney.getAmount().compareTo(new BigDecimal(0)) == 0) {
                        paidPercent = BigDecimal.ZERO;
                    } else {
                        // The paid share is carried to 8 decimals, HALF_UP. For example, paid 60
                        // of gross 120 gives 0.50000000, so a delta price of 60 yields a paid
                        // delta price of 30.00.
                        paidPercent = currentPaidAmount.getAmount().divide(
                                currentInvoicesGrossMoney.getAmount(), 8, RoundingMode.HALF_UP);
                    }
                    currentPaidDeltaPriceMoney = currentDeltaPriceMoney.multiply(paidPercent).round(2);
                }
            }
            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Money fields are returned rounded by Money.round, or null when next did not compute
            // them for this row.
            if ("paidMoneyAmount".equals(field.getName())) {
                return currentPaidAmount != null ? currentPaidAmount.round() : null;
            }
            if ("invoicesNetMoneyAmount".equals(field.getName())) {
                return currentInvoicesNetMoney != null ? currentInvoicesNetMoney.round() : null;
            }
            if ("invoicesGrossMoneyAmount".equals(field.getName())) {
                return currentInvoicesGrossMoney != null ? currentInvoicesGrossMoney.round() : null;
            }
            if ("deltaPriceMoneyAmount".equals(field.getName())) {
                return currentDeltaPriceMoney != null ? currentDeltaPriceMoney.round() : null;
            }
            if ("paidDeltaPriceMoneyAmount".equals(field.getName())) {
                return currentPaidDeltaPriceMoney != null ? currentPaidDeltaPriceMoney.round() : null;
            }
            // Returned without a flag check, so when payment methods are off the '' placeholder
            // comes through.
            if ("paymentMethodId".equals(field.getName())) {
                return row[2];
            }
            if ("paymentMethodName".equals(field.getName())) {
                return row[3];
            }
            // The flag checks turn placeholder columns into null for the template.
            if ("date".equals(field.getName())) {
                return groupByDates ? row[4] : null;
            }
            if ("purchaserId".equals(field.getName())) {
                return showPurchasers ? row[5] : null;
            }
            if ("purchaserName".equals(field.getName())) {
                return showPurchasers ? row[6] : null;
            }
            if ("salesAgentId".equals(field.getName())) {
                return specifyBySalesAgents ? row[7] : null;
            }
            if ("salesAgentName".equals(field.getName())) {
                // A LEFT JOIN without a sales agent gives a null name, shown as a fallback that
                // uses waiter or sales-agent wording like the column label.
                return specifyBySalesAgents ? (row[8] == null ?
                        (OrganizationUnitSettings.getInstance().isRestaurant() ?
                        I18n.i18n("PaymentsReport.NoWaiter", "* no waiter") :
                        I18n.i18n("PaymentsReport.NoSalesAgent", "* no sales agent")) :
                        row[8]) : null;
            }
            if ("orderInitiatorId".equals(field.getName())) {
                return specifyByOrderInitiators ? row[9] : null;
            }
            if ("orderInitiatorName".equals(field.getName())) {
                return specifyByOrderInitiators ? (row[10] == null ? getNoOrderInitiatorText() : row[10]) : null;
            }
            if ("orgUnitId".equals(field.getName())) {
                return showOrgUnits ? row[11] : null;
            }
            if ("orgUnitName".equals(field.getName())) {
                return showOrgUnits ? row[12] : null;
            }
            if ("productTypeId".equals(field.getName())) {
                return showProductTypes ? row[13] : null;
            }
            if ("productTypeName".equals(field.getName())) {
                return showProductTypes ? row[14] : null;
            }
            // Any field name not listed above yields null.
            return null;
        }

        private String getNoOrderInitiatorText() {
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS)) {
                return I18n.i18n("PaymentsReport.NoDeliveryDispatcher", "* no delivery dispatcher");
            }
            return I18n.i18n("PaymentsReport.NoOrderInitiator", "* no order initiator");
        }
    }

    /**
     * Identifies one report group by dimension ids and currency. Dimensions turned off are null in
     * every key built by the queries and by next, so they never split groups; two null ids compare
     * equal.
     */
    private class GroupingKey {
        private Long purchaserId;
        private Long salesAgentId;
        private Long orderInitiatorId;
        private Long orgUnitId;
        private Long productTypeId;
        private Currency currency;

        public GroupingKey(Long purchaserId, Long salesAgentId, Long orderInitiatorId,
                           Long orgUnitId, Currency currency, Long productTypeId) {
            this.purchaserId = purchaserId;
            this.salesAgentId = salesAgentId;
            this.orderInitiatorId = orderInitiatorId;
            this.orgUnitId = orgUnitId;
            this.productTypeId = productTypeId;
            this.currency = currency;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            GroupingKey that = (GroupingKey) o;

            // Currency is dereferenced here and in hashCode, so a key must never be built with a
            // null currency. Every caller takes it from a query currency column.
            if (!currency.equals(that.currency)) {
                return false;
            }
            if (orderInitiatorId != null ? !orderInitiatorId.equals(that.orderInitiatorId) : that.orderInitiatorId != null) {
                return false;
            }
            if (orgUnitId != null ? !orgUnitId.equals(that.orgUnitId) : that.orgUnitId != null) {
                return false;
            }
            if (productTypeId != null ? !productTypeId.equals(that.productTypeId) : that.productTypeId != null) {
                return false;
            }
            if (purchaserId != null ? !purchaserId.equals(that.purchaserId) : that.purchaserId != null) {
                return false;
            }
            if (salesAgentId != null ? !salesAgentId.equals(that.salesAgentId) : that.salesAgentId != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same six fields as equals, so equal keys always land in the same hash
            // bucket.
            int result = purchaserId != null ? purchaserId.hashCode() : 0;
            result = 31 * result + (salesAgentId != null ? salesAgentId.hashCode() : 0);
            result = 31 * result + (orderInitiatorId != null ? orderInitiatorId.hashCode() : 0);
            result = 31 * result + (orgUnitId != null ? orgUnitId.hashCode() : 0);
            result = 31 * result + (productTypeId != null ? productTypeId.hashCode() : 0);
            result = 31 * result + currency.hashCode();
            return result;
        }
    }

    /**
     * Running net and gross totals for one GroupingKey. Each total stays null until its first add,
     * so an entry read back always has both set, because executeInvoicesQuery adds both together.
     */
    private class InvoicesRow {
        Money netAmount;
        Money grossAmount;

        public InvoicesRow() {
        }

        public Money getNetAmount() {
            return netAmount;
        }

        public Money getGrossAmount() {
            return grossAmount;
        }

        /**
         * The first amount is stored as given; later ones are combined with Money.add and the
         * result is kept.
         */
        public void addNetAmount(Money amount) {
            if (netAmount == null) {
                netAmount = amount;
            } else {
                netAmount = netAmount.add(amount);
            }
        }

        public void addGrossAmount(Money amount) {
            if (grossAmount == null) {
                grossAmount = amount;
            } else {
                grossAmount = grossAmount.add(amount);
            }
        }

    }

}
