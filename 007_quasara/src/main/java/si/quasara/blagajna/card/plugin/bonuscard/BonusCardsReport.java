/*
 * Builds the bonus card points report: for the given date intervals and vendor organization units,
 * it sums each card's positive and non-positive point changes, optionally split by sales order and
 * by product. The constructor keeps a sorted copy of the intervals, which feed both the header
 * text in getParameters and the query filter. getDataSource hands JasperReports a new
 * MyDataSource, which runs the HQL query when it is constructed. The engine then walks the rows
 * through next and getFieldValue, reading fields by fixed column position.
 */
package si.quasara.blagajna.card.plugin.bonuscard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class BonusCardsReport extends AbstractReportData {
    /**
     * Kept sorted, so the header lists the intervals in the same order as the query condition
     * built from them.
     */
    private List<DateTimeInterval> dateIntervals;
    private boolean specifyOrders;
    private boolean specifyProducts;
    private Collection<Long> orgUnitIds;

    /**
     * Wraps the single interval in a one-element set and delegates, so both constructors share one
     * setup path.
     */
    public BonusCardsReport(DateTimeInterval dateInterval, boolean specifyOrders, boolean specifyProducts,
                            Collection<Long> orgUnitIds) {
        this(Collections.singleton(dateInterval), specifyOrders, specifyProducts, orgUnitIds);
    }

    public BonusCardsReport(Collection<DateTimeInterval> dateIntervals, boolean specifyOrders, boolean specifyProducts,
                            Collection<Long> orgUnitIds) {
        super("/si/quasara/blagajna/sale/report/BonusCardsReport.jasper", I18n.i18n("BonusCardsReport.Title", "Bonus cards report"));
        // The copy is needed because Collections.sort takes only a List, while the caller may pass
        // any Collection, such as the immutable singleton set from the other constructor.
        this.dateIntervals = new ArrayList<>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.specifyOrders = specifyOrders;
        this.specifyProducts = specifyProducts;
        // Kept as given and bound to the query only when a data source is created, so later
        // changes to the caller's collection still reach the report.
        this.orgUnitIds = orgUnitIds;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // The print date is formatted at the moment the parameters are requested, not when the
        // report object is built.
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        // Shows the current organization unit's name, which need not be one of the units in
        // orgUnitIds.
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("specifyByOrders", specifyOrders);
        parameters.put("specifyByProducts", specifyProducts);
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // Each call runs the query again, because a data source's iterator can be read only once.
        return new MyDataSource();
    }

    private class MyDataSource implements JRDataSource {
        private Iterator iterator;
        private Object[] row;

        public MyDataSource() {
            // When a split is off, '' fills its column so indexes 5 and 6 stay fixed for
            // getFieldValue. GROUP BY and ORDER BY must list the same optional columns as SELECT.
            // Credit sums positive changes and debit sums the rest: +10, -3, +5 give 15 and -3.
            // With products, each event joins the first line of each product of its order, so its
            // change counts once in every product group of its order. Events with no sales order
            // never match the vendor filter.
            Query query = getSession().createQuery(""
                            + "SELECT c.cardId, c.pointBalance, p.name \n"
                            + ", SUM(CASE WHEN ce.pointChange > 0 THEN ce.pointChange ELSE 0 END) \n"
                            + ", SUM(CASE WHEN ce.pointChange <= 0 THEN ce.pointChange ELSE 0 END) \n"
                            + (specifyOrders ? ", so.number\n" : ", ''")
                            + (specifyProducts ? ", pt.name \n" : ", ''")
                            + "FROM CardEvent ce \n"
                            + "JOIN ce.card c \n"
                            + "LEFT JOIN c.party p \n"
                            + "LEFT JOIN ce.salesOrder so \n"
                            + (specifyProducts ? "LEFT JOIN so.orderLines ol \n" : "")
                            + (specifyProducts ? "LEFT JOIN ol.productType pt \n" : "")
                            + "WHERE so.vendorParty.id IN (:orgUnits) "
                            + (specifyProducts ? "AND NOT EXISTS (FROM OrderLine ol2 WHERE ol2.order = so AND ol2.productType = pt AND ol2.id < ol.id) " : "")
                            + DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "ce.timestamp")
                            + " GROUP BY c.cardId, c.pointBalance, p.name \n"
                            + (specifyOrders ? ", so.number " : "")
                            + (specifyProducts ? ", pt.name " : "")
                            + "ORDER BY c.cardId\n"
                            + (specifyOrders ? ", so.number " : "")
                            + (specifyProducts ? ", pt.name " : "")

            );
            // This binds the ids to the :orgUnits placeholder used in the WHERE clause.
            query.setParameterList("orgUnits", orgUnitIds);
            // This must receive the same interval list that built the date condition, so that
            // every parameter the condition names gets a value.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            iterator = query.iterate();
        }

        @Override
        public boolean next() throws JRException {
            // The end of the rows is reported as false, and row then keeps the last row read.
            if (!iterator.hasNext()) {
                return false;
            }
            // Each result of this multi-column select is an Object[] whose positions follow the
            // SELECT list.
            row = (Object[]) iterator.next();
            return true;
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            if ("cardId".equals(jrField.getName())) {
                return row[0];
            } else if ("cardPointBalance".equals(jrField.getName())) {
                // A card with no point balance is shown as 0 instead of null.
                return row[1] == null ? new BigDecimal(0) : row[1];
            } else if ("cardOwner".equals(jrField.getName())) {
                return row[2];
            } else if ("creditAmount".equals(jrField.getName())) {
                return row[3];
            } else if ("debitAmount".equals(jrField.getName())) {
                return row[4];
            } else if ("orderNumber".equals(jrField.getName())) {
                // With the order split off, column 5 holds the '' filler, which is returned as
                // null so no order number appears. A present number is turned into a String.
                return specifyOrders && row[5] != null ? row[5].toString() : null;
            } else if ("productName".equals(jrField.getName())) {
                return specifyProducts ? row[6] : null;
            }
            return null;
        }
    }
}
