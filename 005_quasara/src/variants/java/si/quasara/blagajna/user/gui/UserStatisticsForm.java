/*
 * Supplies one user's sales for the statistics chart. It sums gross totals with both discounts of
 * non-cancelled invoices whose orders have the user's party as sales agent, grouped by date bucket
 * within the chosen interval. setData stores the user and resets the form. getStatisticData then
 * queries in its own session and returns one series under a translated legend key. Values are
 * money, with the axis labelled by the currency symbol.
 */
package si.quasara.blagajna.user.gui;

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
import si.quasara.blagajna.sale.gui.EntityStatisticsForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

public class UserStatisticsForm extends EntityStatisticsForm<User> {
    /**
     * Set only by setData. The query and the report name read its party, so both need setData
     * called first.
     */
    private User user;

    @Override
    public Map<String, Map<Date, BigDecimal>> getStatisticData() {
        final String categorySale = I18n.i18n("UserStatisticsForm.LegendSaleKey", "Sale inc. VAT");
        Map<String, Map<Date, BigDecimal>> map = new HashMap<String, Map<Date, BigDecimal>>();
        Session session = HibernateUtils.createSession();
        try {
            ArrayList<DateTimeInterval> intervalArrayList = new ArrayList<DateTimeInterval>();
            // A single-element list, because the interval condition helper and iterateResultSet
            // take a list.
            intervalArrayList.add(getDateInterval());
            Map<Date, BigDecimal> saleMap = new HashMap<Date, BigDecimal>();
            // Registered before the query runs; iterateResultSet fills saleMap in place.
            map.put(categorySale, saleMap);
            // Groups by the same date expression it selects, so each result row is one date bucket
            // with its summed total.
            final Query query = session.createQuery(
                    "SELECT \n"
                            + Order.Hql.grossTotalWithBothDiscounts("o", "ol")
                            + ", \n" + getHQLDateField("i.documentTimestamp")
                            + " \n"
                            + "FROM Invoice i \n"
                            + "JOIN i.orderLines ol \n"
                            + "JOIN ol.order o \n"
                            + "JOIN o.salesAgentParty p \n"
                            + "WHERE i.cancelled = false \n"
                            + "AND p = :party \n"
                            + DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "i.documentTimestamp")
                            + " "
                            + "GROUP BY " + getHQLDateField("i.documentTimestamp"));
            query.setParameter("party", user.getParty());
            iterateResultSet(intervalArrayList, saleMap, query);
        }
        finally {
            // Closed even when the query throws, in which case no map is returned.
            session.close();
        }
        return map;
    }

    @Override
    public String getRangeAxisLabel() {
        // {0} is filled with the organization unit's currency symbol.
        return I18n.i18n("UserStatisticsForm.RangeAxis", "Amount [{0}]",
                new Object[]{OrganizationUnitSettings.getInstance().getCurrency().getSymbol()});
    }

    // data model overrides

    @Override
    public void setData(User data) {
        user = data;
        resetForm();
    }

    @Override
    public String getTitle() {
        return I18n.i18n("UserStatisticsForm.Title", "Statistics");
    }

    @Override
    public boolean isDataMoney() {
        return true;
    }

    // rest

    @Override
    public String getEntityNameForReport() {
        return user.getParty().getName();
    }
}
