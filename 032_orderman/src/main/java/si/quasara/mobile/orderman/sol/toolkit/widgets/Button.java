/*
 * A text widget that reads each incoming event as a one-byte type. Type 1 calls clicked() on every
 * registered ButtonListener, and any other type is read and ignored.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.HermesListener;

public class Button extends TextWidget {
	
	/**
	 * Event that is fired when button is clicked.
	 */
	private static final int BUTTON_CLICKED = 1;

	public Button() {
		super(WidgetType.BUTTON);
	}
	
	@Override 
	public void parseEvent(ArgReader reader) {
		int eventType = reader.readByte();
		if (eventType == BUTTON_CLICKED) {
			fireButtonClicked();
		}
	}
	
	private void fireButtonClicked() {
		// The shared listenerList can hold other listener kinds; those are skipped here.
		for (HermesListener listener: listenerList) {
			if (listener instanceof ButtonListener) {
				ButtonListener buttonListener = (ButtonListener) listener;
				buttonListener.clicked();
			}
		}
	}
	

	
}
