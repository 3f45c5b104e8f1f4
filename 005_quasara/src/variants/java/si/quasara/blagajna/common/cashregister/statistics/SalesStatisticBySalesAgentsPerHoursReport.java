/*
 * Builds a report of gross sales per sales agent per clock hour, grouped by agent, with a subtotal
 * for each agent and a grand total. The constructor sets up the DynamicJasper layout and then
 * creates the data source. The data source runs one HQL aggregate query and reads it to the end
 * right away, turning each row into a summary and adding zero-amount summaries for hours with no
 * sales between an agent's consecutive rows. getJasperPrint fills the report, and each column's
 * value is read through the summary getter whose name matches the field.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.ColumnProperty;
import ar.com.fdvs.dj.domain.DJCalculation;
import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.builders.GroupBuilder;
import ar.com.fdvs.dj.domain.constants.Border;
import ar.com.fdvs.dj.domain.constants.GroupLayout;
import ar.com.fdvs.dj.domain.constants.HorizontalAlign;
import ar.com.fdvs.dj.domain.constants.Page;
import ar.com.fdvs.dj.domain.entities.DJGroup;
import ar.com.fdvs.dj.domain.entities.DJGroupVariable;
import ar.com.fdvs.dj.domain.entities.columns.AbstractColumn;
import ar.com.fdvs.dj.domain.entities.columns.PropertyColumn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperPrint;

import org.hibernate.Query;
import org.hibernate.Session;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.gui.MgColumnBuilder;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ReflectionUtils;

public class SalesStatisticBySalesAgentsPerHoursReport {
	private DynamicReport dynamicReport;
	/**
	 * Holds one iterator that next() consumes and never resets, so it is filled once per report
	 * instance.
	 */
	private MyDataSource dataSource;
	/**
	 * Used only by collectData, which runs while the constructor is still executing.
	 */
	private Session session;
	private final int FONT_SIZE = 8;
	/**
	 * Shared by the detail column, the agent group footer sum and, through the subclass below, the
	 * grand total.
	 */
	private MyGrossTotalStyle grossTotalStyle = new MyGrossTotalStyle(FONT_SIZE);
	private MyGrandTotalSumStyle grandTotalSumStyle = new MyGrandTotalSumStyle(FONT_SIZE);


	public SalesStatisticBySalesAgentsPerHoursReport(SalesInterval salesInterval, Session session) throws ClassNotFoundException, ColumnBuilderException {
		this.session = session;

		// first create the report
		MgFastReportBuilder drb = new MgFastReportBuilder();
		drb.setTitle(I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.Title", "Sales statistic by sales agents per hours report"), false);
		drb.setPageSizeAndOrientation(new Page(1500, 226, true));
		Style titleStyle = new MgFastReportBuilder.TitleStyle();
		Style detailStyle = new MgFastReportBuilder.DetailStyle(FONT_SIZE);
		Style headerStyle = new MgFastReportBuilder.GroupHeaderStyle(FONT_SIZE);
		drb.setDefaultStyles(titleStyle, null, headerStyle, detailStyle);
		drb.setMargins(30, 20, 10, 10);
		// add columns
		AbstractColumn salesAgentColumn = MgColumnBuilder.getNew().setColumnProperty("salesAgentName", String.class.getName()).setTitle(OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.Waiter", "Waiter") : I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.SalesAgent", "Sales agent")).build();
		drb.addColumn(salesAgentColumn);
		// Filled from getHourOfDayIntervalString, for example "09:00 - 10:00".
		drb.addColumn(I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.HourOfDay", "Hour of day"), "hourOfDayIntervalString", String.class, 80);
		// Declares grossTotalAmount as a BigDecimal field, so getFieldValue asks
		// getGrossTotalAmount for it.
		drb.addField(new ColumnProperty("grossTotalAmount", BigDecimal.class));
		AbstractColumn grossTotalColumn = MgColumnBuilder.getNew().setMoneyColumnProperty("grossTotalAmount").setTitle(I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.GrossTotal", "Gross total")).setWidth(126).setStyle(grossTotalStyle).setHeaderStyle(new MyGrossTotalHeaderStyle(FONT_SIZE)).build();
		drb.addColumn(grossTotalColumn);
		// add subtotals and their text formatters
		MgFastReportBuilder.MoneySumFooterFormatter moneySumFooterFormatter = new MgFastReportBuilder.MoneySumFooterFormatter();

		// Sums the gross total column over the rows of one group and formats the result as money
		// in the group footer.
		DJGroupVariable grossTotalSum = new DJGroupVariable(grossTotalColumn, DJCalculation.SUM, grossTotalStyle, moneySumFooterFormatter);

		// group by sales agent
		GroupBuilder gb = new GroupBuilder();
		// A new group starts whenever the agent name changes between rows, so the rows must arrive
		// sorted by agent, as the query's ORDER BY ensures.
		DJGroup g1 = gb.setCriteriaColumn((PropertyColumn) salesAgentColumn)
				.addFooterVariable(grossTotalSum).setFooterHeight(20, true).setGroupLayout(GroupLayout.VALUE_IN_HEADER).build();
		drb.addGroup(g1);
		// add grand total footer
		drb.addGlobalFooterVariable(grossTotalColumn, DJCalculation.SUM, grandTotalSumStyle, new MgFastReportBuilder.MoneyGrandTotalFormatter()).setGrandTotalLegend(""); // empty text - we use money formatter for display
		dynamicReport = drb.build();
		// Created last because it runs the query at once, using the session stored above.
		dataSource = new MyDataSource(salesInterval);
	}

	/**
	 * Grand total style: right-aligned like the detail values, with a one-point bottom border.
	 */
	public static class MyGrandTotalSumStyle extends MyGrossTotalStyle {
		public MyGrandTotalSumStyle(int fontSize) {
			super(fontSize);
			setBorderBottom(Border.PEN_1_POINT);
			setHorizontalAlign(HorizontalAlign.RIGHT);
		}
	}

	public static class MyGrossTotalSumStyle extends MyGrossTotalStyle {
		public MyGrossTotalSumStyle(int fontSize) {
			super(fontSize);
			setBorderBottom(Border.NO_BORDER);
		}
	}

	public static class MyGrossTotalStyle extends MgFastReportBuilder.DetailStyle {
		public MyGrossTotalStyle(int fontSize) {
			super(fontSize);
			setHorizontalAlign(HorizontalAlign.RIGHT);
		}
	}

	private class MyGrossTotalHeaderStyle extends MgFastReportBuilder.GroupHeaderStyle {
		public MyGrossTotalHeaderStyle(int fontSize) {
			super(fontSize);
			setHorizontalAlign(HorizontalAlign.RIGHT);
		}
	}

	/**
	 * Uses the data source built in the constructor; a second call finds its iterator already
	 * exhausted.
	 */
	public JasperPrint getJasperPrint() throws JRException {
		return DynamicJasperHelper.generateJasperPrint(dynamicReport, new ClassicLayoutManager(), dataSource);
	}

	private class MyDataSource implements JRDataSource {
		private List<ReportDataSummary> data = new ArrayList<>();
		private Iterator<ReportDataSummary> itt;
		private ReportDataSummary currentSummary;

		public MyDataSource(SalesInterval salesInterval) {
			itt = collectData(salesInterval);
		}

		private Iterator<ReportDataSummary> collectData(SalesInterval salesInterval) {
			// prepare query
			Currency defaultCurrency = OrganizationUnitSettings.getInstance().getCurrency();
			// Sums invoice gross amounts, each converted to the organization's default currency by
			// the database function get_currency_exchange_rate at the invoice timestamp. It makes
			// one row per agent per calendar hour and skips cancelled orders and cancelled
			// invoices. Ordering by agent and then by year, month, day and hour lets the loop
			// below find hour gaps by comparing adjacent rows.
			Query query = session.createQuery(new StringBuilder("SELECT sap, extract(year from i.documentTimestamp), extract(month from i.documentTimestamp), extract(day from i.documentTimestamp), extract(hour from i.documentTimestamp), SUM(i.grossTotal.amount * get_currency_exchange_rate(i.grossTotal.currency, '").append(defaultCurrency.getCode()).append("', i.documentTimestamp)) ")
					.append("FROM Invoice i ")
					.append("JOIN i.order o ")
					.append("JOIN o.salesAgentParty sap ")
					.append(DateTimeInterval.Hql.createDateIntervalCondition("WHERE", salesInterval.getDateInterval(), "i.documentTimestamp"))
					.append("AND o.status != 'CANCELLED' ")
					.append("AND i.cancelled = false ")
					.append("GROUP BY sap, extract(year from i.documentTimestamp), extract(month from i.documentTimestamp), extract(day from i.documentTimestamp), extract(hour from i.documentTimestamp) ")
					.append("ORDER BY sap, extract(year from i.documentTimestamp), extract(month from i.documentTimestamp), extract(day from i.documentTimestamp), extract(hour from i.documentTimestamp) ")
					.toString());
			// Binds the parameters used by the date interval condition appended to the query.
			DateTimeInterval.Hql.setQueryParameters(query, salesInterval.getDateInterval());
			// run query - one row per sales agent and hour with the total amount
			Iterator itt = query.iterate();
			if (itt == null) return null;
			ReportDataSummary previousSummary = null;
			while (itt.hasNext()) {
				Object[] row = (Object[]) itt.next();

				// Column order follows the SELECT: agent entity, year, month, day, hour and the
				// converted sum.
				Party salesAgent = (Party) row[0];
				Integer year = (Integer) row[1];
				Integer month = (Integer) row[2];
				Integer day = (Integer) row[3];
				Integer hourOfDay = (Integer) row[4];
				BigDecimal amount = (BigDecimal) row[5];
				// The extracted month is 1-based and is passed in minus one. The date holds only
				// the day, and the hour is kept separately in TimeOfDay.
				ReportDataSummary summary = new ReportDataSummary(salesAgent, new TimeOfDay(hourOfDay, 0), new Money(amount), DateUtils.createDate(year, month - 1, day));
				// hours without sales are not in the database - create empty summaries for them, so they show up in report
				if (previousSummary != null && salesAgent.equals(previousSummary.getSalesAgent())) {
					data.addAll(summary.getMissingNoSaleSummaries(previousSummary));
				}
				data.add(summary);
				previousSummary = summary;
			}
			return data.iterator();
		}

		@Override
		public boolean next() throws JRException {
			// Moves through the list built by collectData, one summary per report row.
			if (itt.hasNext()) {
				currentSummary = itt.next();
				return true;
			}
			return false;
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// Calls the getter named after the field via reflection, for example
			// "grossTotalAmount" calls getGrossTotalAmount.
			return ReflectionUtils.getValueFromGetter(currentSummary, jrField.getName());
		}
	}

	// data collected from database
	private class ReportDataSummary {
		/**
		 * One report row: an agent's converted gross total for one hour of one day. Summaries made
		 * to fill gaps carry a zero amount.
		 */
		private Party salesAgent;
		private TimeOfDay hourOfDay;
		private Money grossTotal;
		private Date date;

		private ReportDataSummary(Party salesAgent, TimeOfDay hourOfDay, Money grossTotal, Date date) {
			this.hourOfDay = hourOfDay;
			this.salesAgent = salesAgent;
			this.grossTotal = grossTotal;
			this.date = date;
		}

		public TimeOfDay getHourOfDay() {
			return hourOfDay;
		}

		public Party getSalesAgent() {
			return salesAgent;
		}

		public Money getGrossTotal() {
			return grossTotal;
		}

		public Date getDate() {
			return date;
		}

		/**
		 * Hour 9 gives "09:00 - 10:00". Hour 23 gives "23:00 - 00:00", because TimeOfDay wraps
		 * past midnight.
		 */
		public String getHourOfDayIntervalString() {
			return hourOfDay.toString("HH:mm") + " - " + hourOfDay.plusHours(1).toString("HH:mm");
		}

		public BigDecimal getGrossTotalAmount() {
			return grossTotal.getAmount();
		}

		public String getSalesAgentName() {
			return salesAgent.getName();
		}

		/**
		 * Returns zero-amount summaries for the hours strictly between previousSummary and this
		 * one, which must belong to the same agent.
		 */
		public List<ReportDataSummary> getMissingNoSaleSummaries(ReportDataSummary previousSummary) {
			assert this.getSalesAgent().equals(previousSummary.getSalesAgent());
			List<ReportDataSummary> list = new ArrayList<>();
			if (previousSummary == null) return list;

			// Whole days between the two rows' dates, turned into hours on the next line.
			int daysDIff = DateUtils.getDaysDiff(previousSummary.getDate(), this.getDate());
			// Example: previous row day D at 22:00, this row D+1 at 01:00, so 1*24 + (1 - 22) = 3.
			// Same day, 10:00 then 13:00, also gives 3.
			int hoursDiff = daysDIff * 24 + (this.hourOfDay.getHourOfDay() - previousSummary.getHourOfDay().getHourOfDay());

			// With hoursDiff 3 the loop runs for i = 1 and 2 and adds two empty hours, for example
			// 11:00 and 12:00. With adjacent hours (diff 1) it adds nothing. Each date is the
			// previous row's date moved forward by i hours.
			for (int i = 1; i < hoursDiff; i++) {
				list.add(new ReportDataSummary(salesAgent, previousSummary.getHourOfDay().plusHours(i), new Money(BigDecimal.ZERO), DateUtils.addHours(previousSummary.getDate(), i)));
			}
			return list;
		}
	}
}
