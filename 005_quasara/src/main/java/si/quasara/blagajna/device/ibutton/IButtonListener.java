/*
 * Callback pair for iButton insertion and removal, each receiving an IButtonEvent.
 */
package si.quasara.blagajna.device.ibutton;

import java.util.EventListener;

public interface IButtonListener extends EventListener {

	void buttonInserted(IButtonEvent e);

	void buttonRemoved(IButtonEvent e);
}
