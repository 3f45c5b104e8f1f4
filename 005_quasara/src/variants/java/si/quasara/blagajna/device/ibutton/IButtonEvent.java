/*
 * Carries an iButton code and a one-way consumed flag; once consume is called, IButtonReader stops
 * delivering the event to the remaining listeners.
 */
package si.quasara.blagajna.device.ibutton;

public class IButtonEvent {

	private String buttonCode;
	private boolean consumed;

	public IButtonEvent(String buttonCode) {
		this.buttonCode = buttonCode;
	}

	public String getButtonCode() {
		return buttonCode;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void consume() {
		consumed = true;
	}

}
