package si.quasara.mobile.orderman.sol.toolkit.listeners;

/**
 * Interface for form-specific events.
 *
 */
public interface FormListener extends HermesListener {
	/**
	 * Called when postback is completed.
	 */
	void postbackComplete();
}
