/*
 * Builds chart data for one product type: a map from localized category name to a map of date
 * bucket to summed quantity, over the form's single date interval. setData must run first, because
 * every override dereferences productType. Virtual types get inventory-event additions and
 * consumptions. Other types get invoice sales and/or receipt purchases, depending on their selling
 * and purchasing flags. One Hibernate session serves all queries and is closed when the method
 * ends.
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
    
    private ProductType productType;

    @Override
    public Map<String,Map<Date,BigDecimal>> getStatisticData() {
        
        // These translated strings are the outer map keys, so a change of translation changes the
        // keys callers see.
        String categorySale = I18n.i18n("ProductTypeStatisticsForm.LegendSaleKey", "Sale");
        String categoryPurchase = I18n.i18n("ProductTypeStatisticsForm.LegendPurchaseKey", "Purchase");
        String categoryConsumption = I18n.i18n("ProductTypeStatisticsForm.LegendConsumptionKey", "Consumption");
        String categoryAddition = I18n.i18n("ProductTypeStatisticsForm.LegendAdditioneKey", "Addition");
        
        // Only categories that apply are put in. A non-virtual type that sells but does not
        // purchase yields only the Sale key, and one with neither flag yields an empty map.
        Map<String,Map<Date,BigDecimal>> map = new HashMap<String, Map<Date, BigDecimal>>();
        // Closed in the finally block, so the session is released even when a query throws.
        Session session = HibernateUtils.createSession();
        
        try {
            // The same one-element list feeds both the HQL interval condition and
            // iterateResultSet.
            ArrayList<DateTimeInterval> intervalArrayList = new ArrayList<DateTimeInterval>();
            intervalArrayList.add(getDateInterval());
            Query query;
            Query consQuery;
            Map<Date,BigDecimal> saleMap = new HashMap<Date, BigDecimal>();
            Map<Date,BigDecimal> purchaseMap = new HashMap<Date, BigDecimal>();
            Map<Date,BigDecimal> consumptionMap = new HashMap<Date, BigDecimal>();
            Map<Date,BigDecimal> additionMap = new HashMap<Date, BigDecimal>();


            if (productType.isVirtual()) {
                // The empty inner maps are registered before the queries fill them. The outer map
                // holds the same objects, so the results appear there without a second put.
                map.put(categoryConsumption, consumptionMap);
                map.put(categoryAddition, additionMap);

                // Positive inventory amounts are summed per date bucket from getHQLDateField and
                // count as additions.
                query = session.createQuery(
                        "SELECT SUM(ie.amount), \n"
                        + getHQLDateField("ie.timestamp") + " \n"
                        + "FROM InventoryEvent ie \n"
                        + "WHERE ie.productType = :productType \n"
                        + "AND ie.amount > 0 \n"
                        + DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "ie.timestamp")
                        + " GROUP BY " + getHQLDateField("ie.timestamp"));
                query.setParameter("productType", productType);
                iterateResultSet(intervalArrayList, additionMap, query);
                
                // The sum of negative amounts is negated so consumption plots as positive. Events
                // of -3 and -2 in the same bucket give 5.
                consQuery = session.createQuery(
                        "SELECT -SUM(ie.amount), \n"
                        + getHQLDateField("ie.timestamp") + " \n"
                        + "FROM InventoryEvent ie \n"
                        + "WHERE ie.productType = :productType \n"
                        + "AND ie.amount < 0 \n"
                        + DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "ie.timestamp")
                        + " GROUP BY " + getHQLDateField("ie.timestamp"));
                consQuery.setParameter("productType", productType);
                iterateResultSet(intervalArrayList, consumptionMap, consQuery);

            } else {

                if (productType.isSelling()) {
                    map.put(categorySale, saleMap);
                    // Sums order-line quantities of non-cancelled invoices for this product type,
                    // bucketed by the invoice document timestamp.
                    query = session.createQuery(
                            "SELECT SUM(ol.quantity.amount), "+getHQLDateField("i.documentTimestamp") + " \n"
                            + "FROM Invoice i \n"
                            + "JOIN i.orderLines ol \n"
                            + "JOIN ol.order o \n"
                            + "JOIN ol.productType pt \n"
                            + "WHERE i.cancelled = false \n"
                            + "AND pt = :productType \n"
                            + DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "i.documentTimestamp")
                            + " GROUP BY " + getHQLDateField("i.documentTimestamp"));
                    query.setParameter("productType", productType);
                    iterateResultSet(intervalArrayList, saleMap, query);
                }

                if (productType.isPurchasing()) {
                    map.put(categoryPurchase, purchaseMap);
                    // Sums order-line quantities of receipt events whose receipt document is not
                    // cancelled, bucketed by that document's timestamp. The product-type condition
                    // follows the interval condition here, and its leading AND keeps the HQL
                    // valid.
                    query = session.createQuery(
                            "SELECT \n"
                            + "SUM(ol.quantity.amount), \n"+getHQLDateField("rd.documentTimestamp") + " \n"
                            + "FROM ReceiptEvent re \n"
                            + "JOIN re.orderLines ol\n"
                            + "JOIN re.receiptDocument rd\n"
                            + "JOIN re.order o\n"
                            + "WHERE rd.cancelled = false \n"
                            + DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "rd.documentTimestamp")
                            + " AND ol.productType = :productType \n"
                            + "GROUP BY " + getHQLDateField("rd.documentTimestamp"));
                    query.setParameter("productType", productType);
                    iterateResultSet(intervalArrayList, purchaseMap, query);
                }
            }

        } finally {
            session.close();
        }
        return map;
    }

    @Override
    public String getRangeAxisLabel() {
        // Puts the metric name into the label. For a metric named kg, the default text becomes
        // "Amount [kg]".
        return I18n.i18n("ProductTypeStatisticsForm.RangeAxis", "Amount [{0}]", new Object[]{productType.getMetric().getName()});
    }

    @Override
    public void setData(ProductType data) {
        // The field is set before resetForm, so anything the reset triggers works with the new
        // product type.
        this.productType = data;
        resetForm();
    }

    @Override
    public String getTitle() {
        return I18n.i18n("ProductTypeStatisticsForm.Title", "Statistics");
    }

    @Override
    public boolean isDataMoney() {
        // The plotted values are quantities in the product's metric, not money amounts.
        return false;
    }
    @Override
    public String getEntityNameForReport() {
        return productType.getName();
    }

}
