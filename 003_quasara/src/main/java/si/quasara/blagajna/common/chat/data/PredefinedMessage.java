/*
 * Persists the text of one predefined chat message.
 */
package si.quasara.blagajna.common.chat.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A chat message that can be sent with one button.
 */
@Entity
public class PredefinedMessage extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * optional = false makes the message text required.
	 */
	@Basic(optional = false)
	private String message;

	/**
	 * This constructor is for JPA only.
	 */
	protected PredefinedMessage() {
	}

	public PredefinedMessage(String message) {
		this.message = message;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
