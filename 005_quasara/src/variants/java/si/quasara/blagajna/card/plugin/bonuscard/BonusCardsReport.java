/*
 * Builds the data for a Jasper report that sums each card's point changes within sorted date
 * intervals and the given organization units, optionally split per sales order and per product.
 * The constructors copy and sort the intervals; getParameters supplies the header values, and
 * getDataSource returns a MyDataSource that runs one HQL query when it is created. The report
 * engine then calls next() to step through the result rows and getFieldValue() to read columns by
 * field name from the current row.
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
    private List<DateTimeInterval> dateIntervals;
    private boolean specifyOrders;
    private boolean specifyProducts;
    private Collection<Long> orgUnitIds;

    /**
     * Wraps the single interval in a one-element collection and delegates to the main constructor.
     */
    public BonusCardsReport(DateTimeInterval dateInterval, boolean specifyOrders, boolean specifyProducts, Collection<Long> orgUnitIds) {
        this(Collections.singleton(dateInterval), specifyOrders, specifyProducts, orgUnitIds);
    }

    public BonusCardsReport(Collection<DateTimeInterval> dateIntervals, boolean specifyOrders, boolean specifyProducts, Collection<Long> orgUnitIds) {
        super("/si/quasara/blagajna/sale/report/BonusCardsReport.jasper", I18n.i18n("BonusCardsReport.Title", "Bonus cards report"));
        // Copying keeps the sort from changing the caller's collection; the sorted order is what
        // both the header text and the query condition use.
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.specifyOrders = specifyOrders;
        this.specifyProducts = specifyProducts;
        this.orgUnitIds = orgUnitIds;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        // The header lists the included intervals one per line, as text built from each interval's
        // localizedString.
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("specifyByOrders", specifyOrders);
        parameters.put("specifyByProducts", specifyProducts);
        return parameters;
    }

    public JRDataSource getDataSource() {
        // Every call builds a new data source, so every call runs the query again.
        return new MyDataSource();
    }

    /**
     * Each row is an Object[] whose columns follow the SELECT order; getFieldValue maps report
     * field names to those positions.
     */
    private class MyDataSource implements JRDataSource {
        private Iterator iterator;
        private Object[] row;

        public MyDataSource() {
            Query query = getSession().createQuery(new StringBuilder()
                    .append("SELECT c.cardId, c.pointBalance, p.name \n") // 0, 1, 2
                    .append(", SUM(CASE WHEN ce.pointChange > 0 THEN ce.pointChange ELSE 0 END) \n") // 3
                    .append(", SUM(CASE WHEN ce.pointChange <= 0 THEN ce.pointChange ELSE 0 END) \n") // 4
                    .append(specifyOrders ? ", so.number\n" : ", ''") // 5
                    .append(specifyProducts ? ", pt.name \n" : ", ''") // 6
                    .append("FROM CardEvent ce \n")
                    .append("JOIN ce.card c \n")
                    .append("LEFT JOIN c.party p \n")
                    .append("LEFT JOIN ce.salesOrder so \n")
                    .append(specifyProducts ? "LEFT JOIN so.orderLines ol \n" : "")
                    .append(specifyProducts ? "LEFT JOIN ol.productType pt \n" : "")
                    .append("WHERE so.vendorParty.id IN (:orgUnits) ")
                    .append(specifyProducts ? "AND NOT EXISTS (FROM OrderLine ol2 WHERE ol2.order = so AND ol2.productType = pt AND ol2.id < ol.id) " : "")
                    .append(DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "ce.timestamp"))
                    .append(" GROUP BY c.cardId, c.pointBalance, p.name \n")
                    .append(specifyOrders ? ", so.number " : "")
                    .append(specifyProducts ? ", pt.name " : "")
                    .append("ORDER BY c.cardId\n")
                    .append(specifyOrders ? ", so.number " : "")
                    .append(specifyProducts ? ", pt.name " : "")
                    .toString());
            // Binds the organization unit ids to the IN list; the interval parameters are bound by
            // the same helper that wrote their condition, so the names match.
            query.setParameterList("orgUnits", orgUnitIds);
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            // The query runs here, so the constructor needs the session returned by getSession.
            iterator = query.iterate();
        }

        public boolean next() throws JRException {
            if (!iterator.hasNext()) {
                return false;
            }
            // The row stays current for all getFieldValue calls until the next advance.
            row = (Object[]) iterator.next();
            return true;
        }

        public Object getFieldValue(JRField field) throws JRException {
            if ("cardId".equals(field.getName())) {
                return row[0];
            } else if ("cardPointBalance".equals(field.getName())) {
                // A card with no balance is reported as zero.
                return row[1] == null ? new BigDecimal(0) : row[1];
            } else if ("cardOwner".equals(field.getName())) {
                return row[2];
            } else if ("creditAmount".equals(field.getName())) {
                return row[3];
            } else if ("debitAmount".equals(field.getName())) {
                return row[4];
            } else if ("orderNumber".equals(field.getName())) {
                // The order number is returned as a String, and as null when orders are not split
                // or the event has no order.
                return specifyOrders && row[5] != null ? row[5].toString() : null;
            } else if ("productName".equals(field.getName())) {
                return specifyProducts ? row[6] : null;
            } else {
                return null;
            }
        }

    }
}
