/*
 * Computes the figures of a prepaid card report for one time interval, all within the constructor.
 * A single Hibernate session is opened and used to build a party cache, load the card events of
 * the interval and sum the balance of all cards; it is closed once every event is classified.
 * Fills are added per payment method and also per organization unit and user, consumptions go to
 * one running total, and other events are ignored. The getters therefore only return values
 * computed up front.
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
import si.quasara.blagajna.statistics.PartyCache;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

public class CardEventsReportDataSource {

	/**
	 * Name given to an organization unit group when the cache finds no party for its id.
	 */
	public static final String NO_ORGANIZATION_UNIT_NAME = "";
	
	private DateTimeInterval interval;
    private List<CardEvent> cardEvents;
    private PartyCache organizationUnitsCache;
    private Map<PaymentMethod, Money> sums = new HashMap<PaymentMethod, Money>();
    /**
     * Keyed by organization unit id; null collects the events that have no unit.
     */
    private Map<Long, OrganizationUnitCardSums> organizationUnitSums = new HashMap<>();
    /**
     * Running sum of consumed amounts; each consumption's change is negated, so a change of -20
     * adds 20.
     */
    private Money totalConsumptions = Money.ZERO;
    private Money cardsBalanceTotal = Money.ZERO;
    
    public CardEventsReportDataSource(DateTimeInterval interval) {
    	this.interval = interval;
    	init();
    }    
	
	private void init() {
    	Session session = HibernateUtils.createSession();
    	try {
			this.organizationUnitsCache = new PartyCache(session);
    		cardEvents = getCardEvents(session, this.interval);
    		cardsBalanceTotal = getCardsBalanceTotal(session);
    		process(cardEvents);    		
    	} finally {
    		session.close();
    	}	
	}

	private Money getCardsBalanceTotal(Session session) {
		Query query = session.createQuery("SELECT SUM(c.monetaryBalanceAmount) FROM Card c");
		BigDecimal balanceTotal = (BigDecimal) query.uniqueResult();
		return new Money(balanceTotal);
	}

	private Map<Long, PaymentMethod> getAllPaymentMethods(Session session) {
		Map<Long, PaymentMethod> paymentMethods = new HashMap<Long, PaymentMethod>();
		List<PaymentMethod> all = PaymentMethodDAO.getInstance(session).findAll();
		for (PaymentMethod paymentMethod : all) {
			if (!paymentMethod.isDeleted()) {
				paymentMethods.put(paymentMethod.getId(), paymentMethod);
			}
		}
		return paymentMethods;
	}

	private void process(List<CardEvent> cardEvents) {
		for (CardEvent cardEvent : cardEvents) {
			CardEventType type = getType(cardEvent);
			if (type==CardEventType.FILL) {
				addToSums(cardEvent);
			} else if (type==CardEventType.CONSUMPTION) {
				totalConsumptions = totalConsumptions.add(cardEvent.getMonetaryChange().negate());
			}
		}
	}

	private void addToSums(CardEvent cardEvent) {
		
		// cash and payment methods
		PaymentMethod paymentMethod = cardEvent.getPaymentMethod();
		Money change = cardEvent.getMonetaryChange();
		sums.put(paymentMethod, sums.containsKey(paymentMethod) ? sums.get(paymentMethod).add(change) : change );

		// organization units and users
		Long organizationUnitId = cardEvent.getOrganizationUnit() == null ? null : cardEvent.getOrganizationUnit().getId();
		if (!organizationUnitSums.containsKey(organizationUnitId)) {
			Party organizationUnit = organizationUnitsCache.getEntity(organizationUnitId);
			// The unit name is read once, when its id is first seen; later events for the same id
			// reuse this entry.
			organizationUnitSums.put(organizationUnitId, new OrganizationUnitCardSums(organizationUnit!=null ? organizationUnit.getName() : NO_ORGANIZATION_UNIT_NAME));
		}
		organizationUnitSums.get(organizationUnitId).addToSums(paymentMethod, cardEvent);
	}
	
	private List<CardEvent> getCardEvents(Session session, DateTimeInterval interval) {
		Query query = session.createQuery(
			"SELECT ce " +
			"FROM CardEvent ce JOIN FETCH ce.user u JOIN FETCH u.party p " +
			"WHERE 1=1 " + DateTimeInterval.Hql.createDateIntervalCondition("AND", interval, "ce.timestamp"));
		DateTimeInterval.Hql.setQueryParameters(query, interval);
		return query.list();
	}

    /**
     * No monetary change means OTHER. With a sales order, a negative change or a negative order
     * gross total means CONSUMPTION, and everything else is FILL, so -20 on an order is a
     * consumption while -30 without an order is a fill.
     */
    private CardEventType getType(CardEvent event) {
		return event.getMonetaryChange()==null ? CardEventType.OTHER :
			   event.getSalesOrder()!=null && 
               ( event.getMonetaryChange().isNegative() || event.getSalesOrder().getGrossTotal().isNegative() ) ? 
            		   CardEventType.CONSUMPTION : CardEventType.FILL;
	}

	public DateTimeInterval getInterval() {
		return interval;
	}
	
	public Map<PaymentMethod, Money> getSums() {
		return sums;
	}
	
	public Map<Long, OrganizationUnitCardSums> getOrganizationUnitSums() {
		return organizationUnitSums;
	}

	/**
	 * Net of all fills across payment methods, recomputed on each call; negative fill changes
	 * reduce it, so +100 and -30 give 70.
	 */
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

	public static enum CardEventType {
		FILL, CONSUMPTION, OTHER;		
	}
	    
}
