/*
 * Turns sales orders of one sales order type into export summaries for a date interval. One HQL
 * query returns a row per order and per distinct line currency, tax type, product type type and
 * product group, carrying its gross total. Each row is merged either into a per-order summary or,
 * when daily POS income grouping applies, into a synthetic summary per calendar day or per sales
 * interval. Sales intervals are prepared before the query and then used to place each order by its
 * creation timestamp. Per-order summaries come first, sorted by order id, followed by the daily
 * and interval sums.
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
     * Fixed at construction; every query from this source is limited to orders of this type.
     */
    private SalesOrderType salesOrderType;

    public ExportSalesOrderDataSource(Session session, SalesOrderType salesOrderType) {
        super(session);
        this.salesOrderType = salesOrderType;
    }

    @Override
    public List<ExportSalesOrderSummary> list(DateTimeInterval dateInterval, ExportDataSourceMessageHandler messageHandler,
            ProcessedDocumentsCallback processedInvoicesCallback) {

        // Runs before the query so that the sales intervals scanned by getSalesInterval are in
        // place for this date interval.
        initSalesIntervalsAndAdaptFromDate(dateInterval, messageHandler);

        // Cancelled orders are skipped. The optional restrictions add IN clauses only when
        // present, and the parameter binding below repeats the same containsKey checks, because a
        // bound parameter missing from the query, or an unbound one present in it, makes Hibernate
        // fail. The CASE marks purchasers that are organizations, and the two subqueries yield a
        // VAT liability type only for organizations, null for other parties.
        Query q = getSession().createQuery(
                "SELECT o.id, o.number, " + Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", \n"
                        + "ol.grossUnitPrice.currency, tt.id, \n"
                        + "pt.type, ptg.id, ptg.name, \n"
                        + "pp.id, pp.code, p.name, p.geographicAddress, (CASE WHEN EXISTS (SELECT 1 FROM Organization org WHERE org.id = pp.id) THEN true ELSE false END), \n"
                        + "vp.id, vp.code, v.name, v.geographicAddress.country, \n"
                        + "pp.vatNumber, pp.registrationNumber, \n"
                        + "(SELECT o.vatLiableType FROM Organization o WHERE o.id = pp.id), \n"
                        + "(SELECT o.vatLiableType FROM Organization o WHERE o.id = vp.id), \n"
                        + "ptg.code, v.geographicAddress.addressLine, o.createdTimestamp \n"
                        + "FROM SalesOrder o\n"
                        + "JOIN o.orderLines ol \n"
                        + "LEFT JOIN o.purchaser p \n"
                        + "LEFT JOIN o.vendor v \n"
                        + "LEFT JOIN o.salesAgent sa \n"
                        + "LEFT JOIN p.party pp \n"
                        + "LEFT JOIN v.party vp \n"
                        + "LEFT OUTER JOIN ol.taxOnLine.taxType tt \n"
                        + "JOIN ol.productType pt \n"
                        + "LEFT JOIN pt.productTypeGroup ptg \n"
                        + "WHERE o.status <> 'CANCELLED' \n"
                        + (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT) ? "AND vp IN (:orgUnits) \n" : "")
                        + (restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE) ? "AND pt IN (:productTypes) \n" : "")
                        + DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "o.createdTimestamp")
                        + " AND o.salesOrderType = :salesOrderType "
                        + " GROUP BY o.id, o.number, ol.grossUnitPrice.currency, tt.id, pt.type, ptg.id, ptg.name, ptg.code, pp.id, pp.code, "
                        + "p.name, p.geographicAddress, vp.id, vp.code, v.name, v.geographicAddress.country, v.geographicAddress.addressLine, pp.vatNumber, "
                        + "sa, o.createdTimestamp \n"
                        + "ORDER BY o.createdTimestamp, o.id");
        DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
        q.setParameter("salesOrderType", salesOrderType);
        if (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT)) {
            q.setParameterList("orgUnits", restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
        }
        if (restrictions.containsKey(ExportDataSourceRestriction.PRODUCT_TYPE)) {
            q.setParameterList("productTypes", restrictions.get(ExportDataSourceRestriction.PRODUCT_TYPE));
        }

        // A TreeMap keeps per-order summaries in ascending order id; the two hash maps hold
        // synthetic sums keyed by sales interval id or by truncated date.
        SortedMap<Long, ExportSalesOrderSummary> results = new TreeMap<>();
        Map<Long, ExportSalesOrderSummary> salesIntervalsSums = new HashMap<>();
        Map<Date, ExportSalesOrderSummary> dailyPOSSums = new HashMap<>();

        Set<Long> processedOrders = new HashSet<>();
        // Looked up once before the loop and passed to getTaxType with each row's tax type id,
        // which can be null because the tax type is joined with an outer join.
        TaxType zeroTaxType = TaxTypeDAO.getInstance(getSession()).findByPercentage(BigDecimal.ZERO);
        for (Iterator iterator = q.iterate(); iterator.hasNext();) {
            // The indexes follow the order of the SELECT list; adding or moving a selected column
            // means updating these casts.
            Object[] row = (Object[]) iterator.next();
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

            // Built for every row but kept only when a new summary is created; a null vendor
            // address line becomes an empty string.
            ExportPartySummary vendorSummary = new ExportPartySummary(vendorId, vendorCode, vendorName, null, vendorVatLiableType, null,
                    new GeographicAddressFields(StringUtils.emptyIfNull(vendorAddressLine), null, null, vendorCountry), true);

            // Null when the order time falls in no sales interval; such orders are never grouped
            // and are exported on their own with a null interval id.
            SalesInterval salesInterval = getSalesInterval(orderTimestamp);

            // Grouping applies only when the daily POS setting is on, the order lies in a sales
            // interval, and either known purchasers are not kept separate or this order has no
            // purchaser. Example: with separation on, an order with purchaser 12 goes to the
            // per-order branch, while one with no purchaser in interval 7 is added to that
            // interval's sum.
            if (isGroupDailyPOSIncome()
                    && (!isSeparateInvoicesWithKnownPurchaser() || purchaserId == null)
                    && salesInterval != null) {

                Date documentDate = DateUtils.truncToDate(orderTimestamp);

                // Raw maps let one code path use either Long interval ids or Date keys. With
                // adapted timestamps, two orders of the same interval on either side of midnight
                // share one sum; otherwise they split by calendar day.
                Map dailyMap = isAdaptTimestampsToSaleIntervals() ? salesIntervalsSums : dailyPOSSums;

                Object mapKey = isAdaptTimestampsToSaleIntervals() ? salesInterval.getId() : documentDate;

                ExportSalesOrderSummary summary = (ExportSalesOrderSummary) dailyMap.get(mapKey);
                if (summary == null) {
                    // The synthetic summary has id -1, no purchaser and no document number; its
                    // date is the truncated date of the first order that created it.
                    summary = new ExportSalesOrderSummary(-1L, null, null, // create synthetic invoice
                            documentDate, currency, null, vendorSummary, salesInterval.getId(), documentDate);
                    dailyMap.put(mapKey, summary);
                }
                summary.addLine(-1L, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode,
                        isExcludeProductGroupsSummariesFromProductTypeTypeSummaries());
                // Each grouped document number widens the number range recorded on the synthetic
                // summary.
                summary.getSalesIntervalInvoiceNumbersRange().update(documentNumber);
            } else {
                ExportSalesOrderSummary summary = results.get(orderId);
                if (summary == null) {
                    ExportPartySummary purchaserSummary = new ExportPartySummary(purchaserId, purchaserCode, purchaserName, purchaserVATId,
                            purchaserVatLiableType, purchaserEMSO, purchaserGeographicAddressFields, purchaserOrganization);
                    Long salesIntervalId = salesInterval == null ? null : salesInterval.getId();
                    // The first row of an order creates its summary with the order id as both ids;
                    // later rows of the same order add further lines to it.
                    summary = new ExportSalesOrderSummary(orderId, orderId, documentNumber,
                            orderTimestamp, currency, purchaserSummary, vendorSummary, salesIntervalId, orderTimestamp);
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
        // Per-order summaries come first in id order, then day sums, then interval sums; within
        // each of the two hash maps the order is not defined.
        List<ExportSalesOrderSummary> resultList = new ArrayList<>(results.values());
        resultList.addAll(dailyPOSSums.values());
        resultList.addAll(salesIntervalsSums.values());

        return resultList;
    }

    /**
     * Scans the intervals in turn and returns the first whose date range contains the timestamp,
     * or null when none does.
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
