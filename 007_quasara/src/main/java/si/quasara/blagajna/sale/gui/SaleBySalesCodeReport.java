/*
 * Builds a Jasper report of closed sales orders summed per sales channel over one date interval,
 * optionally limited to selected organization units. The report class supplies the header
 * parameters. Each getDataSource call creates an inner data source that runs one aggregate HQL
 * query when it is constructed and then hands result rows to the report one at a time. Field
 * values are read from the current row through getters named after the report fields.
 */
package si.quasara.blagajna.sale.gui;

import java.util.ArrayList;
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
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

/**
 * Prodaja po prodajnih kanalih
 */
public class SaleBySalesCodeReport extends AbstractReportData {

    private DateTimeInterval dateInterval;
    private List<Party> selectedOrganizationUnits;

    /**
     * The selection list is kept as given; null and empty are treated alike, meaning no
     * organization-unit filter in both the header text and the query.
     */
    protected SaleBySalesCodeReport(DateTimeInterval dateInterval, List<Party> selectedOrganizationUnits) {
        super("/si/quasara/blagajna/sale/report/SaleBySalesCodeReport.jasper", I18n.i18n("SaleBySalesCodeReport.Title", "Sale by sales code"));

        this.dateInterval = dateInterval;
        this.selectedOrganizationUnits = selectedOrganizationUnits;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("includedDateIntervals", dateInterval.toLocalizedString());
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("noSalesCodeText", I18n.i18n("SaleBySalesCodeReport.noSalesCode", "No sales code"));
        // The joined names are computed twice, once for the visibility flag and once for the text,
        // so the flag is false exactly when no selection text is produced.
        parameters.put("showSelectedOrgUnitsText", !StringUtils.isEmptyOrNull(getSelectedOrgUnitsText()));
        parameters.put("selectedOrgUnitsText", getSelectedOrgUnitsText());
        return parameters;
    }

    private String getSelectedOrgUnitsText() {
        // Returning null rather than an empty string lets the caller treat a missing selection the
        // same as an empty one.
        if (selectedOrganizationUnits == null || selectedOrganizationUnits.isEmpty()) return null;
        List<String> orgUnitNames = new ArrayList<String>();
        for (Party orgUnit : selectedOrganizationUnits) {
            orgUnitNames.add(orgUnit.getName());
        }
        return  StringUtils.build(orgUnitNames, ", ");
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    private class MyDataSource implements JRDataSource {

        private Iterator<SaleBySalesCodeReportRow> iterator;
        private SaleBySalesCodeReportRow row;

        public MyDataSource() {
            // an empty selection means no filtering by organization unit
            boolean filterByOrgUnits = selectedOrganizationUnits != null && !selectedOrganizationUnits.isEmpty();
            // LEFT JOIN on the sales channel keeps orders without one; they fall into a single
            // group with null id and name, for which noSalesCodeText supplies a label. The date
            // condition is appended with its own leading AND, and its parameters must be bound
            // after the query is created.
            Query query = getSession().createQuery("SELECT new si.quasara.blagajna.sale.gui.SaleBySalesCodeReportRow(sc.id, sc.name, SUM(so.grossTotal.amount)) " +
                    		                       "FROM SalesOrder so " +
                                                   "LEFT JOIN so.salesChannel sc " +
                                                   "LEFT JOIN so.vendorParty ou " +
                                                   "WHERE so.status = 'CLOSED' " +
                                                   (filterByOrgUnits ? "AND ou IN (:orgUnits) " : "") +
                                                   DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "so.createdTimestamp") + " " +
                                                   "GROUP BY sc.id, sc.name " +
                                                   "ORDER BY sc.name");
            // orgUnits is bound only when the IN clause was added; binding a name that is absent
            // from the query string would fail.
            if (filterByOrgUnits) query.setParameterList("orgUnits", selectedOrganizationUnits);
            DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
            // The iterator is only advanced, never reset, so each data source instance supports a
            // single pass over the rows.
            iterator = query.iterate();
        }

        @Override
        public boolean next() throws JRException {
            if (iterator.hasNext()) {
                row = iterator.next();
                return true;
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            // Each report field name must match a getter on SaleBySalesCodeReportRow, because the
            // value is read by reflection.
            return ReflectionUtils.getValueFromGetter(row, jrField.getName());
        }
    }

}
