package si.quasara.common.gui;

/**
 * Class for transporting answers from user input dialogs.
 */
public class InputDialogAnswer<VALUE> {

	/**
	 * Stored as given, null included; there is no setter.
	 */
	private VALUE value;

	public InputDialogAnswer(VALUE value) {
		this.value = value;
	}

	public VALUE getValue() {
		return value;
	}
}
