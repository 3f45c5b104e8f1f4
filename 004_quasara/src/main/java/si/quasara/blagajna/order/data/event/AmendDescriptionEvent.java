/*
 * History event recording that an order's description changed. It stores the old and new text in
 * the newValue and oldValue columns. Both values are non-optional: the setters reject null, and
 * the JPA constructor starts them as empty strings.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;

@Entity
public class AmendDescriptionEvent extends AmendEvent {

	@Basic(optional = false)
	@Column(name = "newValue")
	private String newDescription;

	@Basic(optional = false)
	@Column(name = "oldValue")
	private String oldDescription;

	protected AmendDescriptionEvent() {
		newDescription = "";
		oldDescription = "";
	}

	/**
	 * The reason is validated by AmendEvent before either description is checked, so a null reason
	 * fails first.
	 */
	public AmendDescriptionEvent(Order order, String reason, String newDescription, String oldDescription) {
		super(order, reason);
		setNewDescription(newDescription);
		setOldDescription(oldDescription);
	}

	@Override
	public String getHumanReadableOrderEventType() {
		return I18n.i18n("AmendDescriptionEvent.Name", "Amend Description Event");
	}

	public String getNewDescription() {
		return newDescription;
	}

	public void setNewDescription(String newDescription) {
		if (newDescription == null)
			throw new NullPointerException("NewDescription should not be null!");
		this.newDescription = newDescription;
	}

	public String getOldDescription() {
		return oldDescription;
	}

	public void setOldDescription(String oldDescription) {
		if (oldDescription == null)
			throw new NullPointerException("OldDescription should not be null!");
		this.oldDescription = oldDescription;
	}

}
