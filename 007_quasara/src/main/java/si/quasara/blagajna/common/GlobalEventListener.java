/*
 * Receives each event fired through GlobalEvents once registered there.
 */
package si.quasara.blagajna.common;

import java.util.EventListener;

public interface GlobalEventListener extends EventListener {

	public void eventFired(GlobalEvent event);
	
}
