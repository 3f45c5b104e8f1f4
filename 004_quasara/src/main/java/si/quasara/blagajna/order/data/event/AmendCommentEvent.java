/*
 * History event recording that an order's comment changed, keeping the old and new text alongside
 * the inherited order and reason. The values are mapped to columns named newValue and oldValue,
 * the same names AmendDescriptionEvent uses. Unlike the description event, its setters accept
 * null.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;

@Entity
public class AmendCommentEvent extends AmendEvent {

	@Basic
	@Column(name = "newValue")
	private String newComment;

	@Basic
	@Column(name = "oldValue")
	private String oldComment;

	/**
	 * Constructor for JPA; it starts both values as empty strings.
	 */
	protected AmendCommentEvent() {
		this.newComment = "";
		this.oldComment = "";
	}

	public AmendCommentEvent(Order order, String reason, String newComment, String oldComment) {
		super(order, reason);
		setNewComment(newComment);
		setOldComment(oldComment);
	}

	@Override
	public String getHumanReadableOrderEventType() {
		return I18n.i18n("AmendCommentEvent.Name", "Amend Comment Event");
	}

	public String getNewComment() {
		return newComment;
	}

	public void setNewComment(String newComment) {
		this.newComment = newComment;
	}

	public String getOldComment() {
		return oldComment;
	}

	public void setOldComment(String oldComment) {
		this.oldComment = oldComment;
	}

}
