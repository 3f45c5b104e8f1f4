/*
 * Supplies the Jasper sale-by-guest report with header parameters and a data source of
 * per-workstation totals for closed sales orders in the chosen interval. The form creates it with
 * a date interval and an optional set of workstations, which both getParameters and the data
 * source read. The data source runs one HQL aggregate query when it is constructed. It then hands
 * Jasper one SaleByGuestReportRow per next call and answers each field lookup through the matching
 * getter on the current row.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class SaleByGuestReport extends AbstractReportData {

    private DateTimeInterval dateInterval;
    private Set<Workstation> workstations;

    public SaleByGuestReport(DateTimeInterval dateInterval, Set<Workstation> workstations) {
        super("/si/quasara/blagajna/sale/report/SaleByGuestReport.jasper", I18n.i18n("SaleByGuestReport.Title", "Sale by guest report"));

        this.dateInterval = dateInterval;
        this.workstations = workstations;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        // A null or empty set means no workstation filter, so the header reads all workstations;
        // otherwise the workstation names are joined with newlines.
        parameters.put("workstations", workstations == null || workstations.isEmpty() ? I18n.i18n("SaleByGuestReport.AllWorkstations", "All workstations")
                : StringUtils.build(workstations, "\n", "\n", "name"));
        parameters.put("includedDateIntervals", dateInterval.toLocalizedString());
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("showIt", true);

        return parameters;
    }

    @Override
    public JasperReport getReport() throws JRException {
        return super.getReport();
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    private class MyDataSource implements JRDataSource {

        private Iterator iterator;
        private SaleByGuestReportRow row;

        public MyDataSource() {
            // Same null-or-empty rule as the header; the IN clause and its parameter binding must
            // be added together, because a named parameter that appears in the query text must
            // also be set.
            boolean showWorkstation = !(workstations == null || workstations.isEmpty());

            // For each workstation the row gets the gross total, the order count, the sum of
            // guests and the number of orders with zero or negative guests; for example, orders
            // with 2, 0 and 3 guests give a guest sum of 5 and a count of 1.
            Query query = getSession().createQuery(
                    "SELECT new si.quasara.blagajna.sale.gui.SaleByGuestReportRow(w.id, w.name, SUM(so.grossTotal.amount), COUNT(so.id), SUM(so.numberOfGuests), SUM(CASE WHEN so.numberOfGuests <= 0 THEN 1 ELSE 0 END)) "
                    + "FROM SalesOrder so JOIN so.workstation w "
                    + "WHERE so.status = 'CLOSED' " + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "so.createdTimestamp")
                    + " " + (showWorkstation ? " AND w IN (:workstations) " : "")
                    + "GROUP BY w.id, w.name "
                    + "ORDER BY w.name");
            // Binds the parameters that createDateIntervalCondition wrote into the query text, so
            // both calls must use the same interval.
            DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
            if(showWorkstation) {
                query.setParameterList("workstations", workstations);
            }

            // The query runs once here; Jasper then walks this iterator through next, one row at a
            // time.
            this.iterator = query.iterate();
        }

        @Override
        public boolean next() throws JRException {
            if(iterator.hasNext()) {
                // Each call replaces the current row, so getFieldValue reads the row set by the
                // latest successful next.
                this.row = (SaleByGuestReportRow) iterator.next();
                return true;
            }

            return false;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Jasper field names must equal SaleByGuestReportRow property names, because the value
            // comes from the getter of that name; before the first next the row is still null.
            return ReflectionUtils.getValueFromGetter(row, field.getName());
        }

    }
}
