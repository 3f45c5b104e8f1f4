/*
 * Builds quantity series for one product type's chart, and picks which series to build from the
 * type's flags. A virtual type gets addition and consumption series, built by splitting its
 * inventory events by the sign of the amount. Any other type gets a sale series if it is selling
 * and a purchase series if it is purchasing, so the map can hold zero, one or two entries. Every
 * query uses one session, is limited to the form's date interval and is grouped by the date
 * expression, and iterateResultSet fills the matching map. Values are amounts in the product's
 * metric rather than money.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.sale.gui.EntityStatisticsForm;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductTypeStatisticsForm extends EntityStatisticsForm<ProductType> {

    /**
     * Set by setData; getStatisticData, getRangeAxisLabel and getEntityNameForReport all
     * dereference it.
     */
    private ProductType productType;

    @Override
    public Map<String, Map<Date, BigDecimal>> getStatisticData() {
        // Four legend texts are prepared, but only the keys of series that are actually queried
        // are put into the map.
        String categorySale = I18n.i18n("ProductTypeStatisticsForm.LegendSaleKey", "Sale");
        String categoryPurchase = I18n.i18n("ProductTypeStatisticsForm.LegendPurchaseKey", "Purchase");
        String categoryConsumption = I18n.i18n("ProductTypeStatisticsForm.LegendConsumptionKey", "Consumption");
        String categoryAddition = I18n.i18n("ProductTypeStatisticsForm.LegendAdditioneKey", "Addition");
        Map<String, Map<Date, BigDecimal>> map = new HashMap<String, Map<Date, BigDecimal>>();
        Session session = HibernateUtils.createSession();
        try {
            ArrayList<DateTimeInterval> intervalArrayList = new ArrayList<DateTimeInterval>();
            intervalArrayList.add(getDateInterval());
            Map<Date, BigDecimal> saleMap = new HashMap<Date, BigDecimal>();
            Map<Date, BigDecimal> purchaseMap = new HashMap<Date, BigDecimal>();
            Map<Date, BigDecimal> consumptionMap = new HashMap<Date, BigDecimal>();
            Map<Date, BigDecimal> additionMap = new HashMap<Date, BigDecimal>();

            // Virtual types are charted only from inventory events, never from invoices or
            // receipts.
            if (productType.isVirtual()) {
                map.put(categoryConsumption, consumptionMap);
                map.put(categoryAddition, additionMap);

                // Only positive inventory amounts count as additions, summed per date bucket.
                Query q = session.createQuery("SELECT SUM(ie.amount), \n" +
                    getHQLDateField("ie.timestamp") + " \n" +
                    "FROM InventoryEvent ie \n" +
                    "WHERE ie.productType = :productType \n" +
                    "AND ie.amount > 0 \n" +
                    DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "ie.timestamp") + " " +
                    "GROUP BY " + getHQLDateField("ie.timestamp"));
                q.setParameter("productType", productType);
                iterateResultSet(intervalArrayList, additionMap, q);

                // The sum is negated so consumption plots as a positive value; for example, events
                // of -3 and -2 in one bucket give SUM -5, which is shown as 5.
                q = session.createQuery("SELECT -SUM(ie.amount), \n" +
                    getHQLDateField("ie.timestamp") + " \n" +
                    "FROM InventoryEvent ie \n" +
                    "WHERE ie.productType = :productType \n" +
                    "AND ie.amount < 0 \n" +
                    DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "ie.timestamp") + " " +
                    "GROUP BY " + getHQLDateField("ie.timestamp"));
                q.setParameter("productType", productType);
                iterateResultSet(intervalArrayList, consumptionMap, q);
            } else {
                // A type that is both selling and purchasing gets both series, since the two
                // checks are independent.
                if (productType.isSelling()) {
                    map.put(categorySale, saleMap);
                    // This sums the line quantity amount, not a money total, which is why the form
                    // reports isDataMoney false.
                    Query q = session.createQuery("SELECT SUM(ol.quantity.amount), " +
                        getHQLDateField("i.documentTimestamp") + " \n" +
                        "FROM Invoice i \n" +
                        "JOIN i.orderLines ol \n" +
                        "JOIN ol.order o \n" +
                        "JOIN ol.productType pt \n" +
                        "WHERE i.cancelled = false \n" +
                        "AND pt = :productType \n" +
                        DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "i.documentTimestamp") + " " +
                        "GROUP BY " + getHQLDateField("i.documentTimestamp"));
                    q.setParameter("productType", productType);
                    iterateResultSet(intervalArrayList, saleMap, q);
                }

                if (productType.isPurchasing()) {
                    map.put(categoryPurchase, purchaseMap);
                    // Purchases are filtered on the order line's product type directly, and dates
                    // and cancellation come from the receipt document.
                    Query q = session.createQuery("SELECT \n" +
                        "SUM(ol.quantity.amount), \n" +
                        getHQLDateField("rd.documentTimestamp") + " \n" +
                        "FROM ReceiptEvent re \n" +
                        "JOIN re.orderLines ol\n" +
                        "JOIN re.receiptDocument rd\n" +
                        "JOIN re.order o\n" +
                        "WHERE rd.cancelled = false \n" +
                        DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "rd.documentTimestamp") + " " +
                        "AND ol.productType = :productType \n" +
                        "GROUP BY " + getHQLDateField("rd.documentTimestamp"));
                    q.setParameter("productType", productType);
                    iterateResultSet(intervalArrayList, purchaseMap, q);
                }
            }
        } finally {
            session.close();
        }
        // For a non-virtual type that is neither selling nor purchasing, the returned map is
        // empty.
        return map;
    }

    @Override
    public String getRangeAxisLabel() {
        // The axis unit is the name of the product type's metric, so the type must have a metric.
        return I18n.i18n("ProductTypeStatisticsForm.RangeAxis", "Amount [{0}]", new Object[]{productType.getMetric().getName()});
    }

    @Override
    public void setData(ProductType data) {
        // The form is reset after the type is stored, so a reload reflects the new type's flags.
        this.productType = data;
        resetForm();
    }

    @Override
    public String getTitle() {
        return I18n.i18n("ProductTypeStatisticsForm.Title", "Statistics");
    }

    @Override
    public boolean isDataMoney() {
        return false;
    }


    @Override
    public String getEntityNameForReport() {
        return productType.getName();
    }
}
