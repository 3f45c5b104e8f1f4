package si.quasara.blagajna.common;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

public class FocusDebugger {

	private static final Logger LOG = Logger.getLogger(FocusDebugger.class);

	/**
	 * Debugging aid: logs every new keyboard focus owner at info level.
	 * Each call registers another listener, so call it only once.
	 */
	static void initFocusDebugger() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent e) {
						// The new value is null when focus is cleared or leaves the application;
						// those changes are not logged.
						if (e.getNewValue() != null) {
							LOG.info("New focus owner: " + e.getNewValue());
						}
					}
				});
	}

}
