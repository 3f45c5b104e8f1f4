/*
 * Persists one step of the points-to-money table. Steps sort by points alone.
 */
package si.quasara.blagajna.card.data;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.blagajna.common.data.Money;

/**
 * A step of the bonus card table: a card with at least this many points gets this much money off.
 * Ordered by points.
 */
@Entity
public class CardPointToMoneyConversion extends si.quasara.common.data.Entity implements Comparable<CardPointToMoneyConversion> {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * Points keep two decimal places, within 19 digits in total.
	 */
	@Column(nullable = false, scale = 2, precision = 19)
	private BigDecimal points;

	/**
	 * The Money value is embedded, so its columns live in this entity's table.
	 */
	@Embedded
	private Money money;

	protected CardPointToMoneyConversion() {
	}

	public CardPointToMoneyConversion(BigDecimal points, Money money) {
		this.points = points;
		this.money = money;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public BigDecimal getPoints() {
		return points;
	}

	public void setPoints(BigDecimal points) {
		this.points = points;
	}

	public Money getMoney() {
		return money;
	}

	public void setMoney(Money money) {
		this.money = money;
	}

	/**
	 * Compares points only, using BigDecimal.compareTo, which ignores scale: 10 and 10.00 compare
	 * as 0. Two steps with equal points but different money also compare as 0. A null points value
	 * throws NullPointerException.
	 */
	public int compareTo(CardPointToMoneyConversion o) {
		return points.compareTo(o.getPoints());
	}
}
