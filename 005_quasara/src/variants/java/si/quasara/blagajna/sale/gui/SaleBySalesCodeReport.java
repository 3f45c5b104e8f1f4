/*
 * Feeds a JasperReports template with the gross totals of CLOSED sales orders, summed per sc
 * within one date interval and optionally limited to selected units. The query builds
 * SaleBySalesCodeReportRow objects directly. The data source resolves each template field by
 * passing its name to ReflectionUtils.getValueFromGetter on the current row, so template field
 * names have to correspond to the row's getters.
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

public class SaleBySalesCodeReport extends AbstractReportData {

	private DateTimeInterval dateInterval;
	private List<Party> selectedOrganizationUnits;
	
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
		parameters.put("organization",  Party.currentOrganizationUnit().getName());
		parameters.put("noSalesCodeText", I18n.i18n("SaleBySalesCodeReport.noSalesCode", "No sales code"));
		// getSelectedOrgUnitsText returns null for a null or empty list, which turns this flag off
		// and leaves selectedOrgUnitsText null.
		parameters.put("showSelectedOrgUnitsText", !StringUtils.isEmptyOrNull(getSelectedOrgUnitsText()));
		parameters.put("selectedOrgUnitsText", getSelectedOrgUnitsText());
		return parameters;
	}
	
	private String getSelectedOrgUnitsText() {
		if(selectedOrganizationUnits != null && !selectedOrganizationUnits.isEmpty()) {
			List<String> orgUnitNames = new ArrayList<String>();
			for(Party orgUnit : selectedOrganizationUnits) {
				orgUnitNames.add(orgUnit.getName());
			}
			// Names are joined with ", ", for example "Shop A, Shop B".
			return StringUtils.build(orgUnitNames, ", ");
		}
		return null;
	}
	
	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource();
	}
	
	private class MyDataSource implements JRDataSource {
		
		private Iterator<SaleBySalesCodeReportRow> iterator;
		private SaleBySalesCodeReportRow row;

		public MyDataSource() {
			// The LEFT JOIN keeps orders without sc, which fall into one group with a null id and
			// name. noSalesCodeText is passed as a parameter for that case.
			Query query = getSession().createQuery(
					"SELECT new si.quasara.blagajna.sale.gui.SaleBySalesCodeReportRow(sc.id, sc.name, SUM(so.grossTotal.amount)) " +
					"FROM SalesOrder so LEFT JOIN so.salesChannel sc LEFT JOIN so.vendorParty ou " +
					"WHERE so.status = 'CLOSED' " +
					(selectedOrganizationUnits != null ? "AND ou IN (:orgUnits) " : "") +
					DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "so.createdTimestamp") + " " +
					"GROUP BY sc.id, sc.name " +
					"ORDER BY sc.name");
			// A null list omits the unit condition from the query, so orders of all units are
			// summed.
			if(selectedOrganizationUnits != null) query.setParameterList("orgUnits", selectedOrganizationUnits);
			DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			// Rows are consumed through this iterator one per next() call rather than being
			// collected into a list first.
			iterator = query.iterate();
		}
		
		@Override
		public boolean next() throws JRException {
			if(iterator.hasNext()) {
				row = iterator.next();
				return true;
			}
			return false;
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// The field name is used as the property to read, for example grossTotal calls
			// getGrossTotal.
			return ReflectionUtils.getValueFromGetter(row, jrField.getName());
		}
	}
}
