/*
 * Persists one discount on an order, with an optional free-text description.
 */
package si.quasara.blagajna.order.data;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.blagajna.common.data.Discount;

/**
 * One discount given on a whole order, with the reason it was given. The order's discount is the
 * product of its lines.
 */
@Entity
public class DiscountLine extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * The description may be null.
	 */
	@Basic
	private String description;

	/**
	 * The embedded Discount's percentage column is renamed to discount_percentage.
	 */
	@Embedded
	@AttributeOverrides(@AttributeOverride(name = "percentage", column = @Column(name = "discount_percentage")))
	private Discount discount;

	/**
	 * This constructor is for JPA only.
	 */
	protected DiscountLine() {
	}

	public DiscountLine(String description, Discount discount) {
		this.description = description;
		this.discount = discount;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public Discount getDiscount() {
		return discount;
	}
}
