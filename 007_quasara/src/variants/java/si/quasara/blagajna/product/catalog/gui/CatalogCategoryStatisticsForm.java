/*
 * Supplies two date-keyed amount series to the inherited statistics chart for one catalog
 * category. The first series is net sales from non-cancelled invoices and the second is net
 * purchases from non-cancelled receipt documents. Both are limited to product types listed under
 * the category or any of its descendants. setData stores the category and resets the form.
 * getStatisticData then reloads it in a new Hibernate session, gathers the category subtree, runs
 * both HQL queries over the form's date interval and fills the maps through iterateResultSet.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.sale.gui.EntityStatisticsForm;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

public class CatalogCategoryStatisticsForm extends EntityStatisticsForm<CatalogCategory> {
    /**
     * Set by setData and replaced with the session-loaded instance on each getStatisticData call;
     * getEntityNameForReport reads its name, so setData must come first.
     */
    private CatalogCategory catalogCategory;
    @Override
    public Map<String, Map<Date, BigDecimal>> getStatisticData() {
        String categorySale = I18n.i18n("CatalogCategoryStatisticsForm.LegendSaleKey", "Sale excluding VAT");
        String categoryPurchase = I18n.i18n("CatalogCategoryStatisticsForm.LegendPurchaseKey", "Purchase excluding VAT");
        // Keys are the localized legend labels; each value maps a date bucket to an amount.
        Map<String, Map<Date, BigDecimal>> map = new HashMap<String, Map<Date, BigDecimal>>();
        Session session = HibernateUtils.createSession();
        try
        {
            // Reloading into the open session lets the child categories be walked through it
            // below.
            catalogCategory = (CatalogCategory) HibernateUtils.loadInSession(session, catalogCategory);
            // Holds exactly one interval, the form's selected range, used both in the HQL date
            // condition and when iterating results.
            ArrayList<DateTimeInterval> intervalArrayList = new ArrayList<DateTimeInterval>();
            DateTimeInterval dateInterval = getDateInterval();
            intervalArrayList.add(dateInterval);
            Map<Date,BigDecimal> saleMap = new HashMap<Date, BigDecimal>();
            Map<Date,BigDecimal> purchaseMap = new HashMap<Date, BigDecimal>();
            List<CatalogCategory> categories = new ArrayList<CatalogCategory>();
            // Fills the list with the category and all its descendants, so it is never empty when
            // the queries bind it.
            getChildrenCategoriesRecursively(categories, catalogCategory);
            // The sale map is registered before it is filled; iterateResultSet fills it in place.
            map.put(categorySale, saleMap);
            // Groups rows by the date expression from getHQLDateField, with the amount expression
            // supplied by Order.Hql.netTotalWithBothDiscounts over the order and its lines.
            Query saleQuery = session.createQuery(
                    "SELECT " +
                            Order.Hql.netTotalWithBothDiscounts("o", "ol") +", " + // sales
                            getHQLDateField("i.documentTimestamp") + " " +         // date
                            "FROM Invoice i " +
                            "JOIN i.orderLines ol " +
                            "JOIN ol.order o " +
                            "JOIN ol.productType pt " +
                            "WHERE i.cancelled = false " +
                            "AND pt.id IN (SELECT DISTINCT cp.productType.id FROM CatalogProduct cp WHERE cp.parentCatalogCategory IN (:catalogCategories)) " +
                            DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList,
                                    "i.documentTimestamp") +
                            " GROUP BY " +
                            getHQLDateField("i.documentTimestamp")
            );
            // The IN subquery matches product types of catalog products whose parent is any
            // category in the subtree.
            saleQuery.setParameterList("catalogCategories", categories);
            iterateResultSet(intervalArrayList, saleMap, saleQuery);
            map.put(categoryPurchase, purchaseMap);
            // Unlike the sales query, this one joins through ReceiptEvent and takes its cancelled
            // flag and timestamp from the receipt document.
            Query purchaseQuery = session.createQuery(
                    "SELECT " +
                            Order.Hql.netTotalWithBothDiscounts("o", "ol") +
                            ", " + // purchases
                            getHQLDateField("rd.documentTimestamp") + " " +         // date
                            "FROM ReceiptEvent re " +
                            "JOIN re.orderLines ol " +
                            "JOIN re.receiptDocument rd " +
                            "JOIN re.order o " +
                            "JOIN ol.productType pt " +
                            "WHERE rd.cancelled = false " +
                            DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList,
                                    "rd.documentTimestamp") +
                            "AND pt.id IN (SELECT DISTINCT cp.productType.id FROM CatalogProduct cp " +
                            "WHERE cp.parentCatalogCategory IN (:catalogCategories)) " +
                            "GROUP BY " +
                            getHQLDateField("rd.documentTimestamp"));
            purchaseQuery.setParameterList("catalogCategories", categories);
            // The purchase series uses the overload with a trailing true, while the sales series
            // uses the one without it.
            iterateResultSet(intervalArrayList, purchaseMap, purchaseQuery, true);
        } finally {
            // Closed in finally so the session is released even when a query throws.
            session.close();
        }
        return map;
    }

    /**
     * Post-order walk: children are added before their parent, so a category A with child B and
     * grandchild C yields [C, B, A].
     */
    private void getChildrenCategoriesRecursively(List<CatalogCategory> list, CatalogCategory category) {
        for (CatalogCategory cat : category.getChildCategories()) {
            getChildrenCategoriesRecursively(list, cat);
        }
        list.add(category);
    }

    @Override
    public String getRangeAxisLabel() {
        // The organization unit's currency symbol fills the {0} placeholder, giving for instance
        // "Amount [€]".
        return I18n.i18n("CatalogCategoryStatisticsForm.RangeAxis", "Amount [{0}]", new Object[]{OrganizationUnitSettings.getInstance().getCurrency().getSymbol()});
    }

    @Override
    public void setData(CatalogCategory catalogCategory) {
        this.catalogCategory = catalogCategory;
        // The category is stored before resetForm so that the reset works with the new category.
        resetForm();
    }

    @Override
    public String getTitle() {
        return I18n.i18n("CatalogCategoryStatisticsForm.Title", "Statistics");
    }

    @Override
    public boolean isDataMoney() {
        return false;
    }

    @Override
    public String getEntityNameForReport() {
        // Reads the stored category, which is null until setData has been called.
        return catalogCategory.getName();
    }
}
