/*
 * Persistent card holding a money balance and a points balance. Both balances are computed by SQL
 * formulas that sum card_events rows dated from the latest bonus-period boundary before now. The
 * charge and awardPoints methods create a CardEvent, change the cached balance field in memory,
 * save the event in the caller's session and add it to the sales order. A money charge first runs
 * checkChargePossible: card expiry, balance expiry, credit, then the daily usage limit. A points
 * charge refreshes the card before checking. The dated balance queries and the usage count open
 * their own session through HibernateUtils, separate from the session passed in.
 */
package si.quasara.blagajna.card.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.card.CardException;
import si.quasara.blagajna.card.InsufficientCreditException;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.AbortActionException;
import si.quasara.common.data.SoftDeletableEntity;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

@Entity
public class Card extends SoftDeletableEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;
	                
	@Column(nullable = false)
	private String cardId;
	
	@Basic
	@Column(length = 50, nullable = true)
	private String pin;
	
	@ManyToOne(fetch = FetchType.LAZY)
	private Party party;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date createdTimestamp = new Date();
	
	/**
	 * Sums money changes from the latest boundary before now, or from 2000-01-01 if no boundary
	 * exists. The sum is grouped by currency code, so it gives one value only when every counted
	 * event shares a currency. It is null when no event matches.
	 */
	@Formula("(SELECT SUM(ce.monetary_change_amount) FROM card_events ce WHERE ce.card_id=id AND ce.timestamp >= coalesce((SELECT cbp.boundary_date FROM card_bonus_periods cbp WHERE cbp.boundary_date < now() ORDER BY cbp.boundary_date DESC LIMIT 1), '2000-01-01') AND ce.monetary_change_amount IS NOT NULL GROUP BY ce.monetary_change_currency_code)")
	private BigDecimal monetaryBalanceAmount;
	
	@Formula("(SELECT DISTINCT ce.monetary_change_currency_code FROM card_events ce WHERE ce.card_id=id AND ce.timestamp >= coalesce((SELECT cbp.boundary_date FROM card_bonus_periods cbp WHERE cbp.boundary_date < now() ORDER BY cbp.boundary_date DESC LIMIT 1), '2000-01-01') AND ce.monetary_change_currency_code IS NOT NULL)")
	private String monetaryBalanceCurrencyCode;
	
	/**
	 * Same period rule as the money balance. SQL SUM skips null point_change values, so rows with
	 * only a money change add nothing.
	 */
	@Formula("(SELECT SUM(ce.point_change) FROM card_events ce WHERE ce.card_id=id AND ce.timestamp >= coalesce((SELECT cbp.boundary_date FROM card_bonus_periods cbp WHERE cbp.boundary_date < now() ORDER BY cbp.boundary_date DESC LIMIT 1), '2000-01-01'))")
	private BigDecimal pointBalance;
	
	/**
	 * Events belong to the card: every operation cascades to them, and an event dropped from the
	 * set is deleted.
	 */
	@OneToMany(mappedBy = "card", cascade = CascadeType.ALL)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	private Set<CardEvent> events = new HashSet<>();
	
	/**
	 * Covers all of the card's events, not only those in the current bonus period.
	 */
	@Formula("(SELECT MAX(pce.timestamp) FROM card_events pce WHERE pce.card_id = id)")
	private Date lastEventTimestamp;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date validTo;
	
	/**
	 * Stored across six nullable columns through a custom user type. When all are null the card
	 * has no balance validity limit.
	 */
	@Type(type = "si.quasara.blagajna.common.data.DurationUserType")  
	@Columns(columns = {
		@Column(name = "balance_validity_duration_years", nullable = true),
		@Column(name = "balance_validity_duration_months", nullable = true),
		@Column(name = "balance_validity_duration_days", nullable = true),
		@Column(name = "balance_validity_duration_hours", nullable = true),
		@Column(name = "balance_validity_duration_minutes", nullable = true),
		@Column(name = "balance_validity_duration_seconds", nullable = true),
	})
	private Duration balanceValidyDuration;
	
	/**
	 * Never inserted or updated by Hibernate, so this value comes only from the database column.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(updatable = false, insertable = false)
	private Date balanceValidFrom;

	/**
	 * Null means no daily limit.
	 */
	@Basic
	private Integer maxDailyUsages;
	
	protected Card() {
		// hibernate needs this constructor
	}
	
	/**
	 * Seeds both balances with zero in the organization unit's currency, so a card that has not
	 * been loaded yet still reports a usable balance.
	 */
	public Card(String cardId) {
		setCardId(cardId);
		monetaryBalanceAmount = BigDecimal.ZERO;
		monetaryBalanceCurrencyCode = OrganizationUnitSettings.getInstance().getCurrency().getCode();
		pointBalance = BigDecimal.ZERO;
	}
	
	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
	
	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	/**
	 * Reads the formula value, or the value changed in memory by charge. A null amount becomes a
	 * zero Money built without a currency argument.
	 */
	public Money getBalance() {
		return monetaryBalanceAmount == null ? new Money(BigDecimal.ZERO) : 
			new Money(this.monetaryBalanceAmount, Currency.getCurrencyByCode(monetaryBalanceCurrencyCode));
	}
	
	/**
	 * Runs a fresh query in its own session, so it ignores unsaved changes in the caller's
	 * session. The period starts at the last boundary before the given time, and only events up to
	 * that time count. For example, with boundaries on 1 Jan and 1 Jul and a timestamp of 15 Mar,
	 * it sums events from 1 Jan to 15 Mar. A null timestamp becomes DateUtils.MAX_DATE. The query
	 * expects a single currency, since uniqueResult accepts at most one grouped row.
	 */
	public Money getBalance(Date timestamp) {
		Session session = HibernateUtils.createSession();
		try {
			Query q = session.createSQLQuery("SELECT SUM(ce.monetary_change_amount), cast(ce.monetary_change_currency_code AS text) FROM card_events ce WHERE ce.card_id= :cardId AND ce.timestamp >= coalesce((SELECT cbp.boundary_date FROM card_bonus_periods cbp WHERE cbp.boundary_date < :timestamp ORDER BY cbp.boundary_date DESC LIMIT 1), '2000-01-01') AND ce.timestamp <= :timestamp AND ce.monetary_change_amount IS NOT NULL GROUP BY ce.monetary_change_currency_code")
				.setParameter("cardId", getId())
				.setParameter("timestamp", timestamp == null ? DateUtils.MAX_DATE : timestamp);
			// A null row means no money events fell in the period.
			Object[] row = (Object[]) q.uniqueResult();
			if (row == null) {
				return new Money(BigDecimal.ZERO);
			}
			return new Money((BigDecimal) row[0], Currency.getCurrencyByCode((String) row[1]));
		} finally {
			session.close();
		}
	}
	
	public BigDecimal getPointBalance() {
		return pointBalance == null ? new BigDecimal(0) : pointBalance;
	}
	
	/**
	 * Same period rule as getBalance(Date), but a null timestamp means now. If no rows match, SUM
	 * returns null, which is returned as zero.
	 */
	public BigDecimal getPointBalance(Date timestamp) {
		Session session = HibernateUtils.createSession();
		try {
			Query q = session.createSQLQuery("SELECT SUM(ce.point_change) FROM card_events ce WHERE ce.card_id = :cardId AND ce.timestamp >= coalesce((SELECT cbp.boundary_date FROM card_bonus_periods cbp WHERE cbp.boundary_date < :timestamp ORDER BY cbp.boundary_date DESC LIMIT 1), '2000-01-01') AND ce.timestamp <= :timestamp AND ce.point_change IS NOT NULL")
				.setParameter("cardId", getId())
				.setParameter("timestamp", timestamp == null ? new Date() : timestamp);
			BigDecimal balance = (BigDecimal) q.uniqueResult();
			return balance == null ? BigDecimal.ZERO : balance;
		} finally {
			session.close();
		}
	}
	
	public Set<CardEvent> getEvents() {
		return getOneToManyBiDirAwareSet(events, "events", "card");
	}

	public Date getLastEventTimestamp() {
		return lastEventTimestamp;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}
	
	public Duration getBalanceValidyDuration() {
		return balanceValidyDuration == null ? null : balanceValidyDuration;
	}

	public void setBalanceValidyDuration(Duration balanceValidyDuration) {
		this.balanceValidyDuration = balanceValidyDuration;
	}

	public Date getBalanceValidFrom() {
		return balanceValidFrom;
	}
	
	public Integer getMaxDailyUsages() {
		return maxDailyUsages;
	}

	public void setMaxDailyUsages(Integer maxDailyUsages) {
		this.maxDailyUsages = maxDailyUsages;
	}

	/**
	 * Null unless both the start date and the duration are set. The end date is moved to the end
	 * of its day, so the balance stays usable through its last day.
	 */
	public Date getBalanceValidTo() {
		return balanceValidFrom != null && balanceValidyDuration != null ? 
			DateUtils.getEndOfTheDay(balanceValidyDuration.getToDate(balanceValidFrom)) : null;
	}

	/**
	 * A card with no validTo never expires. Otherwise it stays valid up to and including validTo.
	 */
	private boolean isValid() {
		return validTo == null || validTo.compareTo(new Date()) >= 0;
	}
	
	private boolean isBalanceValid() {
		Date balanceValidTo = getBalanceValidTo();
		return balanceValidTo == null || balanceValidTo.compareTo(new Date()) >= 0;
	}
	
	/**
	 * Counts today's events whose money amount is negative, which is how charges are stored.
	 * Events with only points have a null amount, fail the comparison and are not counted. Runs in
	 * its own session and transaction.
	 */
	public long getDailyUsageCount() {
		Date todayStart = DateUtils.today();
		Date todayEnd = DateUtils.getEndOfTheDay(todayStart);
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			Query q = session.createQuery("SELECT COUNT(*) FROM CardEvent pce WHERE pce.card = :card AND pce.timestamp BETWEEN :start AND :end AND pce.monetaryChange.amount < 0")
				.setParameter("card", this)
				.setParameter("start", todayStart)
				.setParameter("end", todayEnd);
			Long count = (Long) q.uniqueResult();
			tx.commit();
			return count;
		} finally {
			session.close();
		}
	}
	
	/**
	 * Short-circuits, so no query runs when there is no limit. With a limit of 3 and 3 uses today,
	 * the result is true.
	 */
	public boolean isDailyUsageOverLimit() {
		return maxDailyUsages != null && getDailyUsageCount() >= maxDailyUsages;
	}
	
	private void checkExpirationDate() {
		if (!isValid()) {
			throw new CardException(I18n.i18n("TouchScreenSalesOrderForm.Prepaid.CardNotValidMessage",
				"Card expired on {0}!", 
				I18n.i18n(getValidTo(), DateFormatKey.SHORT_DATE)));
		}
	}
	
	private void checkBalanceExpirationDate() {
		if (!isBalanceValid()) {
			throw new CardException(I18n.i18n("TouchScreenSalesOrderForm.Prepaid.CardBalanceNotValidMessage",
				"Card balance expired on {0}!", 
				I18n.i18n(getBalanceValidTo(), DateFormatKey.SHORT_DATE)));
		}
	}

	/**
	 * Uses a fresh query as of now rather than the cached field. A balance of 10 against an amount
	 * of 12 throws, and the exception carries the balance.
	 */
	private void checkCredit(Money amount) {
		Money balance = getBalance(new Date());
		if (balance.compareTo(amount) < 0) {
			throw new InsufficientCreditException(balance);
		}
	}

	/**
	 * Runs no validity or credit checks. A null cached balance is treated as zero, so the first
	 * award sets it to the points awarded.
	 */
	public void awardPoints(Session session, BigDecimal points, SalesOrder salesOrder) {
		CardEvent cardEvent = new CardEvent(this, points, salesOrder);
		pointBalance = pointBalance == null ? points : pointBalance.add(points);
		session.save(cardEvent);
		salesOrder.getCardEvents().add(cardEvent);
	}
	
	/**
	 * Passing a null callback means the daily limit never blocks this charge. For a balance of 20
	 * and a charge of 5, the event records -5 and the cached amount becomes 15.
	 */
	public void charge(Session session, Money amount, SalesOrder salesOrder) {
		checkChargePossible(amount, null);
		CardEvent cardEvent = new CardEvent(this, amount.negate(), salesOrder);
		monetaryBalanceAmount = ObjectUtils.coalesce(monetaryBalanceAmount, BigDecimal.ZERO).subtract(amount.getAmount());
		session.save(cardEvent);
		salesOrder.getCardEvents().add(cardEvent);
		salesOrder.setPaidWithPrepaidCard();
	}

	public void charge(Session session, BigDecimal points, SalesOrder salesOrder) {
		// Reloads the card, including its formula balances, so the credit check sees the current
		// points in the database.
		session.refresh(this);
		checkChargePossible(points);
		CardEvent cardEvent = new CardEvent(this, points.negate(), salesOrder);
		pointBalance = pointBalance.subtract(points);
		session.save(cardEvent);
		salesOrder.getCardEvents().add(cardEvent);
	}
	/**
	 * The checks run in order and the first one that fails throws. Credit is checked before the
	 * usage limit, so the callback is asked only when there is enough credit.
	 */
	public void checkChargePossible(Money amount, MaxDailyUsagesCallBack callBack) throws AbortActionException {
		checkExpirationDate();
		checkBalanceExpirationDate();
		checkCredit(amount);
		checkMaxDailyUsages(callBack);
	}
	
	/**
	 * The limit applies only when a callback is given. With a limit of 2 and 2 charges today, the
	 * callback decides. If it returns false the charge is aborted.
	 */
	private void checkMaxDailyUsages(MaxDailyUsagesCallBack callBack) {
		Integer maxDailyUsages = getMaxDailyUsages();
		if (maxDailyUsages != null) {
			long usageCount = getDailyUsageCount();
			if (usageCount >= maxDailyUsages && callBack != null) {
				if (!callBack.mayChargeEvenIfOverMaxDailyUsages(usageCount, maxDailyUsages)) {
					throw new AbortActionException();
				}
			}
		}
	}

	public void checkChargePossible(BigDecimal points) {
		checkChargePossible(null, points);
	}
	
	/**
	 * Reserved points count against the balance together with the new points. For example, 30
	 * reserved plus 50 requested needs at least 80.
	 */
	public void checkChargePossible(BigDecimal reservedPoints, BigDecimal points) {
		checkExpirationDate();
		checkBalanceExpirationDate();
		checkCredit(reservedPoints, points);
	}

	private void checkCredit(BigDecimal reservedPoints, BigDecimal points) {
		// Uses the cached or formula value, not a dated query.
		BigDecimal balance = getPointBalance();
		BigDecimal totalPoints = reservedPoints == null ? points : reservedPoints.add(points);
		if (balance.compareTo(totalPoints) < 0) {
			throw new InsufficientCreditException(balance, reservedPoints, points);
		}
	}

	/**
	 * Uses a strict before-now test, which agrees with isValid: a card is expired only once
	 * validTo has passed.
	 */
	public boolean isExpired() {
		return getValidTo() != null && this.getValidTo().before(new Date());
	}
	@Override
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	/**
	 * Lets the caller decide whether to go ahead once today's charge count has reached
	 * maxDailyUsages.
	 */
	public interface MaxDailyUsagesCallBack {
		
		boolean mayChargeEvenIfOverMaxDailyUsages(long dailyUsageCount, int maxDailyUsages);
		
	}
}
