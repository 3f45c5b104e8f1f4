/*
 * Totals the meals a party consumed in an organization unit over an interval, at construction
 * time. `process` opens a Hibernate session and fetches the registrations. For each consumed
 * registration it loads the linked sales order, adds the order's gross total to `consumedAmount`,
 * and adds the summed line quantities to `consumed`. The getters then expose these fixed results
 * to the report, print and preview classes.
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

    /**
     * The timestamp is set at construction, so it is when the data was loaded, not when it was
     * printed.
     */
    private Date reportTimestamp = new Date();
    private Party orgUnit;
    private Party party;
    private DateTimeInterval interval;
    /**
     * Both totals start at zero, so when no registration is consumed the report shows 0 meals and
     * `Money.ZERO`.
     */
    private BigDecimal consumed = BigDecimal.ZERO;
    private Money consumedAmount = Money.ZERO;

    public MealConsumptionReportData(Party orgUnit, Party party, DateTimeInterval interval) {
        this.party = party;
        this.interval = interval;
        this.orgUnit = orgUnit;
        // The load runs inside the constructor, so every new instance queries the database.
        process();
    }

    /**
     * Registrations that are not consumed are ignored. Suppose two consumed registrations point to
     * one-line orders of quantity 1, with gross totals 5.00 and 4.50. The result is `consumed` = 2
     * and `consumedAmount` = 9.50. The session is closed in `finally` even when a lookup throws.
     */
    private void process() {
        Session session = HibernateUtils.createSession();
        try {
            List<Registration> registrations = RegistrationManager.getRegistrations(orgUnit, party, interval, session);
            for (Registration registration : registrations) {
                if (registration.isConsumed()) {
                    // The order is looked up by the registration's order id in the same session
                    // that listed the registrations.
                    SalesOrder order = (SalesOrder) SalesOrderDAO.getInstance(session).findById(registration.getOrderId(), false);
                    consumedAmount = consumedAmount.add(order.getGrossTotal());
                    consumed = consumed.add(getQuantityAmount(order));
                }
            }
        } finally {
            session.close();
        }
    }

    /**
     * Meals are counted by line quantity, not by registration. An order with lines of quantity 1
     * and 2 adds 3.
     */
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

    /**
     * Only the interval's from-date is formatted, as month and year, so the end of the interval
     * never appears in the text.
     */
    public String getReportIntervalString() {
        return I18n.i18n(interval.getFromDate(), DateFormatKey.MONTH_YEAR);
    }

}
