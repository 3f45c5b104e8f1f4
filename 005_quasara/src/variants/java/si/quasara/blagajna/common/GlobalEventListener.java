/*
 * Callback that receives the name of each globally fired event.
 */
package si.quasara.blagajna.common;

import java.util.EventListener;

public interface GlobalEventListener extends EventListener {

	public void eventFired(String eventName);
	
}
