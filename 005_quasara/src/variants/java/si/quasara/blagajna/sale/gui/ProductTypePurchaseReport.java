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
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Report of purchased product types in a specified date interval, optionally grouped by organization units,
 * vendors and product type groups.
 */
public class ProductTypePurchaseReport extends AbstractReportData {

    private Collection<Party> organizationUnits;

    private boolean showOrgUnits;

    private List<DateTimeInterval> dateIntervals;

    private Inventory selectedInventory;

    private boolean startGroupOnNewPage;

    private boolean showCode;

    private boolean showBarcode;

    private boolean searchByDeliveryReceiver;

    private boolean specifyByProductTypeGroup;

    private boolean includeInventoryTransfers;

    private boolean groupByVendors;

    private Set<PurchaseOrderType> includedDocumentTypes;

    /**
     * Constructor.
     * 
     * @param organizationUnits
     *            organization units
     * @param dateInterval
     *            date interval
     * @param showOrgUnits
     *            <code>true</code> if purchases should be grouped by organization units
     * @param searchByDeliveryReceiver
     *            <code>true</code> find purchases where delivery receiver is specified in orgUnits
     * @param startGroupOnNewPage
     *            <code>true</code> if data for each organization unit or product type group should start on a
     *            new page
     * @param showCode
     *            <code>true</code> if code should be shown
     * @param showBarcode
     *            <code>true</code> if bar code should be shown
     * @param specifyByProductTypeGroup
     *            <code>true</code> if product type group should be shown in report
     * @param includeInventoryTransfers
     *            <code>true</code> if inventory transfers should be included in this report
     * @param includedDocumentTypes
     *            types of documents to be included in report
     * @param groupByVendors
     *            <code>true</code> if vendors should be shown in purchases
     * @param selectedInventory
     *            inventory of interest or <code>null</code> to consider inventories of all organization unit
     */
    public ProductTypePurchaseReport(Collection<Party> organizationUnits, DateTimeInterval dateInterval,
            boolean showOrgUnits, boolean searchByDeliveryReceiver, boolean startGroupOnNewPage,
            boolean showCode, boolean showBarcode, boolean specifyByProductTypeGroup,
            boolean includeInventoryTransfers, Set<PurchaseOrderType> includedDocumentTypes,
            boolean groupByVendors, Inventory selectedInventory) {
        // This wraps the single interval so both constructors share one code path.
        this(organizationUnits, Collections.singleton(dateInterval), showOrgUnits, searchByDeliveryReceiver,
                startGroupOnNewPage, showCode, showBarcode, specifyByProductTypeGroup,
                includeInventoryTransfers, includedDocumentTypes, groupByVendors, selectedInventory);
    }

