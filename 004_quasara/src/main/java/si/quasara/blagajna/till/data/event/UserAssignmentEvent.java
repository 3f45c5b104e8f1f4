/*
 * Till event recording that a till was assigned to the current user along with the cash taken
 * over; the timestamp is always the moment of construction.
 */
package si.quasara.blagajna.till.data.event;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;

/**
 * An <code>UserAssignmentEvent</code> records the assignment of a till to a specific user.
 */
@Entity
public class UserAssignmentEvent extends TillEvent {

	/**
	 * Uses the same amount and currency_code columns as InternalBalanceEvent in the shared event
	 * table.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "amount", column = @Column(name = "amount", scale = 8, precision = 19, nullable = false)),
		@AttributeOverride(name = "currency", column = @Column(name = "currency_code", length = 3, nullable = false))
	})
	protected Money acquiredCash;

	protected UserAssignmentEvent() {
	}

	public UserAssignmentEvent(Money acquiredCash) {
		super(new Date());
		this.acquiredCash = acquiredCash;
	}

	public Money getAcquiredCash() {
		return acquiredCash;
	}

	public void setAcquiredCash(Money acquiredCash) {
		this.acquiredCash = acquiredCash;
	}

	@Override
	public String getLocalizedDescription() {
		// Fills {0} with the username of the single user TillEvent's constructor set from the
		// current user.
		return I18n.i18n("UserAssignmentEvent.AssignedDescription", "Assigned to users: {0}", getUser().getUsername());
	}
}
