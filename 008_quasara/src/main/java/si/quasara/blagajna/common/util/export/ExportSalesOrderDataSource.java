/*
 * Builds export summaries for sales orders of one SalesOrderType created in the given interval,
 * skipping cancelled orders. One grouped HQL query returns a row for each combination of order,
 * currency, tax type, product type, group and parties, ordered by creation time and id. A row goes
 * into a pooled summary for a sales interval or a day when daily POS grouping applies, and
 * otherwise into a summary for its own order, held in a map by order id. The base class supplies
 * the settings, sales intervals, restrictions and tax type lookup, and its interval setup runs
 * first.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class ExportSalesOrderDataSource extends ExportAdvantikDocumentDataSource {

    /**
     * Set at construction and bound into every query, so one instance exports orders of this type
     * only.
     */
    private SalesOrderType salesOrderType;

    public ExportSalesOrderDataSource(Session session, SalesOrderType salesOrderType) {
        super(session);
        this.salesOrderType = salesOrderType;
    }

    @Override
    public List<ExportSalesOrderSummary> list(DateTimeInterval dateInterval, ExportDataSourceMessageHandler messageHandler,
                                              ExportProcessedInvoicesCallback processedInvoicesCallback) {

        // Runs before the query is built and receives the same dateInterval that the query then
        // uses.
        initSalesIntervalsAndAdaptFromDate(dateInterval, messageHandler);

        // Unlike the received invoice export, the orgUnits restriction filters on the vendor's
        // party here. The CASE EXISTS column flags a purchaser that is an Organization, and the
        // vendor's address is read only as country and address line.
        Query q = getSession().createQuery(
                "SELECT o.id, o.number, " +
                        Order.Hql.grossTotalWithBothDiscounts("o", "ol") +
                        ", \nol.grossUnitPrice.currency, tt.id, \n" +
                        "pt.type, ptg.id, ptg.name, \n" +
                        "pp.id, pp.code, p.name, p.geographicAddress, (CASE WHEN EXISTS (SELECT 1 FROM Organization org WHERE org.id = pp.id) THEN true ELSE false END), \n" +
                        "vp.id, vp.code, v.name, v.geographicAddress.country, \n" +
                        "pp.vatNumber, \n" +
                        "(SELECT ri.identifier FROM RegisteredIdentifier ri WHERE ri in elements(pp.registeredIdentifiers) AND ri.type='EMSO'), \n" +
                        "(SELECT o.vatLiableType FROM Organization o WHERE o.id = pp.id), \n" +
                        "(SELECT o.vatLiableType FROM Organization o WHERE o.id = vp.id), \n" +
                        "ptg.code, v.geographicAddress.addressLine, o.createdTimestamp \n" +
                        "FROM SalesOrder o\n" +
                        "JOIN o.orderLines ol \n" +
                        "LEFT JOIN o.purchaser p \n" +
                        "LEFT JOIN o.vendor v \n" +
                        "LEFT JOIN o.salesAgent sa \n" +
                        "LEFT JOIN p.party pp \n" +
                        "LEFT JOIN v.party vp \n" +
                        "LEFT OUTER JOIN ol.taxOnLine.taxType tt \n" +
                        "JOIN ol.productType pt \n" +
                        "LEFT JOIN pt.productTypeGroup ptg \n" +
                        "WHERE o.status <> 'CANCELLED' \n" +
                        (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT) ? "AND vp IN (:orgUnits) \n" : "") +
                        (restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE) ? "AND pt IN (:productTypes) \n" : "") +
                        DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "o.createdTimestamp") +
                        " AND o.salesOrderType = :salesOrderType " +
                        " GROUP BY o.id, o.number, ol.grossUnitPrice.currency, tt.id, pt.type, ptg.id, ptg.name, ptg.code, pp.id, pp.code, p.name, p.geographicAddress, vp.id, vp.code, v.name, v.geographicAddress.country, v.geographicAddress.addressLine, pp.vatNumber, sa, o.createdTimestamp \n" +
                        "ORDER BY o.createdTimestamp, o.id");

        DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
        // The salesOrderType parameter is always in the query text, so it is bound
        // unconditionally, while the two lists are bound only together with their clauses.
        q.setParameter("salesOrderType", salesOrderType);
        if (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT)) {
            q.setParameterList("orgUnits", restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
        }
        if (restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE)) {
            q.setParameterList("productTypes", restrictions.get(ExportDataSourceRestriction.PRODUCT_TYPE));
        }

        // Per-order summaries go into a TreeMap, so they come out by ascending order id rather
        // than in the query's creation-time order. The two hash maps hold pooled summaries, keyed
        // by sales interval id or by day.
        SortedMap<Long, ExportSalesOrderSummary> results = new TreeMap<>();
        Map<Long, ExportSalesOrderSummary> salesIntervalsSums = new HashMap<>();
        Map<Date, ExportSalesOrderSummary> dailyPOSSums = new HashMap<>();
        Set<Long> processedOrders = new HashSet<>();

        // Looked up once before the loop and handed to getTaxType for every row together with the
        // row's tax type id, which is null when the line has no tax type.
        TaxType zeroTaxType = TaxTypeDAO.getInstance(getSession()).findByPercentage(BigDecimal.ZERO);

        Iterator i = q.iterate();
        while (i.hasNext()) {

            Object[] row = (Object[]) i.next();
            Long orderId = (Long) row[0];
            DocumentNumber documentNumber = (DocumentNumber) row[1];
            BigDecimal grossAmount = (BigDecimal) row[2];
            Currency currency = (Currency) row[3];
            Long taxTypeId = (Long) row[4];
            ProductTypeType productTypeType = (ProductTypeType) row[5];
            Long productTypeGroupId = (Long) row[6];
            String productTypeGroupName = (String) row[7];
            Long purchaserId = (Long) row[8];
            String purchaserCode = (String) row[9];
            String purchaserName = (String) row[10];
            GeographicAddressFields purchaserGeographicAddressFields = (GeographicAddressFields) row[11];
            Boolean purchaserOrganization = (Boolean) row[12];
            Long vendorId = (Long) row[13];
            String vendorCode = (String) row[14];
            String vendorName = (String) row[15];
            Country vendorCountry = (Country) row[16];
            String purchaserVATId = (String) row[17];
            String purchaserEMSO = (String) row[18];
            VatLiableType purchaserVatLiableType = (VatLiableType) row[19];
            VatLiableType vendorVatLiableType = (VatLiableType) row[20];
            String productTypeGroupCode = (String) row[21];
            String vendorAddressLine = (String) row[22];
            Date orderTimestamp = (Date) row[23];

            TaxType taxType = getTaxType(zeroTaxType, taxTypeId);

            // Built only from the country and address line, with a null address line turned into
            // an empty string and no VAT id or EMSO. Its last argument is always true.
            ExportPartySummary vendorSummary = new ExportPartySummary(vendorId, vendorCode, vendorName,
                    null, vendorVatLiableType, null, new GeographicAddressFields(StringUtils.emptyIfNull(vendorAddressLine), null, null, vendorCountry), true);

            // Null when no sales interval contains the order's creation time, which sends the row
            // to its own order summary.
            SalesInterval salesInterval = getSalesInterval(orderTimestamp);

            // A row is pooled only when daily POS grouping is on and the order falls in a sales
            // interval. With separate invoices for known purchasers on, an order for purchaser 42
            // keeps its own summary, while an order with no purchaser in the same interval is
            // pooled.
            if (isGroupDailyPOSIncome() && (!isSeparateInvoicesWithKnownPurchaser() || purchaserId == null) && salesInterval != null) {
                Date documentDate = DateUtils.truncToDate(orderTimestamp);
                // The adapt-to-sales-intervals setting picks both the map and the key:
                // salesIntervalsSums is keyed by interval id, dailyPOSSums by the day.
                Map dailyMap = isAdaptTimestampsToSaleIntervals() ? salesIntervalsSums : dailyPOSSums;
                Object mapKey = isAdaptTimestampsToSaleIntervals() ? salesInterval.getId() : documentDate;
                ExportSalesOrderSummary summary = (ExportSalesOrderSummary) dailyMap.get(mapKey);
                if (summary == null) {
                    // A pooled summary has id -1 and no order id, number or purchaser. It uses the
                    // day as both document and VAT timestamp and takes its currency and vendor
                    // from the first row that reached it.
                    summary = new ExportSalesOrderSummary(-1L, null, null, documentDate, currency,
                            null, vendorSummary, salesInterval.getId(), documentDate);
                    dailyMap.put(mapKey, summary);
                }
                summary.addLine(-1L, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode,
                        isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
                // Each pooled order's document number is passed to the summary's number range.
                summary.getSalesIntervalInvoiceNumbersRange().update(documentNumber);
            } else {
                // The first row of an order creates its summary with the purchaser data; later
                // rows of that order are found here by id and only add lines.
                ExportSalesOrderSummary summary = results.get(orderId);
                if (summary == null) {
                    ExportPartySummary purchaserSummary = new ExportPartySummary(purchaserId, purchaserCode, purchaserName,
                            purchaserVATId, purchaserVatLiableType, purchaserEMSO, purchaserGeographicAddressFields, purchaserOrganization);

                    // An order outside every sales interval keeps a null interval id.
                    Long salesIntervalId = salesInterval == null ? null : salesInterval.getId();

                    // The order id fills both id positions, and the creation time serves as both
                    // document and VAT timestamp.
                    summary = new ExportSalesOrderSummary(orderId, orderId, documentNumber, orderTimestamp, currency,
                            purchaserSummary, vendorSummary, salesIntervalId, orderTimestamp);
                    results.put(orderId, summary);
                    summary.addLine(-1L, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode,
                            isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
                } else {
                    summary.addLine(orderId, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode,
                            isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
                }
            }

            processedOrders.add(orderId);
        }

        // Per-order summaries come first, in order id order, followed by the pooled daily and
        // sales interval summaries, whose order follows HashMap iteration and is not defined.
        List<ExportSalesOrderSummary> resultList = new ArrayList<>(results.values());

        resultList.addAll(dailyPOSSums.values());
        resultList.addAll(salesIntervalsSums.values());

        return resultList;
    }

    /**
     * Scans the intervals in the order getSalesIntervals returns them and takes the first one
     * whose date interval contains the timestamp, so with overlapping intervals the earlier one
     * wins.
     */
    private SalesInterval getSalesInterval(Date orderTimestamp) {
        for (SalesInterval salesInterval : getSalesIntervals()) {
            if (salesInterval.getDateInterval().contains(orderTimestamp)) {
                return salesInterval;
            }
        }
        return null;
    }

}
