/*
 * Totals a party's consumed meal registrations for an organisational unit over a date-time
 * interval, giving both the number of units served and their gross money value. The constructor
 * does all the work by calling process once. That method opens a Hibernate session and fetches
 * registrations through RegistrationManager. For each consumed registration it adds the order's
 * gross total and the sum of its line quantities. The getters only read the resulting fields, so
 * an instance is a snapshot fixed when it is built.
 */
package si.quasara.blagajna.mealregistration.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;

public class MealConsumptionReportData {

    /**
     * Captured when the instance is constructed, not when the report is later rendered or printed.
     */
    private Date reportTimestamp = new Date();
    private Party orgUnit;
    private Party party;
    private DateTimeInterval interval;
    /**
     * Both totals start at zero, so an interval with no consumed registrations reports a quantity
     * of 0 and Money.ZERO.
     */
    private BigDecimal consumed = BigDecimal.ZERO;
    private Money consumedAmount = Money.ZERO;


    public MealConsumptionReportData(Party orgUnit, Party party, DateTimeInterval interval) {
        this.party = party;
        this.interval = interval;
        this.orgUnit = orgUnit;
        process();
    }

    private void process() {
        Session session = HibernateUtils.createSession();
        try {
            List<MealRegistration> mealRegistrations = RegistrationManager.getRegistrations(orgUnit, party, interval, session);
            for (MealRegistration mealRegistration : mealRegistrations) {
                // Registrations not marked consumed are skipped entirely and add neither amount
                // nor quantity.
                if (mealRegistration.isConsumed()) {
                    Order order = mealRegistration.getOrder();
                    consumedAmount = consumedAmount.add(order.getGrossTotal());
                    consumed = consumed.add(getQuantityAmount(order));
                }
            }
        } finally {
            // Closed in finally so the session is released even when loading or summing throws.
            session.close();
        }
    }

    /**
     * Adds the quantity amount of every order line, so lines of 1 and 2 give 3, and an order
     * without lines adds 0.
     */
    private BigDecimal getQuantityAmount(Order order) {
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
        // Formats the month and year in which the reported interval begins.
        return I18n.i18n(interval.getFromDate(), DateFormatKey.MONTH_YEAR);
    }

}
