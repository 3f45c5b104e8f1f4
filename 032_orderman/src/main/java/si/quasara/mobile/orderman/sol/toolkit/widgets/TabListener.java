package si.quasara.mobile.orderman.sol.toolkit.widgets;

import si.quasara.mobile.orderman.sol.toolkit.listeners.HermesListener;

/**
 * Tab listener only reports tab selection.
 * 
 *
 */
public interface TabListener extends HermesListener {

	/**
	 * The index is read from a single byte of the tab-selected event.
	 */
	void tabSelected(int tabIndex);

}
