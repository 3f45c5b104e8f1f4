package si.quasara.mobile.orderman.sol.toolkit.widgets;

import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.types.FormType;
import si.quasara.mobile.orderman.sol.toolkit.listeners.HermesListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.PopupFormListener;

/**
 * Form shown as a popup. When the popup is cancelled it is hidden and the
 * listeners are notified.
 */
public abstract class PopupForm extends Form {

	public static final int POPUP_CANCELLED = 0x11;

	@Override
	public void parseEvent(final ArgReader reader) {
		// Only popup cancellation is handled here. Any other command byte is put back and parsed
		// by Form.
		int command = reader.readByte();
		if(command == POPUP_CANCELLED) {
			// The popup is hidden before listeners hear of the cancel. Subclasses can change this
			// by overriding popupCancelled.
			popupCancelled();
			firePopupCancelled();
		} else {
			// put the command byte back so the form can parse it
			reader.revert(1);
			super.parseEvent(reader);
		}
	}

	private void firePopupCancelled() {
		for(HermesListener listener : listenerList) {
			if(listener instanceof PopupFormListener) {
				PopupFormListener popupFormListener = (PopupFormListener) listener;
				popupFormListener.popupCancelled();
			}
		}
	}

	@Override
	protected FormType getFormType() {
		return FormType.POPUP_FORM;
	}

	protected void popupCancelled() {
		hide();
	}

}
