/*
 * Feeds the tips report with a JasperReports data source and header parameters, built from tip
 * statistics for the selected organization units over a date interval. The report form passes the
 * units and interval in, and getDataSource builds MyDataSource. Its constructor loads all rows at
 * once, grouped by unit. The report engine then pulls them by calling next and reading fields from
 * the current row. Each row is labelled with the tip plug-in's payment method or with the default
 * payment method.
 */
package si.quasara.blagajna.sale.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.statistics.TipCalculations;
import si.quasara.blagajna.statistics.TipStatisticRow;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class TipsReport extends AbstractReportData {

	private DateTimeInterval dateInterval;
	private Collection<Party> organizationUnits;

	public TipsReport(Collection<Party> organizationUnits, DateTimeInterval dateInterval) {
		super("/si/quasara/blagajna/sale/report/TipsReport.jasper",
				I18n.i18n("TipsReport.Title", "Tips report"),
				dateInterval);
		this.dateInterval = dateInterval;
		this.organizationUnits = organizationUnits;
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();

		// Computed from the default party's sub units, not from the units selected for this
		// report, so it does not change with what the user picks.
		boolean hasMultipleOrgUnits = PartyUtils.findSubUnits(Party.defaultParty()).size() > 1;
		parameters.put("hasMultipleOrgUnits", hasMultipleOrgUnits);
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("includedDateIntervals", dateInterval.toLocalizedString());
		parameters.put("organization", Party.currentOrganizationUnit().getName());
		// Names of the selected units, passed to StringUtils.build with newline strings to form a
		// multi-line list.
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));

		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource(getSession());
	}

	/**
	 * Walks two levels: an iterator over units and, inside the current unit, an iterator over its
	 * rows. processingOrgUnit and processingRow hold the position that getFieldValue reads.
	 */
	private class MyDataSource implements JRDataSource {

		private final PaymentPluginMethod paymentMethod;
		private final PaymentMethod cashPaymentMethod;
		private Iterator<Map.Entry<Party, List<TipStatisticRow>>> orgUnitIterator;
		private Iterator<TipStatisticRow> rowIterator;
		private Party processingOrgUnit;
		private TipStatisticRow processingRow;

		public MyDataSource(Session session) {
			List<PaymentMethod> paymentMethods = PaymentPluginsHelper.getTransitionalPaymentPluginWithTipSupportPaymentMethods();

			// Exactly one tip-capable method is required, so an empty list fails here just as a
			// list of several does.
			if (paymentMethods.size() != 1) {
				throw new UserException("Multiple tip payments are not supported in this report");
			}

			// A tip-capable plug-in that is not in use has no payment method yet: its place in the list is null.
			paymentMethod = paymentMethods.get(0) == null ? null
					: PaymentPluginsHelper.getPluginByCode(paymentMethods.get(0).getCode()).getPaymentPluginMethod();
			// Rows whose tip did not come from the POS terminal are labelled with this default
			// method's name.
			cashPaymentMethod = GlobalSettings.getInstance().getDefaultPaymentMethod();

			// All rows are loaded once here and next only iterates the resulting map, so the map's
			// order decides the order in which units appear.
			Map<Party, List<TipStatisticRow>> rowsByOrgUnit =
					TipCalculations.getTipStatisticRows(session, dateInterval, paymentMethods,
							new ArrayList<>(organizationUnits));

			orgUnitIterator = rowsByOrgUnit.entrySet().iterator();
		}

		@Override
		public boolean next() throws JRException {
			// Moves to the next unit when no unit has been started yet or the current one is used
			// up.
			if (rowIterator == null || !rowIterator.hasNext()) {
				if (orgUnitIterator.hasNext()) {
					Map.Entry<Party, List<TipStatisticRow>> orgUnitEntry = orgUnitIterator.next();
					processingOrgUnit = orgUnitEntry.getKey();
					rowIterator = orgUnitEntry.getValue().iterator();
					// skip organization units without rows
					if (!rowIterator.hasNext()) {
						// Recursion skips units with empty lists. For example, with unit A having
						// no rows and unit B having two, the first call takes A, finds nothing,
						// recurses into B and returns B's first row.
						return next();
					}
				} else {
					// Ends the data source; later calls keep returning false because both
					// iterators stay exhausted.
					return false;
				}
			}
			processingRow = rowIterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			if ("orgUnitId".equals(field.getName())) {
				return processingOrgUnit.getId();
			} else if ("orgUnitName".equals(field.getName())) {
				return processingOrgUnit.getName();
			} else if ("user".equals(field.getName())) {
				// A row without a user gives null instead of a name.
				return processingRow.getUser() == null ? null : processingRow.getUser().getPublicName();
			} else if ("tipTotal".equals(field.getName())) {
				return processingRow.getTipTotal();
			} else if ("tipPaymentsTotal".equals(field.getName())) {
				return processingRow.getTipPaymentsTotal();
			} else if ("tipPercentage".equals(field.getName())) {
				// Returned as text: the percentage's string form with a percent sign appended, so
				// 15 becomes "15%".
				return processingRow.getTipPercentage() + "%";
			} else if ("paymentMethodName".equals(field.getName())) {
				// Tips from the terminal take the plug-in method's name, and every other tip type
				// takes the default method's name.
				if (processingRow.getTipType().equals(TipCalculations.TipType.FROM_POS_TERMINAL)) {
					return paymentMethod.getName();
				} else {
					return cashPaymentMethod.getName();
				}
			}
			return null;
		}

	}

}
