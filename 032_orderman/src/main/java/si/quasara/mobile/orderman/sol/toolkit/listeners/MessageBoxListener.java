/*
 * Notified when a message box closes, with the button that closed it.
 */
package si.quasara.mobile.orderman.sol.toolkit.listeners;

import si.quasara.mobile.orderman.sol.toolkit.widgets.MessageBox;

/**
 * Listener to shown messagebox events.
 *
 */
public interface MessageBoxListener extends HermesListener {
	public void closed(MessageBox.MessageBoxButton button);
}
