/*
 * Builds chart data for one party as two date-keyed series: sales and purchases. The sales series
 * sums the gross totals of non-cancelled invoices for orders whose purchaser is the party. The
 * purchase series sums receipt events on non-cancelled receipt documents for orders whose vendor
 * is the party. Both queries use the form's date interval and group by the same date expression,
 * and iterateResultSet fills each series map. setData must be called before getStatisticData or
 * getEntityNameForReport, because both read `party`.
 */
package si.quasara.blagajna.party.gui;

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
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.gui.EntityStatisticsForm;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Sale and purchase statistics for this party.
 */
public class PartyStatisticsForm extends EntityStatisticsForm<Party> {

    private Party party;

    @Override
    public Map<String, Map<Date, BigDecimal>> getStatisticData() {

        // The translated labels are the keys of the returned map, one per series.
        String categorySale = I18n.i18n("PartyStatisticsForm.LegendSaleKey", "Sale inc. VAT");
        String categoryPurchase = I18n.i18n("PartyStatisticsForm.LegendPurchaseKey", "Purchase inc. VAT");

        Map<String, Map<Date, BigDecimal>> data = new HashMap<String, Map<Date, BigDecimal>>();

        ArrayList<DateTimeInterval> intervals = new ArrayList<>();
        intervals.add(getDateInterval());

        Map<Date, BigDecimal> resultSale = new HashMap<Date, BigDecimal>();
        // Each series map is put into the result before it is filled, so it is returned even when
        // its query yields no rows.
        data.put(categorySale, resultSale);
        Map<Date, BigDecimal> resultPurchase = new HashMap<Date, BigDecimal>();
        data.put(categoryPurchase, resultPurchase);

        Session session = HibernateUtils.createSession();
        try {
            // The selected date expression is the same one used in GROUP BY, so each result row
            // holds one summed amount for one date bucket.
            Query q = session.createQuery("SELECT \n" +
                    Order.Hql.grossTotalWithBothDiscounts("o", "ol") +", \n" +
                    getHQLDateField("i.documentTimestamp") + " \n" +
                    "FROM Invoice i \n" +
                    "JOIN i.orderLines ol \n" +
                    "JOIN ol.order o \n" +
                    "JOIN o.purchaser pu \n" +
                    "JOIN pu.party p \n" +
                    "WHERE i.cancelled = false \n" +
                    DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervals, "i.documentTimestamp") +
                    " AND p = :party \n" +
                    "GROUP BY " + getHQLDateField("i.documentTimestamp"));

            q.setParameter("party", party);
            iterateResultSet(intervals, resultSale, q, false);

            // Purchases reach the party through the order's vendorParty, whereas sales went
            // through the purchaser's party.
            Query q2 = session.createQuery("SELECT \n" +
                    Order.Hql.grossTotalWithBothDiscounts("o", "ol") +", \n" +
                    getHQLDateField("rd.documentTimestamp") + " \n" +
                    "FROM ReceiptEvent re \n" +
                    "JOIN re.orderLines ol\n" +
                    "JOIN re.receiptDocument rd\n" +
                    "JOIN re.order o\n" +
                    "JOIN o.vendorParty p \n" +
                    "WHERE rd.cancelled = false \n" +
                    "AND p = :party \n" +
                    DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervals, "rd.documentTimestamp") + " " +
                    "GROUP BY " + getHQLDateField("rd.documentTimestamp"));

            q2.setParameter("party", party);
            iterateResultSet(intervals, resultPurchase, q2, true);

        } finally {
            // The session is closed after both queries, including when one of them throws.
            session.close();
        }

        return data;
    }

    @Override
    public String getRangeAxisLabel() {
        // The {0} placeholder is filled with the organization unit's currency symbol.
        return I18n.i18n("PartyStatisticsForm.RangeAxis", "Amount [{0}]", OrganizationUnitSettings.getInstance().getCurrency().getSymbol());
    }

    @Override
    public void setData(Party party) {
        this.party = party;
        // The party is stored before resetForm runs.
        resetForm();
    }

    @Override
    public String getTitle() {
        return getFormTitle();
    }

    public static String getFormTitle() {
        return I18n.i18n("PartyStatisticsForm.Title", "Statistics");
    }

    @Override
    public boolean isDataMoney() {
        return true;
    }

    @Override
    public String getEntityNameForReport() {
        // Throws a NullPointerException if setData has not been called.
        return party.getName();
    }
}
