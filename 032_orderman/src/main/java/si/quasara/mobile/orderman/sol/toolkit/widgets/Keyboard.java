package si.quasara.mobile.orderman.sol.toolkit.widgets;

import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;

/**
 * Virtual keyboard.
 * 
 */
public class Keyboard extends Widget {

	/**
	 * Creates a new keyboard.
	 */
	public Keyboard() {
		super(WidgetType.KEYBOARD);
	}
	
	/**
	 * Sets the keyboard definition. It is a multi-layer keyboard definition
	 * string.
	 * 
	 * @param definition
	 */
	public void setKeyboardDefinition( String definition) {
		// The definition string is passed to the command unchanged.
		this.sendCommand(FrontendCommand.setKeyboardDefinition(this.address, definition));
	}

	/**
	 * Selects current keyboard layer (from the multi-layer definition).
	 * 
	 * @param layer
	 */
	public void selectKeyboardLayer(int layer) {
		this.sendCommand(FrontendCommand.selectKeyboardLayer(this.address, layer));
	}

	/**
	 * Enables keyboard layers by supplying a bitfield. 
	 * 
	 * @param bitfield
	 */
	public void enableLayers(int bitfield) {
		this.sendCommand(FrontendCommand.enableKeyboardLayers(this.address, bitfield));
	}

	@Override
	public void parseEvent(ArgReader reader) throws EventParseException {
		// A keyboard accepts no events from the client, so any event here reaches the caller as a
		// parse failure.
		throw new EventParseException("Not expecting any events");
	}
}
