/*
 * Builds two chart series for one party over the form's selected date interval, keyed by localized
 * legend labels and mapping a date bucket to a gross amount with both discounts applied. The sale
 * series comes from non-cancelled invoices whose order purchaser belongs to the party. The
 * purchase series comes from non-cancelled receipt documents of orders whose vendor party is the
 * party. setData must run first, because the queries and the report name read the stored party,
 * and both queries share one Hibernate session that is closed at the end.
 */
package si.quasara.blagajna.party.gui;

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
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.gui.EntityStatisticsForm;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

public class PartyStatisticsForm extends EntityStatisticsForm<Party> {

	/**
	 * Set only by setData; both queries bind it as :party and getEntityNameForReport reads its
	 * name.
	 */
	private Party party;

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Map<Date, BigDecimal>> getStatisticData() {

		// These localized labels are also the keys of the returned map, so the series names shown
		// in the chart come from these translations.
		String categorySale = I18n.i18n("PartyStatisticsForm.LegendSaleKey", "Sale inc. VAT");
		String categoryPurchase = I18n.i18n("PartyStatisticsForm.LegendPurchaseKey", "Purchase inc. VAT");

		Map<String, Map<Date, BigDecimal>> map = new HashMap<String, Map<Date,BigDecimal>>();

		// A single-element list because createDateIntervalsCondition takes a list; it limits each
		// query to the form's current date interval.
		ArrayList<DateTimeInterval> intervalArrayList = new ArrayList<DateTimeInterval>();
		intervalArrayList.add(getDateInterval());

		// Both series maps go into the result before querying, so a series whose query returns no
		// rows is still present under its legend.
		Map<Date, BigDecimal> saleMap = new HashMap<Date, BigDecimal>();
		map.put(categorySale, saleMap);
		Map<Date, BigDecimal> purchaseMap = new HashMap<Date, BigDecimal>();
		map.put(categoryPurchase, purchaseMap);

		Session session = HibernateUtils.createSession();
		// Sale side: invoice lines are joined through their order and purchaser to the party,
		// cancelled invoices are dropped, and rows are grouped by the date bucket of the invoice
		// timestamp.
		try{
			/*
			 * SALE
			 */
			Query query = session.createQuery("SELECT \n"
					+ Order.Hql.grossTotalWithBothDiscounts("o", "ol")
					+ ", \n"
					+ getHQLDateField("i.documentTimestamp")
					+ " \nFROM Invoice i \n"
					+ "JOIN i.orderLines ol \n"
					+ "JOIN ol.order o \n"
					+ "JOIN o.purchaser pu \n"
					+ "JOIN pu.party p \n"
					+ "WHERE i.cancelled = false \n"
					+ DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "i.documentTimestamp")
					+ " AND p = :party \n"
					+ "GROUP BY " + getHQLDateField("i.documentTimestamp"));
			query.setParameter("party", party);

			// The sale call passes false as the last flag, and the purchase call passes true.
			iterateResultSet(intervalArrayList, saleMap, query, false);

			/*
			 * PURCHASE
			 */
			query = session.createQuery("SELECT \n"
					+ Order.Hql.grossTotalWithBothDiscounts("o", "ol")
					+ ", \n"
					+ getHQLDateField("rd.documentTimestamp")
					+ " \nFROM ReceiptEvent re \n"
					+ "JOIN re.orderLines ol\n"
					+ "JOIN re.receiptDocument rd\n"
					+ "JOIN re.order o\n"
					+ "JOIN o.vendorParty p \n"
					+ "WHERE rd.cancelled = false \n"
					+ "AND p = :party \n"
					+ DateTimeInterval.Hql.createDateIntervalsCondition("AND", intervalArrayList, "rd.documentTimestamp")
					+ " GROUP BY " + getHQLDateField("rd.documentTimestamp"));
			// Purchase side: receipt events are joined to their receipt document and to the
			// order's vendor party, cancelled receipt documents are dropped, and rows are bucketed
			// by the receipt document timestamp.
			query.setParameter("party", party);

			iterateResultSet(intervalArrayList, purchaseMap, query, true);
		}finally{
			// Closing in finally releases the session even when building or iterating a query
			// throws.
			session.close();
		}

		return map;
	}

	@Override
	public String getRangeAxisLabel() {
		// The organization unit's currency symbol fills {0}, so a symbol of € gives the default
		// text Amount [€].
		return I18n.i18n("PartyStatisticsForm.RangeAxis", "Amount [{0}]", new Object[]{OrganizationUnitSettings.getInstance().getCurrency().getSymbol()});
	}

	@Override
	public void setData(Party data) {
		// The party is stored before resetForm so the reset already sees the new party.
		party = data;
		resetForm();
	}

	@Override
	public String getTitle() {
		return getFormTitle();
	}

	/**
	 * Static so the title is available without an instance; getTitle delegates here.
	 */
	public static String getFormTitle() {
		return I18n.i18n("PartyStatisticsForm.Title", "Statistics");
	}

	@Override
	public boolean isDataMoney() {
		return true;
	}

	@Override
	public String getEntityNameForReport() {
		return party.getName();
	}
}
