/*
 * Builds two chart series for one product type group, each a map from date bucket to net amount
 * excluding VAT with both discounts applied. getStatisticData opens its own session and runs two
 * queries: sales over non-cancelled invoice lines and purchases over non-cancelled receipt
 * document lines. Both are filtered to the stored group and the single interval from
 * getDateInterval, grouped by getHQLDateField, and fed into their map through iterateResultSet.
 * setData stores the group that both queries bind, so it must run before statistics are requested.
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
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.sale.gui.EntityStatisticsForm;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Chart of net sales and net purchases, both excluding VAT, per period for one product type group.
 */
public class ProductTypeGroupStatisticsForm extends EntityStatisticsForm<ProductTypeGroup> {
    /**
     * Bound as the productTypeGroup parameter of both queries; null until setData runs.
     */
    private ProductTypeGroup productTypeGroup;

    @Override
    public Map<String, Map<Date, BigDecimal>> getStatisticData() {
        // The two localized legend labels double as the keys of the returned map, so each series
        // is keyed by its displayed text.
        String salesKey = I18n.i18n("ProductTypeGroupStatisticsForm.LegendSaleKey", "Sale excluding VAT");
        String purchaseKey = I18n.i18n("ProductTypeGroupStatisticsForm.LegendPurchaseKey", "Purchase excluding VAT");
        
        Map<String, Map<Date, BigDecimal>> dataMap = new HashMap<String, Map<Date, BigDecimal>>();
        
        Session session = HibernateUtils.createSession();
        
        try {
            // The interval condition helper takes a list, so the single chosen interval is wrapped
            // in one.
            ArrayList<DateTimeInterval> dateIntervals = new ArrayList<>();
            dateIntervals.add(getDateInterval());
            
            // Sales
            Map<Date, BigDecimal> salesData = new HashMap<Date, BigDecimal>();
            dataMap.put(salesKey , salesData);
            
            // The date condition is built with an AND prefix so it chains onto the preceding
            // condition, and the leading space before GROUP BY keeps it apart from the appended
            // condition text.
            Query query = session.createQuery(
                    "SELECT " + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n" +
                        getHQLDateField("i.documentTimestamp") + " \n" +
                            "FROM Invoice i \n" +
                        "JOIN i.orderLines ol \n" +
                        "JOIN ol.order o \n" +
                        "JOIN ol.productType pt \n" + 
                        "JOIN pt.productTypeGroup ptg \n" +
                            "WHERE i.cancelled = false \n" +
                            "AND ptg = :productTypeGroup \n" +
                            DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp") +
                        " GROUP BY " + getHQLDateField("i.documentTimestamp")
                    );
            query.setParameter("productTypeGroup", productTypeGroup);
            
            iterateResultSet(dateIntervals, salesData, query);
            
            // Purchases
            Map<Date, BigDecimal> purchaseData = new HashMap<Date, BigDecimal>();
            dataMap.put(purchaseKey, purchaseData);
            
            // Same shape as the sales query, but the date comes from the receipt document and the
            // order is reached through the receipt event; here the date condition sits between the
            // cancelled check and the group filter.
            query = session.createQuery(
                    "SELECT \n" +
                        Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n" +
                        getHQLDateField("rd.documentTimestamp") + " \n" +
                        "FROM ReceiptEvent re \n" +
                            "JOIN re.orderLines ol\n" +
                            "JOIN re.receiptDocument rd\n" +
                            "JOIN re.order o\n" +
                            "JOIN ol.productType pt \n" +
                            "JOIN pt.productTypeGroup ptg \n" +
                        "WHERE rd.cancelled = false \n" +
                        DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "rd.documentTimestamp") + 
                        " AND ptg = :productTypeGroup \n" +
                        "GROUP BY " + getHQLDateField("rd.documentTimestamp")
                    );
            query.setParameter("productTypeGroup", productTypeGroup);
            
            iterateResultSet(dateIntervals, purchaseData, query, true);
        } finally {
            // The session is created per call and closed even when a query throws, so none
            // outlives this call.
            session.close();
        }
        
        return dataMap;
    }

    @Override
    public String getRangeAxisLabel() {
        // The currency symbol of the organization unit fills the {0} placeholder of the axis
        // label.
        return I18n.i18n("ProductTypeGroupStatisticsForm.RangeAxis", "Amount [{0}]", OrganizationUnitSettings.getInstance().getCurrency().getSymbol());
    }

    @Override
    public void setData(ProductTypeGroup productTypeGroup) {
        // The group is stored before resetForm, so the reload queries the new group.
        this.productTypeGroup = productTypeGroup;
        
        resetForm();
    }

    @Override
    public String getTitle() {
        return I18n.i18n("ProductTypeGroupStatisticsForm.Title", "Statistics");
    }

    @Override
    public boolean isDataMoney() {
        return true;
    }

    @Override
    public String getEntityNameForReport() {
        // setData must have been called first, or this fails on a null group.
        return productTypeGroup.getName();
    }

}
