/*
 * Builds the JasperReports parameters and data for a report of amended order lines. For each amend
 * event in a date interval and set of organization units, optionally limited to one user, it shows
 * the original line beside its replacement. The inner data source runs one HQL query when created
 * and serves the result rows in order, and getFieldValue maps each report field name to a column
 * of the current row. Events recorded as order splits are left out unless the constructor was
 * asked to include them.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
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
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class AmendOrderLinesReport extends AbstractReportData {

    private List<DateTimeInterval> dateIntervals;
    private User user;
    private Collection<Party> organizationUnits;
    private boolean includeOrderSplitEvents;

    /**
     * The single interval becomes a one-element list, the form the shared date-interval helpers
     * take. A null user means the report covers all users.
     */
    public AmendOrderLinesReport(DateTimeInterval dateInterval,
            Collection<Party> organizationUnits, User user,
            boolean includeOrderSplitEvents) {
        super("/si/quasara/blagajna/sale/report/AmendOrderLinesReport.jasper",
                I18n.i18n("AmendOrderLinesReport.Title",
                    "Amend order lines report"));
        this.dateIntervals = Collections.singletonList(dateInterval);
        this.organizationUnits = organizationUnits;
        this.user = user;
        this.includeOrderSplitEvents = includeOrderSplitEvents;
    }

    @Override
    public Map<String, Object> getParameters() {
        // The user parameter reads "All users" when no user was chosen; otherwise it is the
        // localized "User: " label followed by that user's public name.
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (user == null) {
            parameters.put("user", I18n.i18n("AmendOrderLinesReport.AllUsers", "All users"));
        } else {
            parameters.put("user", I18n.i18n("AmendOrderLinesReport.User",
                            "User: ") + user.getPublicName());
        }
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        // StringUtils.build joins the organization units from their "name" property and the
        // intervals from their "localizedString" property, using newline arguments.
        parameters.put("allOrgUnits", StringUtils.build(organizationUnits,
                "\n", "\n", "name"));
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals,
                "\n", "\n", "localizedString"));
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        return parameters;
    }

    /**
     * Delegates unchanged to AbstractReportData.
     */
    @Override
    public JasperReport getReport() throws JRException {
        return super.getReport();
    }

    /**
     * Each call creates a new data source and so runs the query again.
     */
    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    /**
     * Row columns by index: 0 user id, 1 user party name, 2 order number, 3 reason, 4 event id, 5
     * timestamp. Columns 6 to 8 hold the original product, quantity and gross, and 9 to 11 the
     * same for the new line.
     */
    private class MyDataSource implements JRDataSource {

        private Iterator iterator;
        private Object[] row;
        private List<Object> rows;

        public MyDataSource() {
            // The theta join on SalesOrder so, matched by id to the event's order, gives the
            // gross-total expression the sales order alias it takes beside each line alias. The
            // new line is left-joined, so events without a new line keep their row, with nulls in
            // columns 9 to 11. Rows are sorted by user id and then order id.
            Query query = getSession().createQuery(
                    "SELECT u.id, up.name, so.number, "
                    + "ao.reason, ao.id, ao.timestamp, ol.productName, "
                    + "ol.quantity, " + OrderLine.Hql.grossTotalWithBothDiscounts("so", "ol") + "," 
                    + "nl.productName, "
                    + "nl.quantity, "
                    + OrderLine.Hql.grossTotalWithBothDiscounts("so", "nl") + " "
                    + "FROM AmendOrderLineEvent ao, SalesOrder so "
                    + "JOIN ao.order o "
                    + "LEFT OUTER JOIN ao.newOrderLine nl "
                    + "JOIN ao.originalOrderLine ol "
                    + "JOIN ao.user u "
                    + "JOIN u.party up "
                    + "WHERE so.id = o.id "
                    + "AND o.vendorParty IN (:organizationUnits) "
                    + getReasonCondition()
                    + DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "ao.timestamp") + " "
                    + (user != null ? "AND u = :user " : "")
                    + "ORDER BY u.id, so.id");
            // Bound to match the query text: the interval parameters always, the user only when
            // the user clause was added.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            if (user != null) {
                query.setParameter("user", user);
            }
            query.setParameterList("organizationUnits", organizationUnits);
            // The results are loaded fully into a list at construction, so this data source uses
            // the session only here.
            rows = query.list();
            iterator = rows.iterator();
        }
        
        @Override
        public boolean next() throws JRException {
            // Returns false after the last row, which ends the report.
            if (iterator.hasNext()) {
                row = (Object[]) iterator.next();
                return true;
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            if ("userId".equals(field.getName())) {
                return row[0];
            };
            if ("userName".equals(field.getName())) {
                return row[1];
            };
            if ("orderId".equals(field.getName())) {
                // The order number and the original product name go through toString, so they must
                // be non-null here.
                return row[2].toString();
            };
            if ("reason".equals(field.getName())) {
                return row[3] == null ? null : row[3];
            };
            if ("amendOrderId".equals(field.getName())) {
                return row[4];
            };
            if ("amendOrderTimestamp".equals(field.getName())) {
                // The timestamp is formatted to text here instead of being passed on as a Date.
                return I18n.i18n((Date)row[5], DateFormatKey.SHORT_DATETIME);
            };
            if ("originalProductName".equals(field.getName())) {
                return row[6].toString();
            };
            if ("originalQuantity".equals(field.getName())) {
                return row[7];
            };
            if ("originalGrossTotal".equals(field.getName())) {
                // Gross totals arrive as BigDecimal and are wrapped in Money; the new-line total
                // stays null when there is no new line.
                return new Money((BigDecimal)row[8]);
            };
            if ("newProductName".equals(field.getName())) {
                // With no new line, the reason picks the text; a null reason reads as a deletion.
                return row[9] == null ? 
                        getDeletionTypeString((String) row[3]) : row[9].toString();
            };
            if ("newQuantity".equals(field.getName())) {
                return row[10] == null ? null : row[10];
            };
            if ("newGrossTotal".equals(field.getName())) {
                return row[11] == null ? null :
                    new Money((BigDecimal)row[11]);
            };
            // Unknown field names yield null.
            return null;
        }

        /**
         * Matches the exact reason text "Split order", the same literal the query filter uses; any
         * other reason, or none, reads as a deletion.
         */
        private String getDeletionTypeString(String reason) {
            return "Split order".equals(reason) ? I18n.i18n("AmendOrderLinesReport.RowMoved.SplitOrder", 
                            "Moved because of order split") : 
                    I18n.i18n("AmendOrderLinesReport.RowDeleted", 
                            "Order line deleted");
        }

        private String getReasonCondition() {
            // The IS NULL test is needed because a null reason fails the != comparison in SQL,
            // which would otherwise drop events without a reason. Example: with
            // includeOrderSplitEvents false, reasons null and "Price" stay, while "Split order"
            // goes.
            return includeOrderSplitEvents ? "" : " AND (ao.reason IS NULL OR ao.reason != 'Split order') ";
        }
        
    }

}
