/*
 * Holds a compact, detached snapshot of a Card for cached lists. It keeps the database id, card
 * number, owner name, money and point balances, and key dates. update refreshes every field from a
 * Card. getDataObject turns the snapshot back into an entity by looking up the stored id in the
 * Session it is given.
 */
package si.quasara.blagajna.card.plugin;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.DataSummary;

/**
 * A card summary for space efficient storage of cached card data.
 */
public class CardSummary implements DataSummary<Card> {
	/**
	 * Takes the owner name from the card's own party.
	 */
	public CardSummary(Card card) {
		this(card, card.getParty());
	}

	/**
	 * The name is taken from the given party, not from card.getParty(). This lets a caller show a
	 * different or already-loaded party.
	 */
	public CardSummary(Card card, Party party) {
		this(
				card.getId(),
				card.getCardId(),
				party,
				card.getBalance(),
				card.getPointBalance(),
				card.getLastEventTimestamp(),
				card.getValidTo(),
				card.getMaxDailyUsages(), card.getCreatedTimestamp());
	}

	/**
	 * The id is unboxed into a primitive long field, so a null id throws NullPointerException. A
	 * null party leaves the name null.
	 */
	public CardSummary(Long id, String number, Party party, Money balance, BigDecimal pointBalance, Date lastVisit, Date validTo, Integer maxDailyUsages, Date createdTimestamp) {
		setBalance(balance);
		this.id = id;
		this.lastVisit = lastVisit;
		this.name = (party == null ? null : party.getName());
		this.pointBalance = pointBalance;
		this.number = number;
		this.validTo = validTo;
		this.maxDailyUsages = maxDailyUsages;
		this.createdTimestamp = createdTimestamp;
	}

	@Override
	public void update(Card card) {
		this.id = card.getId();
		this.number = card.getCardId();
		this.name = (card.getParty() == null ? null : card.getParty().getName());
		setBalance(card.getBalance());
		this.pointBalance = card.getPointBalance();
		this.lastVisit = card.getLastEventTimestamp();
		this.validTo = card.getValidTo();
		this.maxDailyUsages = card.getMaxDailyUsages();
		this.createdTimestamp = card.getCreatedTimestamp();
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public Money getBalance() {
		return balance;
	}

	public BigDecimal getPointBalance() {
		return pointBalance;
	}

	/**
	 * A null balance is accepted and stored as is.
	 */
	public void setBalance(Money balance) {
		this.balance = balance;
		if (this.balance != null) {
			balance.getCurrency().getCode();
		}
	}

	public Date getLastVisit() {
		return lastVisit;
	}

	public Date getValidTo() {
		return validTo;
	}

	/**
	 * Hibernate's Session.get returns null when no Card row has the stored id any more, for
	 * example after the card was deleted.
	 */
	@Override
	public Card getDataObject(Session session) {
		return (Card) session.get(Card.class, id);
	}

	public Class<Card> getDataClass() {
		return Card.class;
	}

	public Integer getMaxDailyUsages() {
		return maxDailyUsages;
	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	/**
	 * A primitive long, so a summary always has some id, even if that id has no matching row.
	 */
	private long id;
	private String number;
	private String name;
	private Money balance;
	private BigDecimal pointBalance;
	private Date lastVisit;
	private Date validTo;
	private Integer maxDailyUsages;
	private Date createdTimestamp;
}
