package si.quasara.mobile.orderman.sol.toolkit.listeners;

/**
 * Listener for popup form-specific events.
 *
 */
public interface PopupFormListener extends FormListener {
	/**
	 * Called when popup is closed with the button that has BACK-type action
	 * enabled.
	 * 
	 * The handler can analyze the button that has been pressed, but that does
	 * not make much sense.
	 */
	void popupCancelled();
}
