/*
 * Maps one row linking a bookkeeping plan to an account; BookKeepingPlan.entries is mapped by the
 * plan field here, so saving a plan cascades to its entries.
 */
package si.quasara.blagajna.accounting.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * One account of a bookkeeping plan.
 */
@Entity
public class BookKeepingPlanEntry extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator="mggenerator")
	@Column(columnDefinition="int4")
	private Long id;

	/**
	 * Owning side of the plan link; optional=false means each entry must have both a plan and an
	 * account.
	 */
	@ManyToOne(optional=false)
	private BookKeepingPlan bookKeepingPlan;

	@ManyToOne(optional=false)
	private BookKeepingAccount bookKeepingAccount;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}
}
