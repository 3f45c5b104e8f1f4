/*
 * Carries a swiped card code and a consumed flag; once it is set, CardReader stops passing the
 * event on.
 */
package si.quasara.blagajna.device.cardreader;

public class CardSwipedEvent {

	private String code;
	private boolean consumed;

	public CardSwipedEvent(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void consume() {
		consumed = true;
	}

}
