/*
 * Keeps a detached copy of a Card's display fields, such as number, owner name, money and point
 * balances, dates, daily usage limit and deleted flag, so lists can show them without holding the
 * entity. Values come in through the constructors, which chain from a Card to explicit values, or
 * later through update. getDataObject reloads the full Card by the stored id in whatever Hibernate
 * session the caller passes.
 */
package si.quasara.blagajna.card.plugin;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.DataSummary;
import si.quasara.common.data.SoftDeletable;

/**
 * Mutable summary of a {@link Card}.
 */
public class CardSummary implements DataSummary<Card>, SoftDeletable {

	/**
	 * Key passed to session.get by getDataObject; the constructor unboxes a Long into it, so a
	 * null id throws NullPointerException there.
	 */
	private long id;
	
	private String number;
	private String name;
	/**
	 * Assigned only through setBalance, so the currency touch below happens on every path.
	 */
	private Money balance;
	private BigDecimal pointBalance;
	private Date lastVisit;
	private Date validTo;
	private Integer maxDailyUsages;
	private Date createdTimestamp;
	private boolean deleted;

	public CardSummary(Card card) {
		// Uses the card's own party; the two-argument constructor lets a caller pass an already
		// loaded party instead.
		this(card, card.getParty());
	}

	public CardSummary(Card card, Party party) {
		this(card.getId(), card.getCardId(), party, card.getBalance(), card.getPointBalance(), card.getLastEventTimestamp(), card.getValidTo(), card.getMaxDailyUsages(), card.getCreatedTimestamp(), card.isDeleted());
	}
	
	public CardSummary(Long id, String number, Party party, Money balance, BigDecimal pointBalance, Date lastVisit, Date validTo, Integer maxDailyUsages, Date createdTimestamp, boolean deleted) {
		setBalance(balance);
		this.id = id;
		this.lastVisit = lastVisit;
		// Only the party's name is kept, and a null party yields a null name.
		this.name = (party == null ? null : party.getName());
		this.pointBalance = pointBalance;
		this.number = number;
		this.validTo = validTo;
		this.maxDailyUsages = maxDailyUsages;
		this.createdTimestamp = createdTimestamp;
		this.deleted = deleted;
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
		this.deleted = card.isDeleted();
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
	 * A null balance is stored as is and the currency touch is skipped.
	 */
	public void setBalance(Money balance) {
		this.balance = balance;
		if (this.balance != null)
			this.balance.getCurrency().getCode(); //Touches the currency so it is loaded while the session is still open
	}

	public Date getLastVisit() {
		return lastVisit;
	}

	public Date getValidTo() {
		return validTo;
	}
	
	@Override public Card getDataObject(Session session) {
		// Uses the id captured at construction or last update; session.get returns null when no
		// Card row has that id.
		return (Card) session.get(Card.class, id);
	}

	public Class<Card> getDataClass() {
	    return Card.class;
	}

	public Integer getMaxDailyUsages() {
	    return this.maxDailyUsages;
	}

	public Date getCreatedTimestamp() {
	    return createdTimestamp;
	}

	@Override
	public boolean isDeleted() {
		return this.deleted;
	}

	@Override
	public void setDeleted(boolean deleted) {
		// Changes only this summary; the Card itself is not touched.
		this.deleted = deleted;
	}	
}
