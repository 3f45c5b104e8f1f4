package si.quasara.mobile.orderman.sol.toolkit.widgets;

import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;

/**
 * Generic panel widget without any functionality. It does not support events.
 * 
 *
 */
public class Panel extends Widget {

	public Panel() {
		super(WidgetType.PANEL);
	}

	@Override
	public void parseEvent(ArgReader reader) throws EventParseException {
		// Panels never receive events. Any event routed here throws instead of being ignored.
		throw new UnsupportedOperationException("Panel doesn't support events");
	}

}
