/*
 * Summarizes card events from one time interval for a printed report. The constructor does all the
 * work at once. It opens a session, loads the interval's events with their users and parties,
 * reads the balance total over all cards, and classifies every event. Fills go into totals per
 * payment method and per organization unit, consumptions go into one total, and then the session
 * closes. The getters return these precomputed results, and getTotal adds the per-method sums on
 * each call.
 */
package si.quasara.blagajna.card.plugin.prepaidcard.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

public class CardEventsReportDataSource {

    /**
     * Name shown for fills whose event has no organization unit.
     */
    public static final String NO_ORGANIZATION_UNIT_NAME = "";

    private DateTimeInterval interval;
    private List<CardEvent> cardEvents;
    /**
     * Fill totals per payment method; HashMap accepts a null payment method as a key.
     */
    private Map<PaymentMethod, Money> sums = new HashMap<PaymentMethod, Money>();
    private Map<Party, OrganizationUnitCardSums> organizationUnitSums = new HashMap<Party, OrganizationUnitCardSums>();
    private Money totalConsumptions = Money.ZERO;
    private Money cardsBalanceTotal = Money.ZERO;

    public CardEventsReportDataSource(DateTimeInterval interval) {
        this.interval = interval;
        init();
    }

    private void init() {
        Session session = HibernateUtils.createSession();

        // summarize runs inside the same session before it closes. The finally block closes the
        // session even when a query or summarizing throws.
        try {
            cardEvents = getCardEvents(session, interval);
            cardsBalanceTotal = getCardsBalanceTotal(session);
            summarize(cardEvents);
        } finally {
            session.close();
        }
    }

    private Money getCardsBalanceTotal(Session session) {
        // Sums the balances of every card, not only those with events in the interval.
        Query query = session.createQuery("SELECT SUM(c.monetaryBalanceAmount) FROM Card c");
        BigDecimal balanceTotal = (BigDecimal) query.uniqueResult();
        return new Money(balanceTotal);
    }

    private Map<Long, PaymentMethod> getAllPaymentMethods(Session session) {
        Map<Long, PaymentMethod> paymentMethods = new HashMap<Long, PaymentMethod>();
        List<PaymentMethod> all = PaymentMethodDAO.getInstance(session).findAll();
        for (PaymentMethod paymentMethod : all) {
            if (!paymentMethod.isDeleted()) paymentMethods.put(paymentMethod.getId(), paymentMethod);
        }
        return paymentMethods;
    }

    private void summarize(List<CardEvent> cardEvents) {
        for (CardEvent cardEvent : cardEvents) {
            CardEventType type = getType(cardEvent);
            // OTHER events are skipped. A consumption change is negated, so -8.00 adds 8.00 to
            // totalConsumptions.
            if (type == CardEventType.FILL) addToSums(cardEvent);
            else if (type == CardEventType.CONSUMPTION) totalConsumptions = totalConsumptions.add(cardEvent.getMonetaryChange().negate());
        }
    }

    private void addToSums(CardEvent cardEvent) {
        PaymentMethod paymentMethod = cardEvent.getPaymentMethod();
        Money change = cardEvent.getMonetaryChange();
        // The first change for a method is stored as is, and later ones are added to it.
        sums.put(paymentMethod, sums.containsKey(paymentMethod) ? sums.get(paymentMethod).add(change) : change);

        // A null organization unit is a valid key here, and OrganizationUnitCardSums then shows
        // NO_ORGANIZATION_UNIT_NAME for it.
        Party organizationUnit = cardEvent.getOrganizationUnit();
        if (!organizationUnitSums.containsKey(organizationUnit)) {
            organizationUnitSums.put(organizationUnit, new OrganizationUnitCardSums(organizationUnit));
        }
        organizationUnitSums.get(organizationUnit).addToSums(paymentMethod, cardEvent);
    }

    private List<CardEvent> getCardEvents(Session session, DateTimeInterval interval) {
        // JOIN FETCH loads each event's user and that user's party in the same query, and the
        // inner joins drop events without them. "WHERE 1=1" lets the interval condition start with
        // AND.
        Query query = session.createQuery("SELECT ce FROM CardEvent ce JOIN FETCH ce.user u JOIN FETCH u.party p "
                + "WHERE 1=1 "
                + DateTimeInterval.Hql.createDateIntervalCondition("AND", interval, "ce.timestamp"));
        DateTimeInterval.Hql.setQueryParameters(query, interval);
        return query.list();
    }

    private CardEventType getType(CardEvent event) {
        if (event.getMonetaryChange() == null) return CardEventType.OTHER;
        // A consumption needs a sales order plus either a negative change or a negative order
        // gross total. Every other event with a change counts as a fill, including all events
        // without an order. A +5 change on an order with gross total -5 is a consumption and
        // lowers totalConsumptions by 5.
        return event.getSalesOrder() != null && (event.getMonetaryChange().isNegative() || event.getSalesOrder().getGrossTotal().isNegative())
                ? CardEventType.CONSUMPTION : CardEventType.FILL;
    }

    public DateTimeInterval getInterval() {
        return interval;
    }

    public Map<PaymentMethod, Money> getSums() {
        return sums;
    }

    public Map<Party, OrganizationUnitCardSums> getOrganizationUnitSums() {
        return organizationUnitSums;
    }

    public Money getTotal() {
        Money total = Money.ZERO;
        for (Money sum : sums.values()) {
            total = total.add(sum);
        }
        return total;
    }

    public Money getTotalConsumptions() {
        return totalConsumptions;
    }

    public Money getCardsBalanceTotal() {
        return cardsBalanceTotal;
    }

    private enum CardEventType {FILL, CONSUMPTION, OTHER}

}
