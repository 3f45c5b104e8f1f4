/*
 * Persists a single boundary timestamp for the bonus card.
 */
package si.quasara.blagajna.card.data;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The date a new bonus card period begins; points collected before it no longer count.
 */
@Entity
public class CardBonusPeriod extends si.quasara.common.data.Entity {

	/**
	 * The id comes from the shared "mggenerator" generator.
	 */
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * Stored as a full timestamp (date and time), and the column rejects null.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date boundaryDate;

	/**
	 * The no-argument constructor is only for JPA; code creates periods with a boundary date.
	 */
	protected CardBonusPeriod() {
	}

	public CardBonusPeriod(Date boundaryDate) {
		this.boundaryDate = boundaryDate;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Date getBoundaryDate() {
		return boundaryDate;
	}

	public void setBoundaryDate(Date boundaryDate) {
		this.boundaryDate = boundaryDate;
	}
}
