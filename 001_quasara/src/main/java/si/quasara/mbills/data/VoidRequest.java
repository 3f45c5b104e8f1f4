/*
 * Body of a void call, carrying only a message text.
 */
package si.quasara.mbills.data;

public class VoidRequest {
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