    private ProductTypePurchaseReport(Collection<Party> organizationUnits,
            Collection<DateTimeInterval> dateIntervals, boolean showOrgUnits, boolean searchByDeliveryReceiver,
            boolean startGroupOnNewPage, boolean showCode, boolean showBarcode,
            boolean specifyByProductTypeGroup, boolean includeInventoryTransfers,
            Set<PurchaseOrderType> includedDocumentTypes, boolean groupByVendors,
            Inventory selectedInventory) {
        super("/si/quasara/blagajna/sale/report/ProductTypePurchaseReport.jasper",
                I18n.i18n("ProductTypePurchaseReport.WindowTitle", "Purchase report by product types"),
                dateIntervals);
        this.organizationUnits = organizationUnits;
        // The intervals are copied into a mutable list because the public constructor passes an
        // immutable singleton, and sorting needs a List. The sorted order is used for the interval
        // listing in the report parameters and in the queries. The superclass gets the caller's
        // unsorted collection.
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        this.selectedInventory = selectedInventory;
        Collections.sort(this.dateIntervals);
        this.showOrgUnits = showOrgUnits;
        this.startGroupOnNewPage = startGroupOnNewPage;
        this.showCode = showCode;
        this.showBarcode = showBarcode;
        this.searchByDeliveryReceiver = searchByDeliveryReceiver;
        this.specifyByProductTypeGroup = specifyByProductTypeGroup;
        this.includeInventoryTransfers = includeInventoryTransfers;
        this.includedDocumentTypes = includedDocumentTypes;
        this.groupByVendors = groupByVendors;
        // An empty selection of document types is rejected with a user-facing message, because the
        // query needs at least one type.
        if (includedDocumentTypes.isEmpty())
            throw new UserException(I18n.i18n("ProductTypePurchaseReport.noDocumentTypeSelected",
                    "At least one document type must be selected."));
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("includedDateIntervals",
                StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency()
                .toLocalizedString());
        parameters.put("showOrgUnits", showOrgUnits);
        // The label matches the party the query joins: the delivery receiver or the purchaser.
        parameters.put("orgUnitTitle", searchByDeliveryReceiver ? "Prejemnik pošiljke:" : "Kupec:");
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("showCode", showCode);
        parameters.put("showBarCode", showBarcode);
        parameters.put("byProductTypeGroups", specifyByProductTypeGroup);
        parameters.put("groupByVendors", groupByVendors);

        // Either the selected inventory name or the list of organization unit names is passed,
        // never both.
        if (selectedInventory != null) {
            parameters.put("inventory", selectedInventory.getName());
        }
        else {
            // Each organization unit name ends with a newline, including the last one.
            StringBuffer allSelectedOrgUnits = new StringBuffer();
            for (Party organizationUnit : organizationUnits) {
                allSelectedOrgUnits.append(organizationUnit.getName()).append("\n");
            }
            parameters.put("allOrgUnits", allSelectedOrgUnits.toString());
        }
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    @Override
    public JasperReport getReport() throws JRException {
        JasperReport report = super.getReport();
        // This assumes the compiled template defines at least one group. Only the first group gets
        // the page-break setting.
        report.getGroups()[0].setStartNewPage(startGroupOnNewPage);
        return report;
    }

    /**
     * JasperReports data source for ProductTypePurchaseReport.
     */
    private class MyDataSource implements JRDataSource {

        /**
         * Iterator returning arrays of values, representing one row.
         */
        private Iterator<Object[]> iterator;

        /**
         * Currently processed row.
         */
        private Object[] row;

        /**
         * Constructor.
         */
        public MyDataSource() {
            Session session = HibernateUtils.createSession();
            try {
                List<Object[]> list = processPurchaseOrders(session);

                // Transfers are loaded only when rows are split by organization unit and transfers
                // are requested. Otherwise the list holds only purchase order rows.
                if (showOrgUnits && includeInventoryTransfers) {
                    List<Object[]> transfersList = processInventoryTransfers(session, true);
                    // Outgoing transfers are queried with negated amounts and values. Adding them
                    // to incoming ones nets the quantity: 10 in and 4 out become +10 and -4.
                    transfersList.addAll(processInventoryTransfers(session, false));

                    // This uses an explicit iterator so merged transfer rows can be removed while
                    // iterating. Only the rows left over are appended as separate lines
                    // afterwards.
                    for (Iterator<Object[]> iterator = transfersList.iterator(); iterator.hasNext();) {
                        Object[] row1 = iterator.next();
                        // Transfer rows arrive with '' in the document type column. This sets them
                        // to PURCHASE whether or not they get merged, so unmatched transfer rows
                        // fall under the purchase document type in the report.
                        row1[10] = PurchaseOrderType.PURCHASE; // change order type to purchase
                        // Each transfer row is added into at most one purchase row, the first
                        // match, because of the break below.
                        for (Object[] row : list) {
                            if (rowsMatch(row, row1)) {
                                // same organization unit and product type
                                row[8] = ((BigDecimal) row[8]).add((BigDecimal) row1[8]);
                                row[9] = ((BigDecimal) row[9]).add((BigDecimal) row1[9]);
                                iterator.remove();
                                break;
                            }
                        }
                    }
                    list.addAll(transfersList);
                }

                this.iterator = list.iterator();
            }
            finally {
                // list() has already loaded every row, so the session can be closed before
                // JasperReports starts iterating.
                session.close();
            }
        }

        /**
         * This compares only columns 0 to 7 (org unit, group, product type, currency, metric,
         * code, bar code). Document type and vendor columns are ignored, so a transfer merges into
         * the first row that matches on these columns, whatever its type or vendor.
         */
        private boolean rowsMatch(Object[] row1, Object[] row2) {
            return !ObjectUtils.isDifferent(row1[0], row2[0]) // organization unit id
                    && !ObjectUtils.isDifferent(row1[1], row2[1]) // organization unit name
                    && !ObjectUtils.isDifferent(row1[2], row2[2]) // product type group
                    && !ObjectUtils.isDifferent(row1[3], row2[3]) // product type
                    && !ObjectUtils.isDifferent(row1[4], row2[4]) // currency
                    && !ObjectUtils.isDifferent(row1[5], row2[5]) // metric
                    && !ObjectUtils.isDifferent(row1[6], row2[6]) // code
                    && !ObjectUtils.isDifferent(row1[7], row2[7]); // bar code
        }

        private String getOrderTypeCondition() {
            StringBuilder buffer = new StringBuilder();
            for (PurchaseOrderType purchaseOrderType : includedDocumentTypes) {
                if (buffer.length() != 0)
                    buffer.append(",");
                // Each selected enum constant name is quoted and joined into an HQL IN list. A
                // single PURCHASE gives 'PURCHASE'. An empty set would give "IN ()", which the
                // constructor prevents.
                buffer.append("'").append(purchaseOrderType.name()).append("'");
            }
            return buffer.toString();
        }

        @SuppressWarnings("unchecked")
        private List<Object[]> processPurchaseOrders(Session session) {
            // The column layout is shared with processInventoryTransfers and read by index in
            // getFieldValue. The layout is 0 org unit id, 1 org unit name, 2 group, 3 product
            // type, 4 currency, 5 metric, 6 code, 7 bar code, 8 quantity, 9 net total, 10 document
            // type, and 11 and 12 vendor id and name. The '' placeholders keep these indexes fixed
            // when a feature is off. Vendor columns exist only when groupByVendors is set.
            Query query = session
                    .createQuery("SELECT "
                            // if showing org units, return first two columns, otherwise return dummy values
                            + (showOrgUnits ? "p.id, p.name, " : "'', '', ") // organization unit ID, name
                            // product type group or dummy value
                            + (specifyByProductTypeGroup ? "ptg.name, " : "'', ")
                            + "pt.name, " // product type name
                            + "ol.grossUnitPrice.currency, ol.quantity.metric.name, " // currency, measuring unit name
                            + "pt.code, pt.barcode, " // code, bar code
                            + "SUM(ol.quantity.amount), " // amount ordered
                            + Order.Hql.netTotalWithOnlyOrderLineDiscount("o", "ol") + ", "
                            + "o.purchaseOrderType " // document type
                            + (groupByVendors ? ", v.id, v.name " : "")

                            + "FROM OrderLine ol "
                            + "JOIN ol.productType pt " // join products
                            + "JOIN ol.order o " // join purchase orders
                            // join organization unit (either purchaser or delivery receiver)
                            + "JOIN "
                            + (searchByDeliveryReceiver ? "o.deliveryReceiverParty p "
                                    : "o.purchaserParty p ")

                            // join vendor (may be null)
                            + "LEFT JOIN o.vendorParty v "
                            + (specifyByProductTypeGroup ? "LEFT OUTER JOIN pt.productTypeGroup ptg " : "")
                            // find only orders which have a receipt in the specified period
                            + "WHERE o IN ("
                            + "    SELECT DISTINCT re.order FROM ReceiptEvent re JOIN re.receiptDocument rd "
                            + "    WHERE rd.cancelled = false "
                            + DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals,
                                    "rd.documentTimestamp")
                            + ") " // end of subquery
                            + "AND o.purchaseOrderType IN ("
                            + getOrderTypeCondition()
                            + ") " // document types
                            // if showing org units, fetch only orders of the selected organization units
                            + (showOrgUnits ? "AND p IN (:orgUnits) " : "")
                            + (selectedInventory != null ? "AND ol.inventory = (:selectedInventory) " : "")
                            + "GROUP BY "
                            + "o.purchaseOrderType, " // document type
                            + (showOrgUnits ? "p.id, p.name, " : "")
                            + (specifyByProductTypeGroup ? "ptg.name, " : "")
                            + "pt.name, " // product type name
                            + "ol.grossUnitPrice.currency, ol.quantity.metric.name, " // currency, measuring unit name
                            + "pt.code, pt.barcode " // code, bar code
                            + (groupByVendors ? ", v.id, v.name " : "")
                            // by document type, then by org unit and vendor if included, then by product type
                            // group if used and finally by product type
                            + "ORDER BY "
                            + "o.purchaseOrderType, "
                            + (showOrgUnits ? "p.name, " : "") + (groupByVendors ? "v.name, " : "")
                            + (specifyByProductTypeGroup ? "ptg.name, " : "") + "pt.name, "
                            + "ol.grossUnitPrice.currency");
            // The date parameters are bound from the same interval list that generated the
            // condition. Their names must therefore match.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            if (showOrgUnits) {
                // Bind this only when the "p IN (:orgUnits)" clause was added to the query. The
                // condition here must stay in step with the one in the query text.
                query.setParameterList("orgUnits", organizationUnits);
            }
            if (selectedInventory != null) {
                query.setParameter("selectedInventory", selectedInventory);
            }
            return query.list();
        }

