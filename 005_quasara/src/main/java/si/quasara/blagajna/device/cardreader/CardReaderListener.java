/*
 * Callback for card swipes; a listener may consume the event to stop later listeners from
 * receiving it.
 */
package si.quasara.blagajna.device.cardreader;

import java.util.EventListener;

public interface CardReaderListener extends EventListener {

	void cardSwiped(CardSwipedEvent e);

}
