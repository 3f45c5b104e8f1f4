/*
 * Charts one user's sales as a money series keyed by date, limited to the date interval chosen on
 * the statistics form. setData stores the user and resets the form. getStatisticData then opens
 * its own Hibernate session and runs an HQL aggregate over non-cancelled invoices whose order's
 * sales agent party is that user's party. It passes the rows to the inherited iterateResultSet,
 * which fills the date map. Both the query and the report name read user.getParty(), so setData
 * must run before either.
 */
package si.quasara.blagajna.user.gui;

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
import si.quasara.blagajna.sale.gui.EntityStatisticsForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

public class UserStatisticsForm extends EntityStatisticsForm<User> {

	private User user;

	@Override
	public Map<String, Map<Date,BigDecimal>> getStatisticData() {
		// The localized label is the only key of the returned map, so the chart gets a single
		// series.
		final String CATEGORY_SALE = I18n.i18n("UserStatisticsForm.LegendSaleKey", "Sale inc. VAT");

		Map<String, Map<Date,BigDecimal>> map = new HashMap<String, Map<Date,BigDecimal>>();
		Session session = HibernateUtils.createSession();
		try {
			ArrayList<DateTimeInterval> intervals = new ArrayList<DateTimeInterval>();
			// One interval, the one selected on the form, is the only limit on invoice timestamps.
			intervals.add(getDateInterval());

			Map<Date,BigDecimal> saleByDate = new HashMap<Date, BigDecimal>();
			// The inner map is put in before it is filled, so the result always holds the
			// category, with an empty date map when no invoice matches.
			map.put(CATEGORY_SALE, saleByDate);

			// Invoices reach the sales agent through their order lines: each line joins its order,
			// and each order joins its sales agent party. Rows are grouped by the same date
			// expression that is selected, so each date bucket yields one summed gross total after
			// both discounts.
			Query query = session.createQuery(
					"SELECT \n"
					+ Order.Hql.grossTotalWithBothDiscounts("o", "ol")
					+ ", \n"
					+ getHQLDateField("i.documentTimestamp")
					+ " \n"
					+ "FROM Invoice i \n"
					+ "JOIN i.orderLines ol \n"
					+ "JOIN ol.order o \n"
					+ "JOIN o.salesAgentParty p \n"
					+ "WHERE i.cancelled = false \n"
					+ "AND p = :party \n"
					+ DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervals, "i.documentTimestamp")
					+ " GROUP BY " + getHQLDateField("i.documentTimestamp")
			);

			query.setParameter("party", user.getParty());
			iterateResultSet(intervals, saleByDate, query);
		} finally {
			// Closing in finally releases the session even when building or running the query
			// throws.
			session.close();
		}
		return map;
	}

	@Override
	public String getRangeAxisLabel() {
		return I18n.i18n("UserStatisticsForm.RangeAxis", "Amount [{0}]", OrganizationUnitSettings.getInstance().getCurrency().getSymbol());
	}

	@Override
	public void setData(User data) {
		this.user = data;
		resetForm();
	}

	@Override
	public String getTitle() {
		return I18n.i18n("UserStatisticsForm.Title", "Statistics");
	}

	@Override
	public boolean isDataMoney() {
		return true;
	}

	@Override
	public String getEntityNameForReport() {
		return user.getParty().getName();
	}

}
