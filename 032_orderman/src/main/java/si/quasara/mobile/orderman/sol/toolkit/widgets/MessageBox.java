/*
 * A message box form that shows text and a set of buttons chosen by MessageBoxType, and then
 * reports which button closed it. Setters send commands to the frontend at the widget's address.
 * parseEvent decodes the close event into a MessageBoxButton and passes it to every
 * MessageBoxListener. Adding or creating child widgets always throws.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import java.util.HashMap;
import java.util.Map;

import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.types.FormType;
import si.quasara.mobile.orderman.sol.protocol.types.MessageBoxType;
import si.quasara.mobile.orderman.sol.toolkit.listeners.HermesListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.MessageBoxListener;
import si.quasara.mobile.orderman.util.Escape;

/**
 * Message box is used to show brief messages to the user. It cannot contain
 * widgets and reports which button closed it.
 * 
 *
 */
public class MessageBox extends CompositeWidget {

	private static final int MESSAGE_BOX_CLOSED = 0x10;

	@Override
	public boolean add(Widget widget) {
		// unsupported always throws, so this return never completes. Its boolean type just lets it
		// stand in the return.
		return unsupported();
	}

	@Override
	public void createChild(Widget child) {
		unsupported();
	}

	private boolean unsupported() {
		throw new UnsupportedOperationException("MessageBox cannot contain widgets!");
	}

	public MessageBox() {
		// No widget type is passed up. The form kind comes from getFormType instead.
		super(null);
	}

	public void setButtons(MessageBoxType type) {
		sendCommand(FrontendCommand.setMessageBoxButtons(address, type));
	}

	public void setText(String text) {
		sendCommand(FrontendCommand.setText(address, text));
	}

	@Override
	protected FormType getFormType() {
		return FormType.MESSAGE_BOX;
	}

	@Override
	public void parseEvent(ArgReader reader)
			throws EventParseException {
		int command = reader.readByte();
		// Command bytes other than the close event are read and ignored.
		if(command == MESSAGE_BOX_CLOSED) {
			int reason = reader.readByte();
			// The reason byte must be exactly one of the mapped values. For example, 0x04 gives
			// YES, while 0x03 gives null and throws EventParseException with the byte in hex.
			MessageBoxButton button = MessageBoxButton.parse(reason);
			if(button == null) {
				throw new EventParseException("Unknown messagebox button: " +
						Escape.toHex(reason));
			}
			fireMessageBoxClosed(button);
		}
	}

	private void fireMessageBoxClosed(MessageBoxButton button) {
		for(HermesListener listener : listenerList) {
			if(listener instanceof MessageBoxListener) {
				MessageBoxListener messageBoxListener = (MessageBoxListener) listener;
				messageBoxListener.closed(button);
			}
		}
	}

	public static enum MessageBoxButton {
		OK,
		CANCEL,
		YES,
		NO;

		/**
		 * Lookup table from the close-reason byte to a button, filled once in the static block
		 * below.
		 */
		private static Map<Integer, MessageBoxButton> map =
				new HashMap<Integer, MessageBoxButton>();
		static {
			map.put(0x01, OK);
			map.put(0x02, CANCEL);
			map.put(0x04, YES);
			map.put(0x08, NO);
		}

		public static MessageBoxButton parse(final int state) {
			return map.get(state);
		}

	}

}
