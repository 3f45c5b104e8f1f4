/*
 * Builds a JasperReports purchase report summed per product type. The constructor stores the
 * filters and display flags. getParameters fills the report header, and getReport sets whether the
 * first report group starts a new page. getDataSource returns an inner data source that runs its
 * HQL queries as soon as it is created. Every query row is an Object array with fixed positions:
 * 0-1 party id and name, 2 product type group, 3 product name, 4 currency, 5 metric, 6 code, 7
 * barcode, 8 quantity sum, 9 value sum, 10 order type, 11-12 vendor id and name.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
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
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class ProductTypePurchaseReport extends AbstractReportData {

    /**
     * Parties the report is limited to; they are bound as the orgUnits query parameter and, when
     * no inventory is selected, listed in the header.
     */
    private Collection<si.quasara.blagajna.party.data.common.Party> organizationUnits;

    private boolean showOrgUnits;
    /**
     * Sorted copy of the requested intervals, used both for the header text and for the date
     * conditions of both queries.
     */
    private List<DateTimeInterval> dateIntervals;
    private Inventory selectedInventory;
    /**
     * Group ids are only applied when specifyByProductTypeGroup is set, and an empty set disables
     * the group filter entirely.
     */
    private final Set<Long> productGroupIds;
    private boolean startGroupOnNewPage;
    private boolean showCode;
    private boolean showBarcode;
    private boolean searchByDeliveryReceiver;
    private boolean specifyByProductTypeGroup;
    private boolean includeInventoryTransfers;
    private boolean groupByVendors;
    /**
     * Names of these enum values are written straight into the HQL IN list by
     * getOrderTypeCondition.
     */
    private Set<PurchaseOrderType> includedDocumentTypes;

    public ProductTypePurchaseReport(Collection<si.quasara.blagajna.party.data.common.Party> organizationUnits,
            DateTimeInterval dateInterval, boolean showOrgUnits, boolean searchByDeliveryReceiver,
            boolean startGroupOnNewPage, boolean showCode, boolean showBarcode, boolean specifyByProductTypeGroup,
            boolean includeInventoryTransfers, Set<PurchaseOrderType> includedDocumentTypes, boolean groupByVendors,
            Inventory selectedInventory, Set<Long> productGroupIds) {
        // A single interval is wrapped in a singleton collection so that every constructor path
        // goes through the multi-interval constructor.
        this(organizationUnits, Collections.singleton(dateInterval), showOrgUnits, searchByDeliveryReceiver,
                startGroupOnNewPage, showCode, showBarcode, specifyByProductTypeGroup, includeInventoryTransfers,
                includedDocumentTypes, groupByVendors, selectedInventory, productGroupIds);
    }

    private ProductTypePurchaseReport(
            Collection<si.quasara.blagajna.party.data.common.Party> organizationUnits,
            Collection<DateTimeInterval> dateIntervals, boolean showOrgUnits, boolean searchByDeliveryReceiver,
            boolean startGroupOnNewPage, boolean showCode, boolean showBarcode, boolean specifyByProductTypeGroup,
            boolean includeInventoryTransfers, Set<PurchaseOrderType> includedDocumentTypes, boolean groupByVendors,
            Inventory selectedInventory, Set<Long> productGroupIds) {
        // The template path and window title go to the base class together with the intervals as
        // they were passed, before sorting.
        super("/si/quasara/blagajna/sale/report/ProductTypePurchaseReport.jasper", I18n.i18n(
                "ProductTypePurchaseReport.WindowTitle", "Purchase report by product types"), dateIntervals);
        this.organizationUnits = organizationUnits;
        // Copied into a new list so the sort below reorders only this report's list, not the
        // caller's collection.
        this.dateIntervals = new ArrayList<>(dateIntervals);
        this.selectedInventory = selectedInventory;
        Collections.sort(this.dateIntervals);
        this.productGroupIds = productGroupIds;

        this.showOrgUnits = showOrgUnits;
        this.startGroupOnNewPage = startGroupOnNewPage;
        this.showCode = showCode;
        this.showBarcode = showBarcode;
        this.searchByDeliveryReceiver = searchByDeliveryReceiver;
        this.specifyByProductTypeGroup = specifyByProductTypeGroup;
        this.includeInventoryTransfers = includeInventoryTransfers;
        this.includedDocumentTypes = includedDocumentTypes;
        this.groupByVendors = groupByVendors;

        // The check runs after every field has been assigned. An empty set would leave the
        // o.purchaseOrderType IN () list in the purchase query empty.
        if (includedDocumentTypes.isEmpty()) {
            throw new UserException(I18n.i18n("ProductTypePurchaseReport.noDocumentTypeSelected",
                    "At least one document type must be selected."));
        }
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();

        // The name shown is that of the current organization unit, not of the selected parties.
        parameters.put("organization", si.quasara.blagajna.party.data.common.Party.currentOrganizationUnit().getName());
        parameters.put("includedDateIntervals",
                StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency().toLocalizedString());
        parameters.put("showOrgUnits", showOrgUnits);
        // The label follows the party the queries join: the delivery receiver when
        // searchByDeliveryReceiver is set, otherwise the purchaser.
        parameters.put("orgUnitTitle", searchByDeliveryReceiver ? "Prejemnik pošiljke:" : "Kupec:");
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("showCode", showCode);
        parameters.put("showBarCode", showBarcode);
        parameters.put("byProductTypeGroups", specifyByProductTypeGroup);
        parameters.put("groupByVendors", groupByVendors);

        // The template receives either the inventory name or the list of selected parties, never
        // both.
        if (selectedInventory != null) {
            parameters.put("inventory", selectedInventory.getName());
        } else {
            // Each party name is followed by a newline, so the text ends with one. An empty
            // collection yields an empty string.
            StringBuffer allSelectedOrgUnits = new StringBuffer();
            for (si.quasara.blagajna.party.data.common.Party organizationUnit : organizationUnits)
                allSelectedOrgUnits.append(organizationUnit.getName()).append("\n");
            parameters.put("allOrgUnits", allSelectedOrgUnits.toString());
        }
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // Each call creates a new data source, so the queries run again on every call.
        return new MyDataSource();
    }

    @Override
    public JasperReport getReport() throws JRException {
        JasperReport report = super.getReport();
        // Index 0 is the first group defined in the compiled template, so the template must define
        // at least one group.
        report.getGroups()[0].setStartNewPage(startGroupOnNewPage);
        return report;
    }

    /**
     * Loads every row in the constructor and then serves them one at a time through next and
     * getFieldValue.
     */
    private class MyDataSource implements JRDataSource {

        private Iterator<Object[]> iterator;
        private Object[] row;

        public MyDataSource() {
            // The session is closed in the finally block even when a query fails. The rows it
            // returns are used only after it is closed.
            Session session = HibernateUtils.createSession();
            try {
                List<Object[]> list = processPurchaseOrders(session);

                // Transfers are merged only when party columns are real. Without them both sides
                // would carry blank party columns and merge regardless of party.
                if (showOrgUnits && includeInventoryTransfers) {
                    // Incoming transfers keep their sign, and outgoing ones come back with negated
                    // quantity and value, so a merge subtracts goods that left.
                    List<Object[]> transfersList = processInventoryTransfers(session, true);
                    transfersList.addAll(processInventoryTransfers(session, false));
                    // transfer rows matching a purchase row are added to it, the rest are appended
                    Iterator<Object[]> iterator = transfersList.iterator();
                    while (iterator.hasNext()) {
                        Object[] transfer = iterator.next();
                        // Transfer queries leave column 10 as an empty string. Setting PURCHASE
                        // lets the orderType field and the report's grouping treat the row as a
                        // purchase.
                        transfer[10] = PurchaseOrderType.PURCHASE;
                        // Only the first matching purchase row absorbs the transfer. For example,
                        // a row holding 10 units worth 50 and an outgoing transfer of -3 units
                        // worth -15 becomes 7 units worth 35.
                        for (Object[] row : list) {
                            if (rowsMatch(row, transfer)) {
                                row[8] = ((BigDecimal) row[8]).add((BigDecimal) transfer[8]);
                                row[9] = ((BigDecimal) row[9]).add((BigDecimal) transfer[9]);
                                iterator.remove();
                                break;
                            }
                        }
                    }
                    // Unmatched transfer rows are appended after the sorted purchase rows, so they
                    // do not follow the purchase query's ORDER BY.
                    list.addAll(transfersList);
                }
                iterator = list.iterator();
            } finally {
                session.close();
            }
        }

        /**
         * Two rows match when columns 0 through 7 are equal according to ObjectUtils.isDifferent.
         * Quantities, values, order type and vendor columns are not compared.
         */
        private boolean rowsMatch(Object[] left, Object[] right) {
            return !ObjectUtils.isDifferent(left[0], right[0]) && !ObjectUtils.isDifferent(left[1], right[1])
                    && !ObjectUtils.isDifferent(left[2], right[2]) && !ObjectUtils.isDifferent(left[3], right[3])
                    && !ObjectUtils.isDifferent(left[4], right[4]) && !ObjectUtils.isDifferent(left[5], right[5])
                    && !ObjectUtils.isDifferent(left[6], right[6]) && !ObjectUtils.isDifferent(left[7], right[7]);
        }

        /**
         * Builds a quoted, comma-separated list of enum names in the set's iteration order. For
         * example, a set holding only PURCHASE gives 'PURCHASE'.
         */
        private String getOrderTypeCondition() {
            StringBuilder buffer = new StringBuilder();
            for (PurchaseOrderType purchaseOrderType : includedDocumentTypes) {
                if (buffer.length() != 0)
                    buffer.append(",");
                buffer.append("'").append(purchaseOrderType.name()).append("'");
            }
            return buffer.toString();
        }

        /**
         * When showOrgUnits or specifyByProductTypeGroup is off, empty string literals fill those
         * columns so positions stay fixed. An order qualifies when it has at least one receipt
         * event whose receipt document is not cancelled and is dated within the intervals. The
         * GROUP BY yields one row per order type, party, group, product, currency, metric, code
         * and barcode, plus vendor when grouping by vendors.
         */
        private List<Object[]> processPurchaseOrders(Session session) {

            Query query = session.createQuery(
                    "SELECT "
                            + (showOrgUnits ? "p.id, p.name, " : "'', '', ")
                            + (specifyByProductTypeGroup ? "ptg.name, " : "'', ")
                            + "pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name, pt.code, pt.barcode, SUM(ol.quantity.amount), "
                            + "" + Order.Hql.netTotalWithOnlyOrderLineDiscount("o", "ol") + ", o.purchaseOrderType "
                            + (groupByVendors ? ", v.id, v.name " : "")
                            + "FROM OrderLine ol JOIN ol.productType pt JOIN ol.order o JOIN "
                            + (searchByDeliveryReceiver ? "o.deliveryReceiverParty p " : "o.purchaserParty p ")
                            + "LEFT JOIN o.vendorParty v "
                            + (specifyByProductTypeGroup ? "LEFT OUTER JOIN pt.productTypeGroup ptg " : "")
                            + "WHERE o IN ("
                            + "    SELECT DISTINCT re.order FROM ReceiptEvent re JOIN re.receiptDocument rd "
                            + "    WHERE rd.cancelled = false "
                            + DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals,
                                    "rd.documentTimestamp")
                            + ") AND o.purchaseOrderType IN (" + getOrderTypeCondition() + ") "
                            + (showOrgUnits ? "AND p IN (:orgUnits) " : "")
                            + (selectedInventory != null ? "AND ol.inventory = (:selectedInventory) " : "")
                            + (specifyByProductTypeGroup && !productGroupIds.isEmpty() ? "AND ptg.id IN (:productGroupIds) " : "")
                            + "GROUP BY o.purchaseOrderType, " + (showOrgUnits ? "p.id, p.name, " : "")
                            + (specifyByProductTypeGroup ? "ptg.name, " : "")
                            + "pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name, pt.code, pt.barcode "
                            + (groupByVendors ? ", v.id, v.name " : "")
                            + "ORDER BY o.purchaseOrderType, " + (showOrgUnits ? "p.name, " : "")
                            + (groupByVendors ? "v.name, " : "")
                            + (specifyByProductTypeGroup ? "ptg.name, " : "")
                            + "pt.name, ol.grossUnitPrice.currency");

            // Binds the parameters that createDateIntervalsCondition put into the subquery, from
            // the same sorted interval list.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);

            // Each binding below mirrors a conditional clause in the query text, so a named
            // parameter is set only when its placeholder exists.
            if (showOrgUnits) {
                query.setParameterList("orgUnits", organizationUnits);
            }
            if (specifyByProductTypeGroup && !productGroupIds.isEmpty()) {
                query.setParameterList("productGroupIds", productGroupIds);
            }
            if (selectedInventory != null) {
                query.setParameter("selectedInventory", selectedInventory);
            }
            // Hibernate returns the projection rows as an unchecked raw list of Object arrays.
            return query.list();
        }

        /**
         * The toInventory flag picks the target or source inventory of each transfer, and through
         * it the party in the party columns, and also sets the sign. The value is each transfer
         * event's amount times the unit value of the accounting inventory event that
         * ProductType.Hql finds for the product at the transfer time. It is summed and rounded to
         * four decimals. The last three columns are empty strings, so rows have the same 13
         * positions as purchase rows.
         */
        private List<Object[]> processInventoryTransfers(Session session, boolean toInventory) {
            Query query = session.createQuery(
                    "SELECT "
                            + (showOrgUnits ? "ou.id, ou.name, " : "'', '', ")
                            + (specifyByProductTypeGroup ? "ptg.name, " : "'', ")
                            + "pt2.name, ie2.unitValue.currency, m.name, pt2.code, pt2.barcode, \n"
                            + (toInventory ? "SUM(itl.amount), " : "SUM(-itl.amount), ")
                            + "ROUND(SUM(ie2.unitValue.amount * " + (toInventory ? "" : "-") + "ie.amount), 4), "
                            + "'', '', ''\n"
                            + "FROM InventoryEvent ie \n"
                            + "LEFT JOIN ie.inventoryTransfer it \n"
                            + "LEFT JOIN it.transferLines itl \n"
                            + "JOIN itl.productType pt2 \n"
                            + "JOIN pt2.metric m \n"
                            + "JOIN itl.inventoryTransfer it \n"
                            + (toInventory ? "JOIN it.to i " : "JOIN it.from i ")
                            + "JOIN i.organizationUnit ou \n"
                            + "JOIN ie.productType pt \n"
                            + (specifyByProductTypeGroup ? "LEFT OUTER JOIN pt.productTypeGroup ptg" : "") + ",InventoryEvent ie2 \n"
                            + "WHERE ie2.id = "
                            + ProductType.Hql.findAccountingInventoryEventIdQuery("pt", "it.timestamp")
                            + DateTimeInterval.Hql.createDateIntervalsCondition(" AND ", dateIntervals,
                                    "it.timestamp")
                            + (showOrgUnits ? " AND ou IN (:orgUnits) " : " ")
                            + (selectedInventory != null ? "AND i = (:selectedInventory) " : "")
                            + (specifyByProductTypeGroup && !productGroupIds.isEmpty() ? "AND ptg.id IN (:productGroupIds) " : "")
                            + "GROUP BY " + (showOrgUnits ? "ou.id, ou.name, " : "")
                            + (specifyByProductTypeGroup ? "ptg.name, " : "")
                            + "pt.name, ie2.unitValue.currency, pt.metric.name, pt2.code, pt2.barcode, pt2.name, pt2.metric.name\n"
                            + "ORDER BY ou.name, pt2.name, ie2.unitValue.currency");
            // The date bindings must match the it.timestamp conditions built from the same
            // interval list.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            if (showOrgUnits) {
                query.setParameterList("orgUnits", organizationUnits);
            }
            if (specifyByProductTypeGroup && !productGroupIds.isEmpty()) {
                query.setParameterList("productGroupIds", productGroupIds);
            }
            if (selectedInventory != null) {
                query.setParameter("selectedInventory", selectedInventory);
            }
            return query.list();
        }

        @Override
        public boolean next() throws JRException {
            // row keeps the current array for the getFieldValue calls that follow until the next
            // advance.
            if (iterator.hasNext()) {
                row = iterator.next();
                return true;
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Column 0, the party id, is not exposed as a field. It only keeps parties with equal
            // names apart in grouping and matching.
            if ("orgUnitName".equals(field.getName())) {
                return row[1];
            }
            if ("productTypeGroup".equals(field.getName())) {
                // A product without a group gets a null group name through the outer join and is
                // shown under a localized placeholder. With group specification off, the field is
                // always null.
                return specifyByProductTypeGroup ? (row[2] == null ? I18n.i18n(
                        "ProductTypePurchaseReport.NoProductTypeGroup", "* no product type group") : row[2]) : null;
            }
            if ("productTypeName".equals(field.getName())) {
                return row[3];
            }
            if ("metric".equals(field.getName())) {
                return row[5];
            }
            if ("code".equals(field.getName())) {
                return row[6];
            }
            if ("barCode".equals(field.getName())) {
                return row[7];
            }
            if ("amountOrdered".equals(field.getName())) {
                return row[8];
            }
            if ("price".equals(field.getName())) {
                // Pairs the summed value with the currency from column 4, since either query can
                // return several currencies for one product.
                return new Money((BigDecimal) row[9], (Currency) row[4]);
            }
            if ("orderType".equals(field.getName())) {
                // Purchase rows hold the enum from the query, and transfer rows were set to
                // PURCHASE in the constructor.
                return row[10].toString();
            }
            if ("vendorId".equals(field.getName())) {
                // Vendor columns exist only in the purchase query when groupByVendors is set, so
                // without it null is returned.
                return groupByVendors ? row[11] : null;
            }
            if ("vendorName".equals(field.getName())) {
                return groupByVendors ? row[12] : null;
            }

            // Any template field not mapped above fails the fill at once instead of printing
            // blank.
            throw new IllegalArgumentException("Unknown field: " + field.getName());
        }
    }
}
