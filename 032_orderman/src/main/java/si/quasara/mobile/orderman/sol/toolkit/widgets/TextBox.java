/*
 * Text input field. Its text is set from the server, or arrives from the frontend split over one
 * or more postback events. parseEvent gathers the parts in a buffer and, on the last part, stores
 * the whole text and sets the modified flag. A setText call clears that flag again, so isModified
 * reports whether user input arrived since the last server-side set.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.types.TextAlignment;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;

/**
 * Text input field. The entered text is posted back in one or more parts and
 * marks the text box as modified.
 * 
 *
 */
public class TextBox extends TextWidget {

	private static final int TEXT_POSTBACK = 0x41;

	/**
	 * Buffer for a postback in progress. It is null between postbacks.
	 */
	private StringBuilder postback;
	/**
	 * True once a complete postback has replaced the text, and false after setText.
	 */
	boolean modified = false;

	public TextBox() {
		super(WidgetType.TEXT_BOX);
	}

	@Override
	public void setText(String text) {
		modified = false;
		super.setText(text);
	}

	public void clear() {
		sendCommand(FrontendCommand.clear(address));
	}

	@Override
	public void setTextAlignment(TextAlignment alignment) {
		sendCommand(FrontendCommand.setTextAlignment(address, alignment));
	}

	public void setFocus() {
		sendCommand(FrontendCommand.setFocus(address));
	}

	public void setPasswordMode(boolean passwordMode) {
		sendCommand(FrontendCommand.setMode(address, passwordMode));
	}

	public void setMaxLength(int maxLength) {
		sendCommand(FrontendCommand.setMaxLength(address, maxLength));
	}

	@Override
	public void parseEvent(ArgReader reader) throws EventParseException {
		int command = reader.readByte();
		if(command == TEXT_POSTBACK) {
			int mode = reader.readByte();
			// Bit 0 starts a new text and bit 1 ends it. For example, mode 3 is a single-part
			// text, while modes 1, 0 and 2 give the first, middle and last parts of a longer one.
			boolean first = (mode & 1) != 0;
			boolean last = (mode & 2) != 0;
			if(first) {
				postback = new StringBuilder();
			} else if(postback == null) {
				// A continuation with no first part has nowhere to append, so it throws rather
				// than dropping text.
				throw new IllegalStateException(
						"Got a nonfirst text postback on an uninitialized buffer!");
			}
			postback.append(reader.readString());
			if(last) {
				// The field is written directly and not through setText, so nothing is echoed back
				// to the frontend and modified stays true.
				text = postback.toString();
				modified = true;
				postback = null;
			}
		}
	}

	public boolean isModified() {
		return modified;
	}

}
