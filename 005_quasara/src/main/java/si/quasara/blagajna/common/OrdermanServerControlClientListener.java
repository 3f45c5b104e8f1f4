/*
 * Callback for status changes of OrdermanServerControlClient, called on the Swing event thread.
 */
package si.quasara.blagajna.common;

import java.util.EventListener;

public interface OrdermanServerControlClientListener extends EventListener {
	
	void statusChanged();
	
}
