/*
 * A single no-argument method to refresh; each implementation decides what refreshing means.
 */
package si.quasara.blagajna.common.gui;

public interface Refreshable {

	void refresh();
	
}
