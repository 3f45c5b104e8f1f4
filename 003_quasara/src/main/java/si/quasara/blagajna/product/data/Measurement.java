/*
 * Persistent record of one measured value for a product type, together with its measurement type,
 * the user who took it and the time. The constructor fixes type, user, date, value and the active
 * flag. The product type is linked afterwards through setProductType, and only the product type
 * and the active flag can change later through this class.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.user.data.User;

/**
 * One measured value of a product type (its density, its packaging weight), by whom and when. Only
 * active measurements count into the average.
 */
@Entity
public class Measurement extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * Left null by the constructor until setProductType links the measurement to its product type.
	 */
	@ManyToOne
	private ProductType productType;

	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private MeasurementType type;

	@ManyToOne
	private User user;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date date;

	/**
	 * Precision 19 with scale 8 allows eleven digits before the point and eight after, for example
	 * 12345678901.12345678.
	 */
	@Column(nullable = false, scale = 8, precision = 19)
	private BigDecimal value;

	/**
	 * Cleared to take a measurement out of use while keeping its record.
	 */
	@Basic
	private boolean active;

	/**
	 * No-argument constructor that JPA uses when it loads rows.
	 */
	protected Measurement() {
	}

	public Measurement(MeasurementType type, User user, Date date, BigDecimal value, boolean active) {
		this.type = type;
		this.user = user;
		this.date = date;
		this.value = value;
		this.active = active;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public ProductType getProductType() {
		return productType;
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
	}

	public MeasurementType getType() {
		return type;
	}

	public User getUser() {
		return user;
	}

	public Date getDate() {
		return date;
	}

	public BigDecimal getValue() {
		return value;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