        /**
         * Loads inventory transfers to (or from) inventories of the selected organization units, in the same
         * column layout as purchase order rows.
         */
        @SuppressWarnings("unchecked")
        private List<Object[]> processInventoryTransfers(Session session, boolean toInventory) {
            // This returns the same 13-column layout as processPurchaseOrders, with '' in the
            // document type and vendor columns. The value is the accounting unit value at transfer
            // time multiplied by the amount, rounded to 4 decimals. With toInventory false, the
            // amount and value are negated.
            Query query = session
                    .createQuery("SELECT "
                            // if showing org units, return first two columns, otherwise return dummy values
                            + (showOrgUnits ? "ou.id, ou.name, " : "'', '', ")
                            // product type group or dummy value
                            + (specifyByProductTypeGroup ? "ptg.name, " : "'', ")
                            + "pt2.name, " // product type name
                            + "ie2.unitValue.currency, m.name, " // inventory event currency, measuring unit name
                            + "pt2.code, pt2.barcode, \n" // code, bar code
                            // amount transferred to/from
                            + (toInventory ? "SUM(itl.amount), " : "SUM(-itl.amount), ")
                            // net total
                            + "ROUND(SUM(ie2.unitValue.amount * " + (toInventory ? "" : "-") + "ie.amount), 4), "
                            + "'', '', ''\n" // dummy columns for order type and vendor
                            + "FROM InventoryEvent ie \n"
                            + "LEFT JOIN ie.inventoryTransfer it \n"
                            + "LEFT JOIN it.transferLines itl \n" // join inventory transfers
                            + "JOIN itl.productType pt2 \n"
                            + "JOIN pt2.metric m \n"
                            + "JOIN itl.inventoryTransfer it \n"
                            + (toInventory ? "JOIN it.to i " : "JOIN it.from i ")
                            // join inventory organization unit to get only transfers of the specified
                            // organization units
                            + "JOIN i.organizationUnit ou \n"
                            + "JOIN ie.productType pt \n" // used for grouping by product type groups
                            + (specifyByProductTypeGroup
                                    ? "LEFT OUTER JOIN pt.productTypeGroup ptg"
                                    : "")
                            // join accounting inventory event for calculating net total value
                            + ",InventoryEvent ie2 \n"
                            + "WHERE ie2.id = "
                            + ProductType.Hql.findAccountingInventoryEventIdQuery("pt", "it.timestamp")
                            + DateTimeInterval.Hql.createDateIntervalsCondition(" AND ", dateIntervals,
                                    "it.timestamp") // date
                            + (showOrgUnits ? " AND ou IN (:orgUnits) " : " ") // organization units
                            + (selectedInventory != null ? "AND i = (:selectedInventory) " : "")
                            + "GROUP BY "
                            + (showOrgUnits ? "ou.id, ou.name, " : "") // organization unit
                            + (specifyByProductTypeGroup ? "ptg.name, " : "")
                            + "pt.name, " // product type name
                            + "ie2.unitValue.currency, pt.metric.name, " // inventory event currency, measuring unit name
                            + "pt2.code, pt2.barcode, " // code, bar code
                            + "pt2.name, " // product type name
                            + "pt2.metric.name\n" + "ORDER BY ou.name, pt2.name, ie2.unitValue.currency");
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            if (showOrgUnits) {
                query.setParameterList("orgUnits", organizationUnits);
            }
            if (selectedInventory != null) {
                query.setParameter("selectedInventory", selectedInventory);
            }
            return query.list();
        }

