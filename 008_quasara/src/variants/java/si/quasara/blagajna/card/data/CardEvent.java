/*
 * One entry in a card's history: a money change, a point change or both, optionally tied to a
 * sales order, stamped with its creation time and the current user. The balance formulas on Card
 * sum these rows, and charges are stored with negated values. Every constructor chains to the
 * four-argument one. That constructor links the card first, because the currency check in
 * setMonetaryChange reads the card's balance. The payment method and organization unit ids are
 * kept in inherited generic columns.
 */
package si.quasara.blagajna.card.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.hibernate.AdditionalSql;

/**
 * This index on card_id serves the per-card sums and counts that Card runs over this table.
 */
@Entity
@AdditionalSql(
	"CREATE INDEX card_events_card_id_index ON card_events (card_id);"
)
public class CardEvent extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private Card card;
	
	@Embedded
	@AttributeOverrides({
		// Column names must match the ones used in Card's SQL formulas and queries. Both columns
		// are nullable, so an event may carry only points.
		@AttributeOverride(name="amount",column=@Column(name="monetary_change_amount", scale=8, precision=19, nullable=true)),
		@AttributeOverride(name="currency",column=@Column(name="monetary_change_currency_code", length=3, nullable=true)),
	})
	protected Money monetaryChange;
	
	@Basic
	private BigDecimal pointChange;
	
	/**
	 * Saving or updating an event also saves or updates its sales order.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@Cascade(value= { CascadeType.SAVE_UPDATE })
	private SalesOrder salesOrder;
	
	/**
	 * Defaults to the time the event was built. Only events dated inside the current bonus period
	 * count toward balances.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date timestamp = new Date();
	
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private User user;
	
	protected CardEvent() {
	}
	
	public CardEvent(Card card, BigDecimal pointChange) {
		this(card, null, pointChange, null);
	}
	public CardEvent(Card card, BigDecimal pointChange, SalesOrder salesOrder) {
		this(card, null, pointChange, salesOrder);
	}
	public CardEvent(Card card, Money monetaryChange, SalesOrder salesOrder) {
		this(card, monetaryChange, null, salesOrder);
	}
	public CardEvent(Card card, Money monetaryChange) {
		this(card, monetaryChange, null);
	}
	/**
	 * The order of these calls matters: setMonetaryChange reads card, so the card must be linked
	 * first. The user is always taken from User.currentUser() and cannot be passed in.
	 */
	public CardEvent(Card card, Money monetaryChange, BigDecimal pointChange, SalesOrder salesOrder) {
		setPrepaidCard(card);
		setMonetaryChange(monetaryChange);
		setPointChange(pointChange);
		setSalesOrder(salesOrder);
		user = User.currentUser();
	}

	public Card getPrepaidCard() {
		return card;
	}

	/**
	 * This method does not assign the field itself. It passes the card, this event and both
	 * property names to BiDirAssocUtils.
	 */
	public void setPrepaidCard(Card card) {
		BiDirAssocUtils.addOrRemoveOneToMany(card, this, "events", "card");
	}

	public Money getMonetaryChange() {
		return monetaryChange;
	}

	/**
	 * A null change skips the check. Otherwise its currency must equal the card's current balance
	 * currency, or a BusinessException is thrown before anything is stored.
	 */
	public void setMonetaryChange(Money monetaryChange) {
		if (monetaryChange != null) {
			if (!monetaryChange.getCurrency().equals(card.getBalance().getCurrency())) {
				throw new BusinessException("Can't charge or consume from prepaid card in selected currency!");
			}
		}
		this.monetaryChange = monetaryChange;
	}

	public BigDecimal getPointChange() {
		return pointChange;
	}

	public void setPointChange(BigDecimal pointChange) {
		this.pointChange = pointChange;
	}

	public SalesOrder getSalesOrder() {
		return salesOrder;
	}

	public void setSalesOrder(SalesOrder salesOrder) {
		this.salesOrder = salesOrder;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public User getUser() {
		return user;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	// payment method id is kept in the generic zzLong1 column
	public Long getPaymentMethodId() {
		return zzLong1;
	}

	public void setPaymentMethodId(Long id) {
		zzLong1 = id;
	}

	// organization unit id is kept in the generic zzLong2 column
	public void setOrganizationUnit(Party organizationUnit) {
		zzLong2 = organizationUnit != null ? organizationUnit.getId() : null;
	}

	public Long getOrganizationUnitId() {
		return zzLong2;
	}

	public boolean isOrganizationUnitSet() {
		return zzLong2 != null;
	}
	
}
