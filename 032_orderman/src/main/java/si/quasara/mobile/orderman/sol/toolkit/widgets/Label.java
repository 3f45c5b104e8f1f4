/*
 * Static text widget built on TextWidget with the label widget type, so text, alignment and icon
 * go to the frontend through the inherited setters. Any event routed to it throws
 * UnsupportedOperationException.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;

/**
 * Static text label. This component does not accept any events.
 * 
 */
public class Label extends TextWidget {

	public Label() {
		super(WidgetType.LABEL);
	}

	@Override
	public void parseEvent(ArgReader reader) throws EventParseException {
		throw new UnsupportedOperationException("Label doesn't support events");
	}

}