        @Override
        public boolean next() throws JRException {
            // The rows are iterated entirely from memory. A missing row means the end of the data.
            if (iterator.hasNext()) {
                row = iterator.next();
                return true;
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            if ("orgUnitName".equals(field.getName())) {
                return row[1]; // organization unit name
            }
            else if ("productTypeGroup".equals(field.getName())) {
                // When grouping by product type group, rows without a group (null from the outer
                // join) get placeholder text. Without grouping, the field is always null.
                return specifyByProductTypeGroup
                        ? (row[2] == null ? I18n.i18n(
                                "ProductTypePurchaseReport.NoProductTypeGroup", "* no product type group")
                                : row[2])
                        : null;
            }
            else if ("productTypeName".equals(field.getName())) {
                return row[3];
            }
            else if ("metric".equals(field.getName())) {
                return row[5];
            }
            else if ("code".equals(field.getName())) {
                return row[6];
            }
            else if ("barCode".equals(field.getName())) {
                return row[7];
            }
            else if ("amountOrdered".equals(field.getName())) {
                return row[8];
            }
            else if ("price".equals(field.getName())) {
                // The net total in column 9 is paired with the currency in column 4. For transfer
                // rows that currency comes from the inventory event's unit value.
                return new Money((BigDecimal) row[9], (Currency) row[4]);
            }
            else if ("orderType".equals(field.getName())) {
                // For order rows this is the document type name. Transfer rows were already set to
                // PURCHASE in the constructor.
                return row[10].toString();
            }
            else if ("vendorId".equals(field.getName())) {
                // Columns 11 and 12 exist only when vendor columns were selected. Reading them
                // otherwise would go past the end of the row array.
                return groupByVendors ? row[11] : null;
            }
            else if ("vendorName".equals(field.getName())) {
                return groupByVendors ? row[12] : null;
            }
            else
                throw new IllegalArgumentException("Unknown field: " + field.getName());
        }
    }

}
