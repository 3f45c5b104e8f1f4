package si.quasara.mobile.orderman.sol.toolkit.listeners;

/**
 * Controls if the button is clicked (pressed and released).
 */
public interface ButtonListener extends HermesListener {
	
	/**
	 * Callback that is executed when button is clicked. 
	 */
	void clicked();
}
