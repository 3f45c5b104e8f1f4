/*
 * Feeds a Jasper report of closed sales per workstation, with guest counts and averages.
 * getDataSource creates a data source whose constructor runs the static getIterator query. That
 * query builds SaleByGuestReportRow objects itself, so the data source only steps through them and
 * reads fields by getter name. getParameters fills the header, naming the chosen workstations or,
 * for a null or empty set, a localized all-workstations text.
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
import org.hibernate.Session;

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
		// Uses the same null-or-empty test as getIterator, so the header says all workstations
		// exactly when the query is unfiltered.
		parameters.put("workstations",
				(workstations == null || workstations.isEmpty()) ? I18n.i18n("SaleByGuestReport.AllWorkstations", "All workstations") : StringUtils.build(workstations, "\n", "\n", "name"));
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
			// The query is issued when the data source is constructed.
			iterator = getIterator(getSession(), dateInterval, workstations);
		}

		@Override
		public boolean next() throws JRException {
			if (!iterator.hasNext())
				return false;
			// The cast holds because the query's select is a constructor expression for
			// SaleByGuestReportRow.
			row = (SaleByGuestReportRow) iterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			return ReflectionUtils.getValueFromGetter(row, field.getName());
		}
	}

	/**
	 * Sums closed sales orders per workstation, split by the zzBool2 flag (foreign guests).
	 * An empty or null workstation set means all workstations.
	 */
	public static Iterator getIterator(Session session, DateTimeInterval dateInterval, Set<Workstation> workstations) {
		boolean showWorkstation = !(workstations == null || workstations.isEmpty());
		// COUNT gives the invoice count, and the CASE sum counts orders whose numberOfGuests is
		// zero or less. COALESCE puts a null zzBool2 in the same group as false, and the same
		// COALESCE in GROUP BY keeps the select and the grouping aligned. Example: orders with 2
		// guests and a null flag, 0 guests and false, and 4 guests and true give two rows. The
		// false row has 2 invoices, 2 guests and 1 without guests; the true row has 1 invoice, 4
		// guests and 0 without.
		Query query = session.createQuery("SELECT new si.quasara.blagajna.sale.gui.SaleByGuestReportRow(w.id, w.name, SUM(so.grossTotal.amount), COUNT(so.id), SUM(so.numberOfGuests), "
				+ "SUM(CASE WHEN so.numberOfGuests <= 0 THEN 1 ELSE 0 END), COALESCE(so.zzBool2,false)) FROM SalesOrder so JOIN so.workstation w WHERE so.status = 'CLOSED' "
				+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "so.createdTimestamp") + " " + (showWorkstation ? " AND w IN (:workstations) " : "")
				+ "GROUP BY w.id, w.name, COALESCE(so.zzBool2,false) ORDER BY w.name");
		// Binds the parameters introduced by the interval condition built from the same
		// dateInterval.
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
		if (showWorkstation)
			query.setParameterList("workstations", workstations);
		return query.iterate();
	}

}
