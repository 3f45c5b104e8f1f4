/*
 * Computes, once in the constructor, how many meals a party consumed at one organization unit
 * within an interval, and their total gross value. It loads the registrations for the interval and
 * skips those not consumed. For each consumed one it loads the sales order with the same id, adds
 * its gross total to the amount, and adds the sum of its line quantities to the meal count. Both
 * totals start at zero, so with no consumed registrations the report shows 0 and Money.ZERO. The
 * report timestamp is the construction time.
 */
package si.quasara.blagajna.mealregistration.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;

public class MealConsumptionReportData {

	private Date reportTimestamp;

	private Party orgUnit;
	private Party party;
	private DateTimeInterval interval;

	private BigDecimal consumed;
	private Money consumedAmount;

	public MealConsumptionReportData(Party orgUnit, Party party, DateTimeInterval interval) {
		this.reportTimestamp = new Date();
		this.consumed = BigDecimal.ZERO;
		this.consumedAmount = Money.ZERO;
		this.party = party;
		this.interval = interval;
		this.orgUnit = orgUnit;
		process();
	}

	private void process() {

		Session session = HibernateUtils.createSession();
		try {
			List<Registration> registrations = RegistrationManager.getRegistrations(orgUnit, party, interval, session);
			for (Registration registration : registrations) {
				if (!registration.isConsumed()) {
					continue;
				}

				SalesOrderDAO orderDAO = SalesOrderDAO.getInstance(session);

				// Each consumed registration must have a sales order with the same id, because the
				// result is used without a null check.
				SalesOrder order = (SalesOrder) orderDAO.findById(registration.getId(), false);
				consumedAmount = consumedAmount.add(order.getGrossTotal());
				// An order whose lines have quantities 1 and 2 adds 3 to the meal count.
				consumed = consumed.add(getQuantityAmount(order));

			}
		} finally {
			// Closing in finally releases the session even when a lookup throws.
			session.close();
		}
	}

	private BigDecimal getQuantityAmount(SalesOrder order) {
		BigDecimal qty = BigDecimal.ZERO;
		for (OrderLine orderLine : order.getOrderLines()) {
			qty = qty.add(orderLine.getQuantity().getAmount());
		}
		return qty;
	}

	public Date getReportTimestamp() {
		return reportTimestamp;
	}

	public Party getParty() {
		return party;
	}

	public BigDecimal getConsumed() {
		return consumed;
	}

	public Money getConsumedAmount() {
		return consumedAmount;
	}

	public String getReportIntervalString() {
		// Only the start of the interval is formatted, as month and year, so the end date never
		// appears on the report.
		return I18n.i18n(interval.getFromDate(), DateFormatKey.MONTH_YEAR);
	}
}
