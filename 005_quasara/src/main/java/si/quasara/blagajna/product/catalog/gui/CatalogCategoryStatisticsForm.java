/*
 * Supplies chart data for one catalog category: net sale and purchase amounts per date over the
 * form's selected interval, counting products from the category and all its descendants.
 * getStatisticData opens its own session, reattaches the category given to setData, collects the
 * category tree, runs one HQL query over non-cancelled invoices and one over non-cancelled receipt
 * documents, and fills one date-to-amount map per localized legend label. setData must be called
 * before any method that reads the category.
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
     * Set through setData and replaced inside getStatisticData by the instance loaded in that
     * session; null until setData runs, when getEntityNameForReport would throw a
     * NullPointerException.
     */
    private CatalogCategory catalogCategory;

    @Override
    public Map<String, Map<Date, BigDecimal>> getStatisticData() {
        String categorySale = I18n.i18n("CatalogCategoryStatisticsForm.LegendSaleKey", "Sale excluding VAT");
        String categoryPurchase = I18n.i18n("CatalogCategoryStatisticsForm.LegendPurchaseKey", "Purchase excluding VAT");
        Map<String, Map<Date, BigDecimal>> map = new HashMap<>();
        Session session = HibernateUtils.createSession();
        try {

            // The field keeps the instance returned for this session, and the child walk below
            // uses it while the session is open.
            catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);
            ArrayList<DateTimeInterval> intervalArrayList = new ArrayList<>();
            // A single interval, the one chosen on the form, feeds both the HQL date condition and
            // iterateResultSet.
            intervalArrayList.add(getDateInterval());
            Map<Date, BigDecimal> saleMap = new HashMap<>();
            Map<Date, BigDecimal> purchaseMap = new HashMap<>();
            List<CatalogCategory> categories = new ArrayList<>();
            getChildrenCategoriesRecursively(categories, catalogCategory);
            // The map is registered before it is filled; iterateResultSet fills this same instance
            // later.
            map.put(categorySale, saleMap);

            // Sales come from non-cancelled invoices whose order lines have a product type listed
            // by some catalog product directly under one of the collected categories, grouped by
            // the date field of the invoice timestamp.
            Query saleQuery = session.createQuery(
                    "SELECT " + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n"
                    + getHQLDateField("i.documentTimestamp") + " \n"
                    + "FROM Invoice i \n"
                    + "JOIN i.orderLines ol \n"
                    + "JOIN ol.order o \n"
                    + "JOIN ol.productType pt \n"
                    + "WHERE i.cancelled = false \n"
                    + "AND pt.id IN (SELECT DISTINCT cp.productType.id FROM CatalogProduct cp WHERE cp.parentCatalogCategory IN (:catalogCategories)) \n"
                    + DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "i.documentTimestamp")
                    + " GROUP BY " + getHQLDateField("i.documentTimestamp"));

            // The list holds the category and every descendant, so amounts of subcategories are
            // included in the parent's chart.
            saleQuery.setParameterList("catalogCategories", categories);
            iterateResultSet(intervalArrayList, saleMap, saleQuery);

            map.put(categoryPurchase, purchaseMap);
            Query purchaseQuery = session.createQuery(
                    "SELECT \n"
                    + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n"
                    + getHQLDateField("rd.documentTimestamp") + " \n"
                    + "FROM ReceiptEvent re \n"
                    + "JOIN re.orderLines ol\n"
                    + "JOIN re.receiptDocument rd\n"
                    + "JOIN re.order o\n"
                    + "JOIN ol.productType pt \n"
                    + "WHERE rd.cancelled = false \n"
                    + DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "rd.documentTimestamp")
                    + "AND pt.id IN (SELECT DISTINCT cp.productType.id FROM CatalogProduct cp WHERE cp.parentCatalogCategory IN (:catalogCategories)) \n"
                    + "GROUP BY " + getHQLDateField("rd.documentTimestamp"));

            purchaseQuery.setParameterList("catalogCategories", categories);
            // Purchases read receipt events joined to their receipt document and order; the extra
            // true argument is the only difference from the sale call.
            iterateResultSet(intervalArrayList, purchaseMap, purchaseQuery, true);

        } finally {
            // Closed in finally so the session is released even when a query fails.
            session.close();
        }
        return map;
    }


    /**
     * Adds children before their parent, depth first: for A with child B, and B with child C, the
     * list becomes C, B, A. It recurses once per level, so the child links must form a tree.
     */
    private void getChildrenCategoriesRecursively(List<CatalogCategory> list, CatalogCategory category) {
        for (CatalogCategory cat : category.getChildCategories()) {
            getChildrenCategoriesRecursively(list, cat);
        }
        list.add(category);
    }

    @Override
    public String getRangeAxisLabel() {
        // Puts the currency symbol into the {0} placeholder, giving for example Amount [€] with
        // the default text.
        return I18n.i18n("CatalogCategoryStatisticsForm.RangeAxis", "Amount [{0}]", OrganizationUnitSettings.getInstance().getCurrency().getSymbol());
    }

    @Override
    public void setData(CatalogCategory data) {
        // Stored before resetForm, so anything resetForm triggers already sees the new category.
        this.catalogCategory = data;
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
        return catalogCategory.getName();
    }
}
