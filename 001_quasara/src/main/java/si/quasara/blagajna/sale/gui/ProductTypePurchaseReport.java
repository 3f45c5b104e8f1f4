/*
 * Builds the data for a Jasper report of purchased quantities and values per product type, which
 * can be split by buyer or delivery receiver, by product type group and by vendor. The outer class
 * holds the user's choices and supplies the report parameters. Its inner data source runs HQL
 * aggregate queries in a short-lived Hibernate session when it is constructed, then serves the
 * resulting Object[] rows to Jasper by fixed column index. Inventory transfers in both directions
 * can be folded into the purchase rows, and the same rows are also converted into
 * ProductTypePurchaseReportRow objects exposed through getRows.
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
import java.util.stream.Collectors;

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

public class ProductTypePurchaseReport extends AbstractReportData {

    /**
     * Bound to the :orgUnits query parameter when org units are shown, and listed in the
     * allOrgUnits report parameter when no inventory is selected.
     */
    private Collection<Party> organizationUnits;
    /**
     * Switches both queries between real party columns and '' placeholders, and is also required
     * before inventory transfers are merged.
     */
    private boolean showOrgUnits;
    /**
     * A sorted copy of the constructor argument; it drives both the HQL date conditions and the
     * includedDateIntervals parameter.
     */
    private List<DateTimeInterval> dateIntervals;
    /**
     * When set, order lines and transfers are restricted to this inventory, and its name replaces
     * the org-unit list in the parameters.
     */
    private Inventory selectedInventory;
    /**
     * Applied as a filter only when grouping by product type group and the set is non-empty;
     * otherwise it is ignored.
     */
    private final Set<Long> productGroupIds;
    private boolean startGroupOnNewPage;
    private boolean showCode;
    private boolean showBarcode;
    private boolean searchByDeliveryReceiver;
    /**
     * When false, the queries put '' in the group column and getFieldValue returns null for the
     * group.
     */
    private boolean specifyByProductTypeGroup;
    /**
     * Has an effect only together with showOrgUnits.
     */
    private boolean includeInventoryTransfers;
    /**
     * When true, the purchase query adds vendor id and name as columns 11 and 12.
     */
    private boolean groupByVendors;

    /**
     * Never empty after construction, so the generated IN list always has at least one value.
     */
    private Set<PurchaseOrderType> includedDocumentTypes;

    public ProductTypePurchaseReport(Collection<Party> organizationUnits, DateTimeInterval dateInterval,
                                     boolean showOrgUnits, boolean searchByDeliveryReceiver, boolean startGroupOnNewPage, boolean showCode,
                                     boolean showBarcode, boolean specifyByProductTypeGroup, boolean includeInventoryTransfers, Set<PurchaseOrderType> includedDocumentTypes,
                                     boolean groupByVendors, Inventory selectedInventory, Set<Long> productGroupIds) {
        // Wraps the single interval in a one-element collection.
        this(organizationUnits, Collections.singleton(dateInterval), showOrgUnits, searchByDeliveryReceiver, startGroupOnNewPage, showCode,
                showBarcode, specifyByProductTypeGroup, includeInventoryTransfers, includedDocumentTypes, groupByVendors,
                selectedInventory, productGroupIds);
    }


    private ProductTypePurchaseReport(Collection<Party> organizationUnits, Collection<DateTimeInterval> dateIntervals,
                                      boolean showOrgUnits, boolean searchByDeliveryReceiver, boolean startGroupOnNewPage, boolean showCode,
                                      boolean showBarcode, boolean specifyByProductTypeGroup, boolean includeInventoryTransfers, Set<PurchaseOrderType> includedDocumentTypes,
                                      boolean groupByVendors, Inventory selectedInventory, Set<Long> productGroupIds) {
        // The superclass receives the caller's collection as given, while the field below keeps a
        // separate sorted copy, so the caller's collection is not reordered.
        super("/si/quasara/blagajna/sale/report/ProductTypePurchaseReport.jasper",
                I18n.i18n("ProductTypePurchaseReport.WindowTitle", "Purchase report by product types"),
                dateIntervals);
        this.organizationUnits = organizationUnits;
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        this.selectedInventory = selectedInventory;
        // Relies on DateTimeInterval being Comparable, so the intervals appear in order in both
        // the query conditions and the printed list.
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

        // The check runs after all fields are assigned, but the exception aborts construction, so
        // no instance with an empty set is ever returned; a null set fails here with a
        // NullPointerException.
        if (includedDocumentTypes.isEmpty()) {
            throw new UserException(I18n.i18n("ProductTypePurchaseReport.noDocumentTypeSelected",
                    "At least one document type must be selected."));
        }
    }


    @Override
    public Map<String, Object> getParameters() {
        // A fresh map is built on each call, so the current organization unit and the print date
        // are read when the report is filled.
        Map<String, Object> parameters = new HashMap<String, Object>();

        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency().toLocalizedString());
        parameters.put("showOrgUnits", showOrgUnits);
        // Chooses between two fixed labels, matching whichever party the query joins: the delivery
        // receiver or the purchaser.
        parameters.put("orgUnitTitle", searchByDeliveryReceiver ? "Prejemnik po\u0161iljke:" : "Kupec:");
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("showCode", showCode);
        parameters.put("showBarCode", showBarcode);
        parameters.put("byProductTypeGroups", specifyByProductTypeGroup);
        parameters.put("groupByVendors", groupByVendors);

        // Only one of the two parameters is put: the inventory name when an inventory is selected,
        // otherwise the names of all chosen organization units, each followed by a newline.
        if (selectedInventory != null) {
            parameters.put("inventory", selectedInventory.getName());
        } else {
            StringBuffer allSelectedOrgUnits = new StringBuffer();
            for (Party organizationUnit : organizationUnits) {
                allSelectedOrgUnits.append(organizationUnit.getName()).append("\n");
            }
            parameters.put("allOrgUnits", allSelectedOrgUnits.toString());
        }
        return parameters;
    }

    @Override
    public MyDataSource getDataSource() {
        return new MyDataSource();
    }

    @Override
    public JasperReport getReport() throws JRException {
        JasperReport report = super.getReport();
        // Assumes the compiled report defines at least one group; the first group's page-break
        // flag is set from the user's choice.
        report.getGroups()[0].setStartNewPage(startGroupOnNewPage);
        return report;
    }

    /**
     * Runs all queries in its constructor and keeps the results in memory, so Jasper iterates
     * after the session is closed. Column indices: 0 party id, 1 party name, 2 group name, 3
     * product type name, 4 currency, 5 metric name, 6 code, 7 barcode, 8 quantity, 9 value, 10
     * order type, and, when vendors are grouped, 11 vendor id and 12 vendor name.
     */
    public class MyDataSource implements JRDataSource {

        private Iterator<Object[]> iterator;
        /**
         * Current row, set by next and read by getFieldValue.
         */
        private Object[] row;

        /**
         * Converted from the same list that the iterator walks.
         */
        private final List<ProductTypePurchaseReportRow> rows;
        public MyDataSource() {
            // Closed in the finally block even if a query throws.
            Session session = HibernateUtils.createSession();

            try {
                List<Object[]> list = processPurchaseOrders(session);
                if (showOrgUnits && includeInventoryTransfers) {
                    // Inbound transfers come back with positive amounts and outbound ones negated,
                    // so a transfer between two selected units adds to one unit and subtracts from
                    // the other.
                    List<Object[]> transfersList = processInventoryTransfers(session, true);
                    transfersList.addAll(processInventoryTransfers(session, false));

                    // transfers count as purchases; merge them into matching purchase rows
                    for (Iterator<Object[]> iterator = transfersList.iterator(); iterator.hasNext(); ) {
                        Object[] transferRow = iterator.next();
                        // The transfer query returns '' in column 10, so it is overwritten with
                        // PURCHASE to make the orderType field treat transfers as purchases.
                        transferRow[10] = PurchaseOrderType.PURCHASE;
                        // The loop variables row and iterator shadow the fields of the same names;
                        // the loop's own iterator is what lets matched transfer rows be removed
                        // mid-iteration.
                        for (Object[] row : list) {
                            // Example: a purchase row with quantity 10 and value 50.0000 and a
                            // matching inbound row with 4 and 20.0000 become 14 and 70.0000, and
                            // the transfer row is dropped. The break means each transfer row
                            // merges into at most the first matching purchase row.
                            if (rowsMatch(row, transferRow)) {
                                row[8] = ((BigDecimal) row[8]).add((BigDecimal) transferRow[8]);
                                row[9] = ((BigDecimal) row[9]).add((BigDecimal) transferRow[9]);
                                iterator.remove();
                                break;
                            }
                        }
                    }
                    // Unmatched transfer rows go after all purchase rows, outside the query's
                    // ORDER BY. Inbound and outbound rows for the same product are never matched
                    // against each other, so they stay separate.
                    list.addAll(transfersList);
                }

                this.iterator = list.iterator();
                rows = getReportRows(list);
            } finally {
                session.close();
            }
        }

        /**
         * Converts rows in list order; the converter reads the outer report's flags.
         */
        private List<ProductTypePurchaseReportRow> getReportRows(List<Object[]> objects) {
            ObjectToRowConverter converter = new ObjectToRowConverter();
            return objects.stream()
                    .map(converter::covert)
                    .collect(Collectors.toList());
        }

        private boolean rowsMatch(Object[] row1, Object[] row2) {
            // Only the grouping columns 0 to 7 are compared, so a transfer merges into the first
            // matching purchase row whatever its document type or vendor.
            return !ObjectUtils.isDifferent(row1[0], row2[0]) &&
                    !ObjectUtils.isDifferent(row1[1], row2[1]) &&
                    !ObjectUtils.isDifferent(row1[2], row2[2]) &&
                    !ObjectUtils.isDifferent(row1[3], row2[3]) &&
                    !ObjectUtils.isDifferent(row1[4], row2[4]) &&
                    !ObjectUtils.isDifferent(row1[5], row2[5]) &&
                    !ObjectUtils.isDifferent(row1[6], row2[6]) &&
                    !ObjectUtils.isDifferent(row1[7], row2[7]);
        }

        private String getOrderTypeCondition() {
            // Example: a set holding only PURCHASE yields 'PURCHASE'; two types yield their quoted
            // names joined by a comma, in the set's iteration order.
            StringBuilder buffer = new StringBuilder();
            for (PurchaseOrderType purchaseOrderType : includedDocumentTypes) {
                if (buffer.length() != 0) {
                    buffer.append(",");
                }
                buffer.append("'").append(purchaseOrderType.name()).append("'");
            }
            return buffer.toString();
        }

        private List<Object[]> processPurchaseOrders(Session session) {

            // Sums quantity and the net total with only line discounts over lines of orders that
            // have at least one non-cancelled receipt document timestamped in a chosen interval.
            // The '' placeholders keep column indices fixed whatever the options. The LEFT JOINs
            // keep orders without a vendor and products without a group, with null in those
            // columns, but a group id filter drops the ungrouped products. Because
            // purchaseOrderType is grouped on, the same product yields one row per document type.
            Query query = session.createQuery(
                    "SELECT " +
                            (showOrgUnits ? "p.id, p.name, " : "'', '', ") +
                            (specifyByProductTypeGroup ? "ptg.name, " : "'', ") +
                            "pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name, pt.code, pt.barcode, SUM(ol.quantity.amount), " +
                            Order.Hql.netTotalWithOnlyOrderLineDiscount("o", "ol") + ", o.purchaseOrderType " +
                            (groupByVendors ? ", v.id, v.name " : "") +
                            "FROM OrderLine ol JOIN ol.productType pt JOIN ol.order o JOIN " +
                            (searchByDeliveryReceiver ? "o.deliveryReceiverParty p " : "o.purchaserParty p ") +
                            "LEFT JOIN o.vendorParty v " +
                            (specifyByProductTypeGroup ? "LEFT OUTER JOIN pt.productTypeGroup ptg " : "") +
                            "WHERE o IN (" +
                            "    SELECT DISTINCT re.order FROM ReceiptEvent re JOIN re.receiptDocument rd " +
                            "    WHERE rd.cancelled = false " +
                            DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "rd.documentTimestamp") +
                            ") AND o.purchaseOrderType IN (" + getOrderTypeCondition() + ") " +
                            (showOrgUnits ? "AND p IN (:orgUnits) " : "") +
                            (selectedInventory != null ? "AND ol.inventory = (:selectedInventory) " : "") +
                            (specifyByProductTypeGroup && (!productGroupIds.isEmpty()) ?
                                    "AND ptg.id IN (:productGroupIds) " : "") +
                            "GROUP BY o.purchaseOrderType, " +
                            (showOrgUnits ? "p.id, p.name, " : "") +
                            (specifyByProductTypeGroup ? "ptg.name, " : "") +
                            "pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name, pt.code, pt.barcode " +
                            (groupByVendors ? ", v.id, v.name " : "") +
                            "ORDER BY o.purchaseOrderType, " + (showOrgUnits ? "p.name, " : "") +
                            (groupByVendors ? "v.name, " : "") +
                            (specifyByProductTypeGroup ? "ptg.name, " : "") +
                            "pt.name, ol.grossUnitPrice.currency"
            );
            // Each named parameter is bound under exactly the same condition that added it to the
            // HQL; the two must stay in step or Hibernate fails on a missing or unknown parameter.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            if (showOrgUnits) {
                query.setParameterList("orgUnits", organizationUnits);
            }
            if (specifyByProductTypeGroup && (!productGroupIds.isEmpty())) {
                query.setParameterList("productGroupIds", productGroupIds);
            }
            if (selectedInventory != null) {
                query.setParameter("selectedInventory", selectedInventory);
            }
            // list() loads every row before the session is closed.
            return (List<Object[]>) query.list();
        }

        private List<Object[]> processInventoryTransfers(Session session, boolean toInventory) {

            // The value is the unit value of the InventoryEvent picked by the ProductType.Hql
            // subquery for pt at the transfer time, times the event amount, summed and rounded to
            // 4 decimals. Example: unit value 2.5 and amount 3 give 7.5000 inbound and -7.5000
            // outbound. The three trailing '' pad columns 10 to 12 to the width of purchase rows
            // with vendors. The only call site runs it with showOrgUnits set.
            Query query = session.createQuery(
                    "SELECT " +
                            (showOrgUnits ? "ou.id, ou.name, " : "'', '', ") +
                            (specifyByProductTypeGroup ? "ptg.name, " : "'', ") +
                            "pt2.name, ie2.unitValue.currency, m.name, pt2.code, pt2.barcode, \n" +
                            (toInventory ? "SUM(itl.amount), " : "SUM(-itl.amount), ") +
                            "ROUND(SUM(ie2.unitValue.amount * " + (toInventory ? "" : "-") + "ie.amount), 4), '', '', ''\n" +
                            "FROM InventoryEvent ie \n" +
                            "LEFT JOIN ie.inventoryTransfer it \n" +
                            "LEFT JOIN it.transferLines itl \n" +
                            "JOIN itl.productType pt2 \n" +
                            "JOIN pt2.metric m \n" +
                            "JOIN itl.inventoryTransfer it \n" +
                            (toInventory ? "JOIN it.to i " : "JOIN it.from i ") +
                            "JOIN i.organizationUnit ou \n" +
                            "JOIN ie.productType pt \n" +
                            (specifyByProductTypeGroup ? "LEFT OUTER JOIN pt.productTypeGroup ptg" : "") +
                            ",InventoryEvent ie2 \n" +
                            "WHERE ie2.id = " + ProductType.Hql.findAccountingInventoryEventIdQuery("pt", "it.timestamp") +
                            DateTimeInterval.Hql.createDateIntervalsCondition(" AND ", dateIntervals, "it.timestamp") +
                            (showOrgUnits ? " AND ou IN (:orgUnits) " : " ") +
                            (selectedInventory != null ? "AND i = (:selectedInventory) " : "") +
                            (specifyByProductTypeGroup && (!productGroupIds.isEmpty()) ?
                                    "AND ptg.id IN (:productGroupIds) " : "") +
                            "GROUP BY " +
                            (showOrgUnits ? "ou.id, ou.name, " : "") +
                            (specifyByProductTypeGroup ? "ptg.name, " : "") +
                            "pt.name, ie2.unitValue.currency, pt.metric.name, pt2.code, pt2.barcode, pt2.name, pt2.metric.name\n" +
                            "ORDER BY ou.name, pt2.name, ie2.unitValue.currency"
            );
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            if (showOrgUnits) {
                query.setParameterList("orgUnits", organizationUnits);
            }
            if (specifyByProductTypeGroup && (!productGroupIds.isEmpty())) {
                query.setParameterList("productGroupIds", productGroupIds);
            }
            if (selectedInventory != null) {
                query.setParameter("selectedInventory", selectedInventory);
            }

            return (List<Object[]>) query.list();
        }

        @Override
        public boolean next() throws JRException {
            if (iterator.hasNext()) {
                row = iterator.next();
                return true;
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            if ("orgUnitName".equals(field.getName())) {
                return row[1];
            } else if ("productTypeGroup".equals(field.getName())) {
                // Products without a group come back with null here because of the outer join, and
                // they are shown under a localized placeholder label.
                return specifyByProductTypeGroup ? (row[2] == null ?
                        I18n.i18n("ProductTypePurchaseReport.NoProductTypeGroup", "* no product type group") : row[2]) : null;
            } else if ("productTypeName".equals(field.getName())) {
                return row[3];
            } else if ("metric".equals(field.getName())) {
                return row[5];
            } else if ("code".equals(field.getName())) {
                return row[6];
            } else if ("barCode".equals(field.getName())) {
                return row[7];
            } else if ("amountOrdered".equals(field.getName())) {
                return row[8];
            } else if ("price".equals(field.getName())) {
                // Combines the summed value from column 9 with the currency from column 4.
                return new Money((BigDecimal) row[9], (Currency) row[4]);
            } else if ("orderType".equals(field.getName())) {
                // Gives the enum name for purchase rows, or PURCHASE for transfer rows, which the
                // constructor overwrote.
                return row[10].toString();
            } else if ("vendorId".equals(field.getName())) {
                // Without vendor grouping, purchase rows have only 11 columns, so the guard also
                // keeps index 11 from going out of bounds.
                return groupByVendors ? row[11] : null;
            } else if ("vendorName".equals(field.getName())) {
                return groupByVendors ? row[12] : null;
            }
            throw new IllegalArgumentException("Unknown field: " + field.getName());
        }

        public List<ProductTypePurchaseReportRow> getRows() {
            // Returns the internal list itself, not a copy.
            return rows;
        }
    }

    private class ObjectToRowConverter {
        /**
         * Drops the code and the currency. The price is built from the value alone with the
         * one-argument Money constructor, and priceWithoutVAT is the same object as price.
         */
        public ProductTypePurchaseReportRow covert(Object[] row) {
            String orgUnitName = (String) row[1];
            String productTypeGroupName = specifyByProductTypeGroup ? (String) (row[2] == null ?
                    I18n.i18n("ProductTypeSaleReport.NoProductTypeGroup", "* no product type group") : row[2]) : null;
            String productTypeName = (String) row[3];
            String metric = (String) row[5];
            String barCode = (String) row[7];
            BigDecimal quantity = (BigDecimal) row[8];

            Money price = new Money((BigDecimal) row[9]);
            Money priceWithoutVAT = price;
            // Transfer rows hold '' in column 11 and purchase rows without a vendor hold null;
            // both give a null vendorId, while a transfer row's vendor name stays ''.
            Long vendorId = groupByVendors && row[11] instanceof Long ? (Long) row[11] : null;
            String vendorName = groupByVendors ? (String) row[12] : null;

            return new ProductTypePurchaseReportRow(orgUnitName, productTypeName, barCode, quantity, price,
                    priceWithoutVAT, metric, vendorId, vendorName, productTypeGroupName);
        }
    }
}
