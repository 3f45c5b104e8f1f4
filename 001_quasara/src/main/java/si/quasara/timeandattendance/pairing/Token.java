/*
 * Serializable pair of a token string and its user ID, sent as the data of pairing broadcast
 * events.
 */
package si.quasara.timeandattendance.pairing;

import java.io.Serializable;

public class Token implements Serializable {

	private String value;
	private Long userId;
	
	public Token(String value, Long userId) {
		this.value = value;
		this.userId = userId;
	}
	
	public String getValue() {
		return value;
	}
	
	public Long getUserId() {
		return userId;
	}
}
