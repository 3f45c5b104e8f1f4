/*
 * Builds the two money series, sales and purchases, that a chart shows for one product type group.
 * Both series come from HQL queries run in one session, each limited to non-cancelled documents
 * inside the form's date interval and grouped by the date expression from getHQLDateField.
 * iterateResultSet then fills a date-to-amount map from each query. setData must run first,
 * because the queries bind the stored group and the report name reads it.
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

public class ProductTypeGroupStatisticsForm extends EntityStatisticsForm<ProductTypeGroup> {

    /**
     * Set by setData; getStatisticData and getEntityNameForReport both depend on it being set.
     */
    private ProductTypeGroup productTypeGroup;

    @Override
    public Map<String, Map<Date, BigDecimal>> getStatisticData() {
        // These translated legend texts are also the keys of the returned map, so each key names
        // one chart series.
        String categorySale = I18n.i18n("ProductTypeGroupStatisticsForm.LegendSaleKey", "Sale excluding VAT");
        String categoryPurchase = I18n.i18n("ProductTypeGroupStatisticsForm.LegendPurchaseKey", "Purchase excluding VAT");
        Map<String, Map<Date, BigDecimal>> map = new HashMap<String, Map<Date, BigDecimal>>();
        // One session serves both queries and is closed in the finally block even when a query
        // throws.
        Session session = HibernateUtils.createSession();
        try {
            ArrayList<DateTimeInterval> intervalArrayList = new ArrayList<DateTimeInterval>();
            // The interval condition helper takes a list, but only the form's single selected
            // interval goes into it; the same list is then passed on to iterateResultSet.
            intervalArrayList.add(getDateInterval());
            Map<Date, BigDecimal> saleMap = new HashMap<Date, BigDecimal>();
            Map<Date, BigDecimal> purchaseMap = new HashMap<Date, BigDecimal>();

            map.put(categorySale, saleMap);
            // Sales come from invoice lines of this group, measured as the order's net total after
            // both discounts, with one result row per date bucket because the select and the GROUP
            // BY use the same date expression.
            Query q = session.createQuery("SELECT " + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n" +
                getHQLDateField("i.documentTimestamp") + " \n" +
                "FROM Invoice i \n" +
                "JOIN i.orderLines ol \n" +
                "JOIN ol.order o \n" +
                "JOIN ol.productType pt \n" +
                "JOIN pt.productTypeGroup ptg \n" +
                "WHERE i.cancelled = false \n" +
                "AND ptg = :productTypeGroup \n" +
                DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "i.documentTimestamp") + " " +
                "GROUP BY " + getHQLDateField("i.documentTimestamp"));
            q.setParameter("productTypeGroup", this.productTypeGroup);
            iterateResultSet(intervalArrayList, saleMap, q);

            map.put(categoryPurchase, purchaseMap);
            // Purchases come from receipt events, so the date and the cancellation check are taken
            // from the receipt document rather than from an invoice.
            q = session.createQuery("SELECT \n" +
                Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n" +
                getHQLDateField("rd.documentTimestamp") + " \n" +
                "FROM ReceiptEvent re \n" +
                "JOIN re.orderLines ol\n" +
                "JOIN re.receiptDocument rd\n" +
                "JOIN re.order o\n" +
                "JOIN ol.productType pt \n" +
                "JOIN pt.productTypeGroup ptg \n" +
                "WHERE rd.cancelled = false \n" +
                DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "rd.documentTimestamp") + " " +
                "AND ptg = :productTypeGroup \n" +
                "GROUP BY " + getHQLDateField("rd.documentTimestamp"));
            q.setParameter("productTypeGroup", this.productTypeGroup);
            // Unlike the sale call, this one passes an extra true argument to iterateResultSet.
            iterateResultSet(intervalArrayList, purchaseMap, q, true);
        } finally {
            session.close();
        }
        return map;
    }

    @Override
    public String getRangeAxisLabel() {
        // The axis unit is the organization unit's currency symbol, which matches isDataMoney
        // returning true.
        return I18n.i18n("ProductTypeGroupStatisticsForm.RangeAxis", "Amount [{0}]", new Object[]{OrganizationUnitSettings.getInstance().getCurrency().getSymbol()});
    }

    @Override
    public void setData(ProductTypeGroup data) {
        // The form is reset after the group is stored, so the next data load uses the new group.
        this.productTypeGroup = data;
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
        return productTypeGroup.getName();
    }
}
