/*
 * Builds chart data for one product type over the form's date interval: each series is keyed by a
 * localized legend name and maps date buckets to summed quantities. The product comes from setData
 * or from the manual selector, and getStatisticData replaces the productType field whenever the
 * selector holds a value, so getRangeAxisLabel and getEntityNameForReport describe whatever it
 * last charted. Virtual products get addition and consumption series from inventory events, split
 * by the sign of the amount. Other products get a sale series from uncancelled invoices and a
 * purchase series from uncancelled receipt documents, each only when the matching flag is set.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.sale.gui.EntityStatisticsForm;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductTypeStatisticsForm extends EntityStatisticsForm<ProductType> {

    private MgLabel productTypeLabel;
    private JProductTypeField productTypeField;
    /**
     * The product being charted; null until setData or a selector pick supplies one, and every
     * reader checks it through validateProductSelected first.
     */
    private ProductType productType;

    public ProductTypeStatisticsForm() {
        // Stores the localized title as a client property when the form is constructed.
        putClientProperty("title", getTitle());
    }

    @Override
    public MgLabel getManualDataSelectorLabel() {
        // Created lazily once, and the same label is returned on every later call.
        if (productTypeLabel == null) {
            productTypeLabel = new MgLabel(I18n.i18n("ProductTypeStatisticsForm.ProductLabelName", "Product"));
        }
        return productTypeLabel;
    }

    @Override
    public JComponent getManualDataSelector() {
        // Created lazily and reused, so the user's pick survives between calls to
        // getStatisticData.
        if (productTypeField == null) {
            productTypeField = new JProductTypeField();
        }
        return productTypeField;
    }

    @Override
    public Map<String, Map<Date, BigDecimal>> getStatisticData() {

        // These localized strings are both the legend labels and the keys of the returned map.
        String categorySale = I18n.i18n("ProductTypeStatisticsForm.LegendSaleKey", "Sale");
        String categoryPurchase = I18n.i18n("ProductTypeStatisticsForm.LegendPurchaseKey", "Purchase");
        String categoryConsumption = I18n.i18n("ProductTypeStatisticsForm.LegendConsumptionKey", "Consumption");
        String categoryAddition = I18n.i18n("ProductTypeStatisticsForm.LegendAdditioneKey", "Addition");

        // Only the series that apply to the product are added, so a non-virtual product that is
        // neither selling nor purchasing yields an empty map.
        Map<String, Map<Date, BigDecimal>> map = new HashMap<String, Map<Date, BigDecimal>>();

        // The finally block closes this session even when validation throws.
        Session session = HibernateUtils.createSession();
        try {
            // This stores the selection in a field that getRangeAxisLabel and
            // getEntityNameForReport read later. They reflect the most recent call here.
            // productTypeField is created only by getManualDataSelector, so that method must have
            // run first. Without a selection, the product that setData gave is charted.
            ProductType selectedProductType = productTypeField.getProductType(session);
            if (selectedProductType != null) {
                productType = selectedProductType;
            }
            // Throws a UserException when neither the selector nor setData supplied a product; the
            // session is still closed.
            validateProductSelected();

            // A single interval, the form's own, restricts each query's timestamp and is also
            // handed to iterateResultSet with each result.
            ArrayList<DateTimeInterval> intervalArrayList = new ArrayList<DateTimeInterval>();
            intervalArrayList.add(getDateInterval());

            Map<Date, BigDecimal> saleMap = new HashMap<Date, BigDecimal>();
            Map<Date, BigDecimal> purchaseMap = new HashMap<Date, BigDecimal>();
            Map<Date, BigDecimal> consumptionMap = new HashMap<Date, BigDecimal>();
            Map<Date, BigDecimal> additionMap = new HashMap<Date, BigDecimal>();

            // Virtual products chart only stock movements, never sales or purchases.
            if (productType.isVirtual()) {

                // The empty maps are registered first; iterateResultSet fills these same instances
                // afterwards.
                map.put(categoryConsumption, consumptionMap);
                map.put(categoryAddition, additionMap);
                // Rows are pairs of summed amount and date bucket, grouped by the bucket
                // expression from getHQLDateField; only positive amounts count as additions.
                Query query = session.createQuery("SELECT SUM(ie.amount), \n" +
                        getHQLDateField("ie.timestamp") + " \n" +
                        "FROM InventoryEvent ie \n" +
                        "WHERE ie.productType = :productType \n" +
                        "AND ie.amount > 0 \n" +
                        DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "ie.timestamp") +
                        " GROUP BY " + getHQLDateField("ie.timestamp"));
                query.setParameter("productType", productType);

                iterateResultSet(intervalArrayList, additionMap, query);

                // The sum is negated so consumption plots as positive: events of -3 and -2 in one
                // bucket give 5.
                Query consQuery = session.createQuery("SELECT -SUM(ie.amount), \n" +
                        getHQLDateField("ie.timestamp") + " \n" +
                        "FROM InventoryEvent ie \n" +
                        "WHERE ie.productType = :productType \n" +
                        "AND ie.amount < 0 \n" +
                        DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "ie.timestamp") +
                        " GROUP BY " + getHQLDateField("ie.timestamp"));
                consQuery.setParameter("productType", productType);

                iterateResultSet(intervalArrayList, consumptionMap, consQuery);

            } else {

                // Both flags can hold at once, which gives a sale series and a purchase series.
                if (productType.isSelling()) {
                    map.put(categorySale, saleMap);
                    // Sums order-line quantities per invoice document date bucket, skipping
                    // cancelled invoices.
                    Query query = session.createQuery("SELECT SUM(ol.quantity.amount), " +
                            getHQLDateField("i.documentTimestamp") + " \n" +
                            "FROM Invoice i \n" +
                            "JOIN i.orderLines ol \n" +
                            "JOIN ol.order o \n" +
                            "JOIN ol.productType pt \n" +
                            "WHERE i.cancelled = false \n" +
                            "AND pt = :productType \n" +
                            DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "i.documentTimestamp") +
                            " GROUP BY " + getHQLDateField("i.documentTimestamp"));
                    query.setParameter("productType", productType);
                    iterateResultSet(intervalArrayList, saleMap, query);
                }

                if (productType.isPurchasing()) {
                    map.put(categoryPurchase, purchaseMap);
                    // Purchases come from receipt events and are bucketed by the receipt
                    // document's timestamp, excluding cancelled receipt documents.
                    Query query = session.createQuery("SELECT \n" +
                            "SUM(ol.quantity.amount), \n" +
                            getHQLDateField("rd.documentTimestamp") + " \n" +
                            "FROM ReceiptEvent re \n" +
                            "JOIN re.orderLines ol\n" +
                            "JOIN re.receiptDocument rd\n" +
                            "JOIN re.order o\n" +
                            "WHERE rd.cancelled = false \n" +
                            DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "rd.documentTimestamp") +
                            " AND ol.productType = :productType \n" +
                            "GROUP BY " + getHQLDateField("rd.documentTimestamp"));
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
        validateProductSelected();
        // The metric name fills {0}, so a metric named kg gives "Amount [kg]" under the default
        // text.
        return I18n.i18n("ProductTypeStatisticsForm.RangeAxis", "Amount [{0}]",
                new Object[]{productType.getMetric().getName()});
    }

    @Override
    public void setData(ProductType data) {
        // The product and catalog product forms push their product in; the manual selector can
        // still pick another one.
        this.productType = data;
        // The form is reset after the new product is stored.
        resetForm();
    }

    @Override
    public String getTitle() {
        return I18n.i18n("ProductTypeStatisticsForm.Title", "Statistics");
    }


    @Override
    public boolean isDataMoney() {
        // Values are quantities in the product's metric, not money.
        return false;
    }

    @Override
    public String getEntityNameForReport() {
        validateProductSelected();
        return productType.getName();
    }

    private void validateProductSelected() {
        // A null product at any of its three call sites stops the action with a message to the
        // user instead of a NullPointerException.
        if (productType == null) {
            throw new UserException(I18n.i18n("ProductTypeStatisticsForm.PleaseSelectProduct",
                    "Please select product first and hit show button."));
        }
    }
}
